/*
 * Limits the net bank account list to companies the current user is authorized for. setFilter adds
 * a company.id condition to the main list. The company.name filter column and the filter container
 * selector get an id condition over the same authorized organizations. Every call fetches the
 * authorized ids again through OrgHelper.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bd.assistant.helper.OrgHelper;
import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * 网银账户列表
 * </P>
 *
 */
public class NetBankAcctListPlugin extends AbstractListPlugin {

    /**
     * 根据权限过滤组织列表
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        String fieldName = args.getFieldName();
        List<QFilter> customFilter = addCustomFilterForFilterCol(fieldName);
        // Only "company.name" produces filters; for other fields the event's filters are left
        // unchanged.
        if (!customFilter.isEmpty()) {
            args.setCustomQFilters(customFilter);
        }
        super.filterColumnSetFilter(args);
    }

    /**
     * 过滤组织
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (fieldName.equals("company.name")) {
            args.getQfilters().addAll(getFilters());
        }
    }

    /**
     * Other field names get an empty list, which filterColumnSetFilter treats as "no custom
     * filter".
     */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        List<QFilter> qfilters = new ArrayList<>();
        switch (fieldName) {
            case "company.name":
                qfilters = getFilters();
                break;
            default:
                break;
        }
        return qfilters;
    }

    private List<QFilter> getFilters() {
        List<QFilter> qfilters = new ArrayList<>();
        List<Long> authorizedBankOrgId = getAuthOrgIds();
        // The condition is on "id" because it applies to the organization records offered for
        // selection, not to the accounts.
        qfilters.add(new QFilter("id", "in", authorizedBankOrgId));
        return qfilters;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        List<Long> authOrgIds = getAuthOrgIds();
        // Appends to the list held by the event, so the condition joins the filters set by the
        // superclass.
        qFilters.add(new QFilter("company.id", "in", authOrgIds));
    }

    private List<Long> getAuthOrgIds() {
        // 组织数据权限
        final String appId = getView().getFormShowParameter().getAppId();
        return OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
                appId, "bd_netbankacct", "47150e89000000ac");
    }

}
