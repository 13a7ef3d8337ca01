/*
 * Runs the account-purpose tree list, filtering its tree by use organization and enable status.
 * The filter values are kept in the page cache, so they survive across tree refreshes. The cache
 * is seeded once from the common filter defaults when the filter panel initializes. A search that
 * has common filters, an organization and no fast filter overwrites the cache. On each node
 * refresh, the tree filter is rebuilt from the cache when it yields any filters. Otherwise it is
 * rebuilt from the list's own show parameters.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 账户用途列表插件
 *
 */
public class AcctPurposeListPlugin extends AbstractTreeListPlugin {
    public static final String ISLEAF = "isleaf";
    public static final String ENABLE = "enable";
    public static final String ENTITY_NAME = "bd_acctpurpose";
    /**
     * Page-cache key holding the org id as a decimal string.
     */
    public static final String ORG_CACHE = "_org_cache_";
    /**
     * Page-cache key holding the enable filter value. It is written even when the value is null.
     */
    public static final String ENABLE_CACHE = "_enable_cache_";

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        List<FilterColumn> list = e.getFilterContainerInitEvent().getCommonFilterColumns();
        Long orgId=null;
        String enable =null;
        if (!CollectionUtils.isEmpty(list)) {
            for (FilterColumn col : list) {
                String fieldName = col.getFieldName();
                if (CollectionUtils.isEmpty(col.getDefaultValues())) {
                    continue;
                } else {
                    Object defVal = col.getDefaultValues().get(0);
                    if ("useorg.id".equals(fieldName)) {
                        // The default value is parsed through its string form, so any non-numeric
                        // default throws NumberFormatException.
                        orgId=Long.parseLong(defVal.toString());
                    }else if(ENABLE.equals(fieldName)){
                        enable= (String)defVal;
                    }
                }
            }
        }
        // The cache is only seeded when it yields no filters, so a value cached earlier on this
        // page is not overwritten by panel defaults.
        List<QFilter> cachedFilter = getCachedOrgAndEnableFilter();
        if(CollectionUtils.isEmpty(cachedFilter)){
            cacheOrgAndEnableFilter(orgId,enable);
            cachedFilter = getCachedOrgAndEnableFilter() ;
            ITreeModel treeModel = getTreeModel();
            if(treeModel!=null){
                List<QFilter> filter = treeModel.getTreeFilter();
                // The tree filter list is cleared and refilled in place. This replaces every
                // existing tree filter with the cached org and enable filters.
                filter.clear();
                filter.addAll(cachedFilter);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        final String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "sync":
                DynamicObject bdAcctProp = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                // Runs the "syndata" operation on one freshly created, unsaved bd_acctpurpose
                // object. The bill list is then reloaded so the operation's results appear.
                OperationServiceHelper.executeOperate("syndata", ENTITY_NAME, new DynamicObject[]{bdAcctProp}, OperateOption.create());
                BillList list = this.getControl("billlistap");
                list.refreshData();
                break;
            case "tblrefresh":
                this.getTreeListView().refreshTreeView();
            default:
                break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Focusing root first makes the following tree refresh rebuild from the top.
        this.getTreeListView().focusRootNode();
        Map<String, List<Object>> currentCommonFilters = args.getSearchClickEvent().getCurrentCommonFilter();
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");
        Long orgId = (Long) args.getSearchClickEvent().getFilterValue("useorg.id");
        String enable = (String) args.getSearchClickEvent().getFilterValue(ENABLE);
        // The cache is updated only for a common-filter search with an organization chosen and no
        // fast filter. Otherwise the previously cached org and enable values stay in force.
        if (currentCommonFilters != null && !currentCommonFilters.isEmpty() && orgId != null
                && (fastlist == null || fastlist.isEmpty())) {
            cacheOrgAndEnableFilter(orgId, enable);
            this.getTreeListView().refreshTreeView();
        }
    }

    /**
     * 刷新节点时按缓存的组织和启用状态重建树过滤条件
     *
     * @param e
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // An empty result here means neither an org nor a usable enable value is cached.
        List<QFilter> cachedOrgAndEnableFilter = getCachedOrgAndEnableFilter();
        if (!CollectionUtils.isEmpty(cachedOrgAndEnableFilter)) {
            List<QFilter> list = getTreeModel().getTreeFilter();
            list.clear();
            list.addAll(cachedOrgAndEnableFilter);
        } else {
            rebuild();
        }
    }

    /**
     * Rebuilds the tree filter from the list's QFilters. Filters on any property other than isleaf
     * are copied as they are. An isleaf filter is dropped and replaced by one filter chained from
     * its nested filters.
     */
    private void rebuild() {
        List<QFilter> list = getTreeModel().getTreeFilter();
        list.clear();
        List<QFilter> qs = (((ListShowParameter) this.getView().getFormShowParameter()).getListFilterParameter().getQFilters());
        qs.forEach(q -> {
            //重建QFilter
            if (!q.getProperty().equals(ISLEAF)) {
                list.add(q);
            } else {
                if (!CollectionUtils.isEmpty(q.getNests(false))) {
                    List<QFilter.QFilterNest> nests = q.getNests(true);
                    QFilter nestFilter = null;
                    // The first nest supplies the starting filter. Each later nest is joined with
                    // AND or OR by its own flag, left to right. With nests A, B(and), C(or), the
                    // result is (A and B) or C.
                    for(int i=0;i<nests.size();i++){
                        kd.bos.orm.query.QFilter.QFilterNest nest = nests.get(i);
                        if (null != nestFilter && null != nest) {
                            if (nest.isAnd()) {
                                nestFilter.and(nest.getFilter());
                            } else {
                                nestFilter.or(nest.getFilter());
                            }
                        } else {
                            nestFilter = nest.getFilter();
                        }
                    }
                    list.add(nestFilter);
                }
            }
        });
    }

    /**
     * A null org leaves any cached org untouched. The enable value is always written, including
     * null.
     */
    private void cacheOrgAndEnableFilter(Long orgId, String enable) {
        if (orgId != null) {
            this.getPageCache().put(ORG_CACHE, orgId.toString());
        }
        this.getPageCache().put(ENABLE_CACHE, enable);
    }

    private List<QFilter> getCachedOrgAndEnableFilter() {
        List<QFilter> filterList = new ArrayList();
        String orgId = this.getPageCache().get(ORG_CACHE);
        String enable = this.getPageCache().get(ENABLE_CACHE);

        if (orgId != null) {
            // Builds the base-data visibility filter for bd_acctpurpose as seen from the cached
            // organization.
            filterList.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, Long.parseLong(orgId)));
        }
        // Skips both a missing value and the literal text "null", so neither becomes an enable =
        // filter.
        if (enable != null && !"null".equals(enable)) {
            filterList.add(new QFilter(ENABLE, "=", enable));
        }
        return filterList;
    }
}
