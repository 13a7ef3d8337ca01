/*
 * Drives the expense item tree list. Rows and tree nodes are sorted by number, and a filtered tree
 * is narrowed to the matching items and their ancestors. Toolbar clicks for relation editing are
 * blocked unless rows are selected and every selected item was created by the organisation cached
 * under "createOrg". That same cache value is passed to batch modify and is the fallback org for
 * the opened forms. The reldept operation is cancelled in beforeDoOperation and resumed in
 * confirmCallBack after a Yes answer. The other form-opening operations open their form in
 * afterDoOperation only when the operation succeeded.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用项目列表
 */
public class ExpenseItemList extends AbstractTreeListPlugin implements IConfirmCallBack {

    private static final Log logger = LogFactory.getLog(ExpenseItemList.class);

    /**
     * Class name passed as the algorithm key to each QueryServiceHelper.queryDataSet call in
     * refreshNode.
     */
    private static final String ALGO = ExpenseItemList.class.getName();

    @Override
    public void initialize() {
        super.initialize();
        BillList list = this.getControl("billlistap");
        // Sorts list rows by item number ascending; refreshNode applies the same order to tree
        // nodes.
        list.setOrderBy("number asc");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemKey = evt.getItemKey();
        // Only these five toolbar items are gated; any other key passes through untouched.
        if ("bar_setrelation".equals(itemKey) || "bar_reldept".equals(itemKey)
                || "bar_viewreldept".equals(itemKey)
                || "bar_reldeptnew".equals(itemKey)
                || "bar_relcenter".equals(itemKey)) {
            ListSelectedRowCollection selectedRowCollection = this.<ListSelectedRowCollection>getSelectedFirstRowKey();
            // With nothing selected the click is cancelled before any lookup of creating
            // organisations.
            if (selectedRowCollection == null || selectedRowCollection.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ExpenseItemList_0", "bd-assistant-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Set<Long> createOrgs = getSelectDataCreateOrg(selectedRowCollection);
            // Expects the page cache to hold the current organisation id as a decimal string under
            // "createOrg".
            long useOrgId = Long.parseLong(this.getPageCache().get("createOrg"));
            // One foreign row is enough to cancel: with selected items created by orgs 100 and 200
            // and createOrg 100, the 200 mismatches and the click is cancelled.
            if (createOrgs.stream().filter(v -> !v.equals(useOrgId)).findAny().isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("不能修改非本组织创建的数据", "ExpenseItemList_1", "bd-assistant-formplugin", new Object[0]));
                evt.setCancel(true);
            }


        }
    }

    /**
     * Loads only the createorg field of the selected items through the cached loader and returns
     * the distinct creating org ids; ids with no stored item add nothing to the set.
     */
    private Set<Long> getSelectDataCreateOrg(ListSelectedRowCollection selectedRowCollection) {
        List<Object> pks = selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "createorg", new QFilter[]{
                new QFilter("id", QCP.in, pks)
        });
        return loadFromCache.values().stream().map(v -> v.getLong("createorg.id")).collect(Collectors.toSet());
    }

    /**
     * 组织行政部门打开单据时传递参数，选中的费用项目主键+管控维度
     */
    private void buildExpItemParam(Map<String, Object> params) {
        // Casts the view to ListView, so it must run on this list page; it fills params in place
        // and returns nothing.
        final ListView list = (ListView) getView();

        final ListSelectedRowCollection selectedRows = list.getSelectedRows();

        List<Long> expItems = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            if (row != null && row.getPrimaryKeyValue() != null) {
                // Primary keys are cast to Long, so items must use long ids; null rows and null
                // keys are skipped.
                expItems.add((Long) row.getPrimaryKeyValue());
            }
        }
        params.put("expitems", expItems);

        ControlFilters filters = list.getControlFilters();
        // The org comes from the first value of the list's useorg.id filter, else from the cached
        // createOrg, and is left unset when both are absent or blank.
        List<Object> orgs = filters.getFilter("useorg.id");
        if(orgs != null && !orgs.isEmpty()){
            params.put("org", orgs.get(0).toString());
        }else{
            String createOrg = this.getPageCache().get("createOrg");
            if(StringUtils.isNotBlank(createOrg)){
                params.put("org", createOrg);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Matches the action id given to the CloseCallBack for setrelation in afterDoOperation, so
        // only closing the settings form reloads the list.
        if ("er_expenseitem_setting".equals(closedCallBackEvent.getActionId())) {
            IListView view = (IListView) this.getView();
            view.refresh();
        }
    }


    /**
     * Builds a show parameter for formId that carries the selected primary keys under the custom
     * param "id" and opens as a new main tab; callers add further custom params on top.
     */
    private FormShowParameter createShowEditPageParameter(String formId) {
        Map<String, Object> param = new HashMap<>();
        param.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        fillShowParameter(showParameter);
        final OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * Returns the whole selected-row collection of the list view, cast unchecked to whatever type
     * the caller expects, or null when the view is not a list view.
     */
    protected <T> T getSelectedFirstRowKey() {
        final IFormView iFormView = this.getView();
        if (!(iFormView instanceof IListView)) {
            return null;
        }
        IListView listView = (IListView) iFormView;
        return (T) listView.getSelectedRows();

    }

    /**
     * Collects the primary key of every selected row, not only the first, and stores the list as
     * custom param "id".
     */
    protected void fillShowParameter(final FormShowParameter formShowParameter) {
        final ListSelectedRowCollection selectedRowCollection = getSelectedFirstRowKey();
        List selectedAllPkList = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRowCollection) {
            selectedAllPkList.add(selectedRow.getPrimaryKeyValue());
        }
        formShowParameter.setCustomParam("id", selectedAllPkList);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 传入过滤条件的数据
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Any failure here, such as a malformed serialized filter or a value of the wrong type, is
        // logged and the remaining extra filters are skipped, leaving only the base filters.
        try {
            // A caller can pass a serialized QFilter under "preFilters"; it is added to the list's
            // own filters.
            String filterString = (String) customParams.get("preFilters");
            if (filterString != null) {
                QFilter preFilters = QFilter.fromSerializedString(filterString);
                e.getQFilters().add(preFilters);
            }
            Boolean isWFCondition = (Boolean) customParams.get("WFCONDITION");
            // When opened with WFCONDITION set to true, only enabled items are listed.
            if (isWFCondition != null && isWFCondition.booleanValue()) {
                e.getQFilters().add(new QFilter("enable", QCP.equals, Boolean.TRUE));
            }
        } catch (Exception exp) {
            logger.error("ExpenseItemList_setFilter>>>", exp);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<QFilter> listFilters = null;
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listParam = (ListShowParameter) formShowParameter;
            listFilters = listParam.getListFilterParameter().getQFilters();
        }
        // Without list filters the tree keeps its own filter; with them it is narrowed to the
        // matching items plus every ancestor, so each match stays reachable from its root.
        if (listFilters != null && listFilters.size() > 0) {
            Set<Long> parentIdSet = new HashSet();
            Set<Long> selfIdSet = new HashSet();
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_expenseitemedit", "parent,id", listFilters.toArray(new QFilter[0]), null)) {
                for (Row row : ds) {
                    Long parentId = row.getLong("parent");
                    // A parent of 0 marks a top-level item and is not collected.
                    if (parentId != 0) {
                        parentIdSet.add(parentId);
                    }
                    selfIdSet.add(row.getLong("id"));
                }
            }
            int loopCount = 0;
            Set<Long> curParentIdSet = new HashSet<>(parentIdSet);
            Set<Long> allParentIdSet = new HashSet<>();
            // Walks one tree level up per query. It stops when a level has no positive parent,
            // when all parents of a level were already visited, or after 11 queries, since
            // loopCount 0 through 10 pass the check. Example: match 30 has parent 20, whose parent
            // is 10, whose parent is 0. The first query gives parents {20} and self {30}; round
            // one finds 10, round two finds only 0, so the set is empty and the loop ends with
            // {10, 20}.
            while (true) {
                if (loopCount <= 10 && !allParentIdSet.containsAll(curParentIdSet)) {
                    loopCount++;
                    // Recording a level before querying it lets a repeated set of parents end the
                    // walk at the check above.
                    allParentIdSet.addAll(curParentIdSet);
                    try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_expenseitemedit", "parent", new QFilter("id", QCP.in, curParentIdSet).toArray(), null)) {
                        // The filter for this round is already built, so the set can be cleared
                        // and refilled with the next level.
                        curParentIdSet.clear();
                        for (Row row : ds) {
                            Long parentId = row.getLong("parent");
                            if (parentId > 0) {
                                curParentIdSet.add(parentId);
                                parentIdSet.add(parentId);
                            }
                        }
                        if (curParentIdSet.isEmpty()) {
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
            List<QFilter> treeFilters = getTreeModel().getTreeFilter();
            //根节点+查询结果节点+多级父节点
            parentIdSet.addAll(selfIdSet);
            // Replaces the tree filter outright; with the example above it becomes id in {10, 20,
            // 30}.
            treeFilters.clear();
            treeFilters.add(new QFilter("id", QCP.in, parentIdSet));
        }
        // Node order is set on every refresh, filtered or not.
        TreeListModel treeListModel = (TreeListModel) e.getSource();
        Map<String, Object> map = new HashMap();
        map.put("order", "number asc");
        treeListModel.setQueryParas(map);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // The cached org id is read for every operation but only used by multimodify.
        final String createorg = this.getPageCache().get("createOrg");
        if(StringUtils.isEmpty(createorg)){

        }

        final Object source = e.getSource();
        if (source instanceof Donothing) {
            Donothing opt = (Donothing) source;
            String operateKey = opt.getOperateKey();
            // Passes the current org to the batch modify operation through its option variables;
            // nothing is passed when the operation carries no option.
            if (StringUtils.equals("multimodify", operateKey)) {
                //传递参数，用来在批量修改单据打开的修改页面查找数据使用单据
                OperateOption option = opt.getOption();
                if (option != null) {
                    option.setVariableValue("createorg", createorg);
                }
            } else if (StringUtils.equals("reldept", operateKey)) {
                String info = ResManager.loadKDString("此按钮适用于对关联部门完全相同的费用项目批量操作。如果勾选的费用项目关联部门不同，系统会自动将关联部门范围合并，与费用项目重新关联，并基于重新关联的部门数据进行增加或移除。请确认是否继续？", "ExpenseItemList_3", "bd-assistant-formplugin", new Object[0]);
                // The callback id "reldept" is matched in confirmCallBack, which opens the edit
                // form.
                final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("reldept", this);
                this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
                // The operation itself is always cancelled; the form opens only from the
                // confirmation's Yes answer.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("reldept".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Any answer other than Yes closes the prompt without opening anything.
                FormShowParameter showParameter = createShowEditPageParameter("bd_expitemreldeptedit");
                Map<String, Object> params = showParameter.getCustomParams();
                // Guards against a missing custom-param map before the selected item ids and org
                // are added.
                if (params == null) {
                    params = new HashMap<>();
                }
                buildExpItemParam(params);
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final Object source = e.getSource();
        boolean isSuccess = false;
        // A missing operation result counts as failure, so no form is opened for it.
        if(e.getOperationResult() != null){
            isSuccess = e.getOperationResult().isSuccess();
        }
        if (source instanceof Donothing) {
            Donothing opt = (Donothing) source;
            String operateKey = opt.getOperateKey();

            if (StringUtils.equals("multimodify", operateKey)) {
                //批量修改提示打开成功
                OperationResult operationResult = e.getOperationResult();
                // The completion tip and view refresh appear only when at least one item was
                // modified.
                if (operationResult != null && !operationResult.getSuccessPkIds().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("执行完成", "ExpenseItemList_2", "bd-assistant-formplugin", new Object[0]));
                    this.getView().updateView();
                }
            }

            // Each remaining operation opens its form only on success; the view, edit and
            // new-relation forms get the item ids and org from buildExpItemParam.
            if (StringUtils.equals("viewreldept", operateKey) && isSuccess) {
                FormShowParameter showParameter = createShowEditPageParameter("bd_expitemreldeptview");
                Map<String, Object> params = showParameter.getCustomParams();
                if (params == null) {
                    params = new HashMap<>();
                }
                buildExpItemParam(params);
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
            }
            else if (StringUtils.equals("reldeptnew", operateKey) && isSuccess) {
                FormShowParameter showParameter = createShowEditPageParameter("bd_expitemreldeptedit");
                Map<String, Object> params = showParameter.getCustomParams();
                if (params == null) {
                    params = new HashMap<>();
                }
                buildExpItemParam(params);
                // Same edit form as the confirmed reldept path, with the extra param reldeptnew
                // set to the string true.
                params.put("reldeptnew", "true");
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
            }
            else if (StringUtils.equals("setrelation", operateKey) && isSuccess) {
                // The settings form gets only the "id" list from createShowEditPageParameter, not
                // the org, and opens in edit status; closing it triggers the list refresh in
                // closedCallBack.
                FormShowParameter parameter = createShowEditPageParameter("er_expenseitem_setting");
                parameter.setCloseCallBack(new CloseCallBack(this, "er_expenseitem_setting"));//监听子页面关闭事件
                parameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(parameter);
            } else if (StringUtils.equals("relcenter", operateKey) && isSuccess) {
                FormShowParameter showParameter = createShowEditPageParameter("bd_expitemrelcenteredit");
                Map<String, Object> params = showParameter.getCustomParams();
                if (params == null) {
                    params = new HashMap<>();
                }
                buildExpItemParam(params);
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
            }else if (StringUtils.equals("viewrelcenter", operateKey) && isSuccess) {
                FormShowParameter showParameter = createShowEditPageParameter("bd_expitemrelcenterview");
                Map<String, Object> params = showParameter.getCustomParams();
                if (params == null) {
                    params = new HashMap<>();
                }
                buildExpItemParam(params);
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
            }
        }
    }
}
