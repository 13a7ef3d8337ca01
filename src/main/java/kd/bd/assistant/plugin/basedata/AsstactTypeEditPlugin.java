/*
 * Adjusts the accounting-dimension edit form: it trims the name whenever it changes, stamps a new
 * record with the "createOrg" custom parameter that AsstactTypeListPlugin.beforeShowBill passes
 * in, and after loading locks fields according to two checks. The first is whether the record is
 * referenced elsewhere, and the second is whether its creating org matches that passed org. When a
 * product feature is blacklisted, it also narrows the control-strategy dropdown to a single
 * option.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;

/**
 * 核算维度
 *
 */
public class AsstactTypeEditPlugin extends AbstractBillPlugIn {

    /** 核算维度被引用时不允许编辑的敏感字段 */
    private static final String[] REFENABLE = {"valuetype", "valuesource", "assistanttype", "ctrlstrategy"};
    /** 核算维度存在创建组织不等于上下文组织，需要控制字段不允许编辑 */
    private static final String[] CREATEORGENABLE = {"valuetype", "valuesource", "assistanttype", "ctrlstrategy", "number", "name", "filterdesc", "displayproperty", "createorg"};
    private static final String ASSIST_TYPE_NAME ="name";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // Only the name field is handled, and the match ignores case; any other property change
        // passes through after the base handling.
        if (ASSIST_TYPE_NAME.equalsIgnoreCase(property)) {
            /*
             * 名称去空格
             */
            IDataModel model = this.getModel();
            DynamicObject assist = model.getDataEntity(true);
            String assistName = assist.getString(ASSIST_TYPE_NAME);
            // Null or all-blank names are left as they are, so trim() is never called on null.
            if (StringUtils.isNotBlank(assistName)) {
                assist.set(ASSIST_TYPE_NAME, assistName.trim());
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 当前数据是否被引用
        boolean isRef = BaseDataRefrenceHelper.isRefrenced("bd_asstacttype", getModel().getDataEntity().getPkValue());
        IFormView view = getView();
        // 获取传递至单据的上下文组织
        Object createOrg = getView().getFormShowParameter().getCustomParam("createOrg");
        // 获取单据中的创建组织
        Object modelCreateOrg = getModel().getValue("createorg_id");
        // The model value is turned into a String because the list passes "createOrg" as a String,
        // so equals compares text with text (a Long 100 would never equal "100").
        modelCreateOrg = modelCreateOrg == null ? null : modelCreateOrg.toString();
        // 上下文组织和创建组织是否一致
        if (createOrg != null && !createOrg.equals(modelCreateOrg)) {
                view.setEnable(Boolean.FALSE, CREATEORGENABLE);
        } else {
                view.setEnable(!isRef, REFENABLE);
        }
        // A referenced record's creating org is locked in both branches.
        if (isRef) {
            view.setEnable(false, "createorg");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取传递至单据的组织
        Object createOrg = getView().getFormShowParameter().getCustomParam("createOrg");
        // 加载完成后，在创建组织中显式赋值
        this.getModel().setValue("createorg",createOrg);
    }

    /**
     * 特性过滤：特性受限后，需做特性控制
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // 特性被列入黑名单时，控制策略只保留全局共享
        if (ProductSettingServiceHelper.hasBlackFeature("fibd","asstacttype")){
            // 获取控制策略下拉框
            ComboEdit ctrlstrategy = this.getControl("ctrlstrategy");
            // 下拉框设置选项的方法只接受List类型，故需要转List
            List<ComboItem> ctrlsItems = Collections.singletonList(new ComboItem(new LocaleString(ResManager.loadKDString("全局共享", "AsstactTypeEditPlugin_0", "bd-assistant-formplugin", new Object[0])),"5"));
            // 将指定的集合给控制策略
            ctrlstrategy.setComboItems(ctrlsItems);
        }
    }
}
