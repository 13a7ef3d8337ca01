/*
 * Drives the net bank account edit form. When a new record has no company, it fills one in from
 * the bank organizations the current user is authorized for. Changing the company clears the
 * chosen bank account. The bank account selector lists only open bank accounts of the chosen
 * company and refuses to open until a company is set. The company selector is limited to an
 * authorized organization list, computed once when listeners are registered.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.assistant.helper.OrgHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 网银账号插件
 * </P>
 *
 */
public class NetBankAcctEditPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Selector listeners must be attached during registerListener so they are in place before
        // the user opens either selector.
        initControlEvi();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        String entityId = model.getDataEntityType().getName();
        // Defaults are applied only when the company is still empty, so a company already filled
        // in by the caller is kept.
        DynamicObject currentOrg = model.getDataEntity().getDynamicObject("company");
        // 刚初始化的时候，设置默认值
        if (null == currentOrg) {
            // 当前用户Id
            long currUserId = RequestContext.get().getCurrUserId();
            // 当前组织
            long orgId = RequestContext.get().getOrgId();
            List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(currUserId, null, entityId,
                    "47156aff000000ac");
            if (CollectionUtils.isNotEmpty(authorizedBankOrgId)) {
                // Prefers the current organization when it is authorized, otherwise the first
                // authorized one; an empty or null list leaves company unset.
                if (authorizedBankOrgId.contains(orgId)) {
                    model.setValue("company", orgId);
                } else {
                    model.setValue("company", authorizedBankOrgId.get(0));
                }
            }
        }
        // The company field is enabled on every new record, whether or not a default was set.
        getView().setEnable(Boolean.TRUE, new String[]{"company"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        IDataModel model = getModel();
        switch (propName) {
            case "company":
                // Clearing the account stops an account that belongs to the previous company from
                // staying on the record.
                model.setValue("bankacct", null);
                break;
            default:
                break;
        }
    }

    private void initControlEvi() {
        // 银行账号添加动态过滤
        BasedataEdit bankAcctF7 = getControl("bankacct");
        final String companyProperty = "company";
        bankAcctF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // 先选择 资金组织 过滤银行账号
            List<QFilter> qFilters = new ArrayList<>();
            DynamicObject onlineBankAcct = getModel().getDataEntity();
            DynamicObject org = onlineBankAcct.getDynamicObject(companyProperty);
            // The company is read from the data entity when the selector opens, so it always
            // reflects the latest choice.
            if (null != org) {
                qFilters.add(new QFilter("isopenbank", "=", Boolean.TRUE));
                qFilters.add(new QFilter("company", "in", org.getPkValue()));
                showParameter.getListFilterParameter().setQFilters(qFilters);
            } else {
                // Throwing here stops the selector from opening and shows the message asking for
                // the fund organization first.
                throw new KDBizException(ResManager.loadKDString("请先选择资金组织", "NetBankAcctEditPlugin_0",
                        "bos-bd-formplugin", new Object[0]));
            }
            showParameter.getListFilterParameter().setQFilters(qFilters);
        });

        // 数据权限
        BasedataEdit companyF7 = getControl(companyProperty);
        final String appId = getView().getFormShowParameter().getAppId();
        // The list is computed once, when listeners are registered, and the lambda below captures
        // it, so permission changes made while the form is open are not seen.
        List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(
                Long.valueOf(RequestContext.get().getUserId()), appId, "bd_netbankacct", "47150e89000000ac");
        companyF7.addBeforeF7SelectListener(evt -> {
            // 组织数据权限
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The authorized id list is passed to the selector as its "range" custom parameter.
            showParameter.setCustomParam("range", authorizedBankOrgId);
        });
    }

}
