/*
 * Lets a user view and edit links between expense items and departments, stored as
 * bd_expitemreldept records with an expenseitem and a relorg field. The page has two master grids,
 * expense items and departments, and each has a detail grid: departments linked to the chosen
 * item, and items linked to the chosen department. afterCreateNewData fills both master grids,
 * afterBindData selects their first rows and loads the detail grids, and entryRowClick reloads a
 * detail grid when its master row changes. Add and release operations are checked in
 * beforeDoOperation, then open pickers or confirm boxes whose results come back to closedCallBack
 * and confirmCallBack, which save or delete records and reload the affected grid. The page cache
 * key filterorg, written at creation, carries the org filter to the later department picker.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @desc 费用项目 与 部门关联
 * 一 功能点
 * 进入页面，未传入费用项目时按当前组织的基础资料权限过滤，部门列表为当前组织及其下级组织，默认选中第一行并带出关联数据
 * 1）页面待操作列表 （费用项目  部门）
 * a 费用项目：如果未传入，打开 当前登录组织 权限下的项目
 * a) 增加关联部门
 * b) 解除关联部门
 * b 部门：默认当前登录组织及其下级组织
 * a) 增加关联费用项目
 * b) 复制关联
 * 2） 费用项目视角
 * a) 增加关联部门
 * b) 解除关联部门
 * 3）部门
 * a) 关联费用项目，移除关联费用项目
 */

public class ExpItemRelDeptQuery extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Department master grid; each row holds an org in ORG_ORG, and a click on it reloads
     * ORG_ENTRY_EXP through initRelExpItems.
     */
    protected static final String ORG_ENTRY_ORG = "orglist";
    /**
     * Grid of expense items linked to the selected department; the same key is also the
     * close-callback id of the expense item picker.
     */
    protected static final String ORG_ENTRY_EXP = "expitemlist";
    protected static final String ORG_ORG = "orgorg";
    protected static final String ORG_EXP = "relexpitem";
    /**
     * Grid of departments linked to the selected expense item; refreshRelDepts fills it with an
     * admin structure id in EXP_ADMIN and an org in EXP_ORG per row.
     */
    protected static final String EXP_ENTRY_ORG = "orgentry";
    /**
     * Expense item master grid; a click on it reloads EXP_ENTRY_ORG through refreshRelDepts.
     */
    protected static final String EXP_ENTRY_EXP = "expitementry";
    protected static final String EXP_ORG = "org";
    protected static final String EXP_ADMIN = "admin";
    protected static final String EXP_EXP = "expitem";
    /**
     * Close-callback id of the copy-relation dialog, handled in closedCallBack.
     */
    protected static final String ORG_RELATE_COPY = "orgrelatecopy";
    /**
     * Passed as the algo key to every QueryServiceHelper.queryDataSet call in this class.
     */
    private static final String ALGO = "kd.bd.assistant.plugin.er.web.ExpItemRelDeptQuery";

    /**
     * 公共：注册函数
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Only the two master grids report clicks to entryRowClick, which tells them apart by
        // entry key; clicks on the detail grids reload nothing.
        EntryGrid expEntry = this.getControl(EXP_ENTRY_EXP);
        expEntry.addRowClickListener(this);

        EntryGrid orgList = this.getControl(ORG_ENTRY_ORG);
        orgList.addRowClickListener(this);
    }

    /**
     * 进入页面，加载部门列表和费用项目列表
     *
     * @param event
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //需要过滤的组织
        String orgid = (String) showParameter.getCustomParam("org");
        if (orgid == null) {
            // With no org passed in, the org of the current request is used instead.
            long currentOrg = RequestContext.get().getOrgId();
            // 未取到当前组织时使用默认组织
            if (currentOrg == 0) {
                currentOrg = 100000;
            }
            orgid = currentOrg + "";
        }
        // 需要使用过滤条件
        this.getPageCache().put("filterorg", orgid);

        // 加载部门列表
        List<Long> orgList = new ArrayList<>(8);
        orgList.add(Long.valueOf(orgid));
        // The returned list replaces orgList, so the department grid shows exactly the orgs this
        // call returns for the chosen org.
        orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgList, true);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Clearing first keeps rows from piling up if this runs again on the same model.
        this.getModel().deleteEntryData(ORG_ENTRY_ORG);
        TableValueSetter valueSetter = new TableValueSetter();
        int rowIndex = 0;
        // Values are first gathered per row index in the setter; batchCreateNewEntryRow then
        // creates one row per index, all inside beginInit and endInit.
        model.beginInit();
        for (Long orgId : orgList) {
            valueSetter.set(ORG_ORG, orgId, rowIndex);
            rowIndex++;
        }
        model.batchCreateNewEntryRow(ORG_ENTRY_ORG, valueSetter);
        model.endInit();
        this.getView().updateView(ORG_ENTRY_ORG);

        //加载费用项目
        List<Long> expItems = (List<Long>) showParameter.getCustomParam("expitems");
        if (expItems == null || expItems.isEmpty()) {
            // 区分组织 过滤费用项目
            QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataProFilter("er_expenseitemedit", Long.valueOf(orgid), "id");
            // With no base-data permission filter, the always-true 1=1 filter makes the query
            // return every er_expenseitemedit id.
            if (baseDataProFilter == null) {
                baseDataProFilter = new QFilter("1", "=", "1");
            }
            expItems = new ArrayList<>(1000);
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_expenseitemedit", "id", baseDataProFilter.toArray(), null);) {
                for (Row row : ds) {
                    expItems.add(row.getLong("id"));
                }
            }
        }

        this.getModel().deleteEntryData(EXP_ENTRY_EXP);
        valueSetter = new TableValueSetter();
        rowIndex = 0;
        model.beginInit();
        // The loop variable is Object because the list may come from the unchecked custom-param
        // cast; each id goes to a row in order.
        for (Object expItemId : expItems) {
            valueSetter.set(EXP_EXP, expItemId, rowIndex);
            rowIndex++;
        }
        model.batchCreateNewEntryRow(EXP_ENTRY_EXP, valueSetter);
        model.endInit();
        this.getView().updateView(EXP_ENTRY_EXP);
    }


    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 选中第一行 并带出关联数据
        int expRowCount = this.getModel().getEntryRowCount(EXP_ENTRY_EXP);
        if (expRowCount > 0) {
            EntryGrid expEntry = this.getControl(EXP_ENTRY_EXP);
            expEntry.selectRows(0);
            DynamicObject expItem = (DynamicObject) this.getModel().getValue(EXP_EXP, 0);
            this.refreshRelDepts(expItem);
        }
        int orgRowCount = this.getModel().getEntryRowCount(ORG_ENTRY_ORG);
        if (orgRowCount > 0) {
            EntryGrid orgListEntry = this.getControl(ORG_ENTRY_ORG);
            orgListEntry.selectRows(0);
            DynamicObject relOrg = (DynamicObject) this.getModel().getValue(ORG_ORG, 0);
            this.initRelExpItems(relOrg);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        FormOperate opt = (FormOperate) evt.getSource();
        String operateKey = opt.getOperateKey();
        switch (operateKey) {
            // Release operations only ask for confirmation here; the delete itself runs in
            // confirmCallBack, matched by the listener id given here.
            case "releaseorg": // 解除关联 费用项目关联的部门
                this.getView().showConfirm(ResManager.loadKDString("即将解除费用项目与部门间关联关系", "ExpItemRelDeptQuery_0", "bd-assistant-formplugin"), MessageBoxOptions.OKCancel
                        , new ConfirmCallBackListener("releaseorg", this));
                break;
            // The operate key releasxpitem leads to the callback id releaseexpitem, which is the
            // id confirmCallBack checks.
            case "releasexpitem": // 解除关联 部门关联的费用项目
                this.getView().showConfirm(ResManager.loadKDString("即将解除费用项目与部门间关联关系", "ExpItemRelDeptQuery_0", "bd-assistant-formplugin"), MessageBoxOptions.OKCancel
                        , new ConfirmCallBackListener("releaseexpitem", this));
                break;
            // Cancels unless exactly one department row is selected; afterDoOperation and
            // closedCallBack read selectRows[0] and rely on this check having passed.
            case "addrelexpitem":  // 部门 增加关联 费用项目
                EntryGrid orgEntry = this.getControl(ORG_ENTRY_ORG);
                if (orgEntry.getSelectRows().length != 1) {
                    this.getView().showMessage(ResManager.loadKDString("请勾选 部门 后重试", "ExpItemRelDeptQuery_2", "bd-assistant-formplugin"));
                    evt.setCancel(true);
                }
                break;
            // Same one-row rule for the expense item grid before the department picker is opened.
            case "addrelorg":
                EntryGrid expEntry = this.getControl(EXP_ENTRY_EXP);
                if (expEntry.getSelectRows().length != 1) {
                    this.getView().showMessage(ResManager.loadKDString("请勾选 费用项目 后重试", "ExpItemRelDeptQuery_1", "bd-assistant-formplugin"));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 增加关联 初始化过滤条件 过滤对应 权限
     *
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        FormOperate opt = (FormOperate) evt.getSource();
        String operateKey = opt.getOperateKey();
        switch (operateKey) {
            case "addrelorg":
                // Department picker over bos_adminorg, limited to enabled orgs; its selection
                // comes back to closedCallBack under ORG_ENTRY_ORG.
                ListShowParameter orgList = ShowFormHelper.createShowListForm("bos_adminorg", true);
                ListFilterParameter orgParam = new ListFilterParameter();
                QFilter orgFilter = new QFilter("enable", "=", Boolean.TRUE);
                String orgid = this.getPageCache().get("filterorg");
                // When filterorg is cached, the picker is narrowed further to that org's
                // subordinate tree, the same tree the department grid was built from.
                if (orgid != null && StringUtils.isNotEmpty(orgid)) {
                    List<Long> orgIdList = new ArrayList<>();
                    orgIdList.add(Long.valueOf(orgid));
                    List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIdList, true);
                    orgFilter.and("id", "in", allSubordinateOrgs);
                }
                orgParam.setFilter(orgFilter);
                orgList.setListFilterParameter(orgParam);
                orgList.setCloseCallBack(new CloseCallBack(this, ORG_ENTRY_ORG));
                this.getView().showForm(orgList);
                break;
            case "addrelexpitem":
                EntryGrid orgEntry = this.getControl(ORG_ENTRY_ORG);
                int[] selectRows = orgEntry.getSelectRows();
                DynamicObject orgDym = (DynamicObject) this.getModel().getValue(ORG_ORG, selectRows[0]);
                // The expense item picker uses the permission filter of the selected department,
                // not the cached filterorg.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataProFilter("er_expenseitemedit", orgDym.getLong("id"), "id");
                // Enabled items are always required: either as the only condition or added to the
                // permission filter.
                if (baseDataFilter == null) {
                    baseDataFilter = new QFilter("enable", "=", Boolean.TRUE);
                } else {
                    baseDataFilter.and(new QFilter("enable", "=", Boolean.TRUE));
                }
                ListShowParameter expList = ShowFormHelper.createShowListForm("er_expenseitemedit", true);
                ListFilterParameter listParam = new ListFilterParameter();
                listParam.setFilter(baseDataFilter);
                expList.setListFilterParameter(listParam);
                // The picker's selection returns to closedCallBack under ORG_ENTRY_EXP.
                expList.setCloseCallBack(new CloseCallBack(this, ORG_ENTRY_EXP));
                this.getView().showForm(expList);
                break;
            // 部门 -> 复制关联
            case "copyrelation":
                EntryGrid orgEntryGrid = this.getControl(ORG_ENTRY_ORG);
                // The linked-item grid reflects the department whose row was last loaded, and
                // copying is refused when it is empty.
                DynamicObjectCollection relExpItemEntry = this.getModel().getEntryEntity(ORG_ENTRY_EXP);
                int[] selectedOrgs = orgEntryGrid.getSelectRows();
                if (selectedOrgs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中复制关联的部门。", "ExpItemRelDeptQuery_3", "bd-assistant-formplugin"));
                    break;
                }
                if (relExpItemEntry.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的部门未关联费用项目，不能进行复制关联。", "ExpItemRelDeptQuery_4", "bd-assistant-formplugin"));
                    break;
                }
                // The first selected department is the source; its pk goes to the copy dialog as
                // sourceorg, and the dialog's result returns under ORG_RELATE_COPY.
                DynamicObject sourceOrg = (DynamicObject) this.getModel().getValue(ORG_ORG, selectedOrgs[0]);
                String formId = "bd_expitemcopyrelorg";
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId(formId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("sourceorg", sourceOrg.getPkValue());
                showParameter.setCloseCallBack(new CloseCallBack(this, ORG_RELATE_COPY));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化关联的费用项目
     */
    private void initRelExpItems(DynamicObject relOrg) {
        // A null org leaves the linked-item grid unchanged rather than clearing it.
        if (relOrg == null) {
            return;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("relorg", "=", relOrg.getPkValue())};

        // The grid is cleared before the query so it shows only the links of this department.
        this.getModel().deleteEntryData(ORG_ENTRY_EXP);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter valueSetter = new TableValueSetter();
        int rowIndex = 0;
        model.beginInit();
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_expitemreldept", "expenseitem", qFilters, null);) {
            for (Row row : ds) {
                long expenseitem = row.getLong("expenseitem");
                // Rows with item id 0 are skipped without advancing rowIndex, so rows stay
                // contiguous: ids 5, 0, 7 give row 0 with 5 and row 1 with 7.
                if (expenseitem == 0) {
                    continue;
                }
                valueSetter.set(ORG_EXP, expenseitem, rowIndex);
                rowIndex++;
            }
        }
        model.batchCreateNewEntryRow(ORG_ENTRY_EXP, valueSetter);
        model.endInit();
        this.getView().updateView(ORG_ENTRY_EXP);
    }

    /**
     * 初始化左侧 关联部门信息
     *
     * @param expItem 费用项目
     */
    private void refreshRelDepts(DynamicObject expItem) {
        // Callers pass a non-null item; expItem.getPkValue() would fail on null.
        Object expItemId = expItem.getPkValue();
        QFilter[] qFilters = new QFilter("expenseitem", "=", expItemId).toArray();
        // A Set drops duplicate org ids, so two link records for the same department give one grid
        // row.
        Set<Long> relOrgIds = new HashSet<>(2000);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_expitemreldept", "relorg", qFilters, null);) {
            for (Row row : ds) {
                relOrgIds.add(row.getLong("relorg"));
            }
        }
        // Captured before the structure loop, because that loop removes ids from relOrgIds.
        boolean hasDept = !relOrgIds.isEmpty();
        this.getModel().deleteEntryData(EXP_ENTRY_ORG);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter valueSetter = new TableValueSetter();
        int rowIndex = 0;
        this.getModel().beginInit();
        // 先按行政组织结构填入 结构id 与 部门，结构中查不到的部门再单独添加
        QFilter orgFilter = new QFilter("view", "=", 1L);
        orgFilter.and(new QFilter("org.id", "in", relOrgIds));
        // Trace: linked orgs {10, 20, 30} with structure rows for 10 and 20 give rows 0 and 1 with
        // structure id and org, then row 2 with org 30 alone.
        try (DataSet adminDs = QueryServiceHelper.queryDataSet(ALGO, "bos_adminorg_structure", "id,org",
                orgFilter.toArray(), null);) {
            for (Row row : adminDs) {
                valueSetter.set(EXP_ADMIN, row.get("id"), rowIndex);
                long orgId = row.getLong("org");
                if (orgId != 0) {
                    valueSetter.set(EXP_ORG, orgId, rowIndex);
                    relOrgIds.remove(orgId);
                }
                rowIndex++;
            }
        }
        // 最后刷新部门
        for (long relOrgId : relOrgIds) {
            // These rows continue the row numbering after the structure rows, so both groups go
            // into one batch.
            valueSetter.set(EXP_ORG, relOrgId, rowIndex);
            rowIndex++;
        }

        model.batchCreateNewEntryRow(EXP_ENTRY_ORG, valueSetter);
        model.endInit();
        this.getView().updateView(EXP_ENTRY_ORG);

        // 有关联部门时回到第一页
        EntryGrid orgEntry = this.getControl(EXP_ENTRY_ORG);
        // Resets the changed flag so this reload does not leave the page marked as modified.
        this.getModel().setDataChanged(false);
        if (hasDept) {
            // The paging is reset only when there is at least one linked department.
            orgEntry.setPageIndex(1);
        }
    }

    /**
     * 分录行点击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid actEntry = (EntryGrid) evt.getSource();
        String entryKey = actEntry.getEntryKey();
        int[] selectRows = actEntry.getSelectRows();
        // A click that leaves no row selected changes nothing.
        if (selectRows.length < 1) {
            return;
        }
        switch (entryKey) {
            case EXP_ENTRY_EXP:
                // Only the first selected row drives the detail grid when several are selected.
                DynamicObject expItem = (DynamicObject) this.getModel().getValue(EXP_EXP, selectRows[0]);
                this.refreshRelDepts(expItem);
                break;
            case ORG_ENTRY_ORG:
                DynamicObject relOrg = (DynamicObject) this.getModel().getValue(ORG_ORG, selectRows[0]);
                this.initRelExpItems(relOrg);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Deletes links between the first selected expense item and every selected department row,
        // only after the user answered Yes.
        if ("releaseorg".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            EntryGrid expEntry = this.getControl(EXP_ENTRY_EXP);
            EntryGrid orgEntry = this.getControl(EXP_ENTRY_ORG);
            int[] expRows = expEntry.getSelectRows();
            int[] orgRows = orgEntry.getSelectRows();
            if (expRows.length < 1 || orgRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("未选中 费用项目 或 部门 分录行", "ExpItemRelDeptQuery_5", "bd-assistant-formplugin"));
                return;
            }
            DynamicObject expItem = (DynamicObject) this.getModel().getValue(EXP_EXP, expRows[0]);
            List<Long> expItemIds = new ArrayList<>(8);
            expItemIds.add(expItem.getLong("id"));

            List<Long> relOrgIds = new ArrayList<>(orgRows.length);
            // Each selected row index reads its org; the list keeps the order of the selected
            // rows.
            for (Integer rowIndex : orgRows) {
                DynamicObject org = (DynamicObject) this.getModel().getValue(EXP_ORG, rowIndex);
                relOrgIds.add(org.getLong("id"));
            }
            // 释放关联信息
            releaseExpItemRelDept(expItemIds, relOrgIds);
            this.getModel().deleteEntryRows(EXP_ENTRY_ORG, orgRows);
            this.getView().showMessage(ResManager.loadKDString("解除成功", "ExpItemRelDeptQuery_6", "bd-assistant-formplugin"));
            this.getView().updateView(EXP_ENTRY_ORG);
        }

        // Mirror case: deletes links between the first selected department and every selected
        // linked item.
        if ("releaseexpitem".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            EntryGrid orgEntry = this.getControl(ORG_ENTRY_ORG);
            int[] orgRows = orgEntry.getSelectRows();

            EntryGrid expItemEntry = this.getControl(ORG_ENTRY_EXP);
            int[] expRows = expItemEntry.getSelectRows();
            if (orgRows.length < 1 || expRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("未选中 费用项目 或 部门 分录行", "ExpItemRelDeptQuery_5", "bd-assistant-formplugin"));
                return;
            }

            // Only the first selected department row is used even if several are selected.
            DynamicObject relOrg = (DynamicObject) this.getModel().getValue(ORG_ORG, orgRows[0]);
            if (relOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选中组织", "ExpItemRelDeptQuery_7", "bd-assistant-formplugin"));
                return;
            }
            List<Long> relOrgIds = new ArrayList<>(8);
            relOrgIds.add(relOrg.getLong("id"));
            // This repeats the expRows check made above, so it cannot trigger here.
            if (expRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中费用项目后再操作", "ExpItemRelDeptQuery_8", "bd-assistant-formplugin"));
                return;
            }
            List<Long> expItemIds = new ArrayList<>();
            for (Integer rowIndex : expRows) {
                DynamicObject expItem = (DynamicObject) this.getModel().getValue(ORG_EXP, rowIndex);
                // Rows with an empty item are skipped, so they add no id to the delete filter.
                if (expItem != null) {
                    expItemIds.add(expItem.getLong("id"));
                }
            }
            // 释放关联信息
            releaseExpItemRelDept(expItemIds, relOrgIds);
            // All selected rows leave the grid, including any empty ones skipped above.
            this.getModel().deleteEntryRows(ORG_ENTRY_EXP, expRows);
            this.getView().showMessage(ResManager.loadKDString("解除成功", "ExpItemRelDeptQuery_6", "bd-assistant-formplugin"));
            this.getView().updateView(ORG_ENTRY_EXP);
        }
    }

    /**
     * 解除关联信息
     * “费用项目”+“部门”两条件解除关联关系
     *
     * @param expItemId
     * @param relOrgIds
     */
    private void releaseExpItemRelDept(List<Long> expItemId, List<Long> relOrgIds) {
        // Deletes every record whose item is in the first list and whose org is in the second, a
        // cross product: items {A} with orgs {1, 2} removes A-1 and A-2.
        QFilter delFilter = new QFilter("expenseitem", "in", expItemId);
        delFilter.and(new QFilter("relorg", "in", relOrgIds));
        DeleteServiceHelper.delete("bd_expitemreldept", delFilter.toArray());
    }

    /**
     * 弹框 写数据
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The pickers return a ListSelectedRowCollection, or null when closed without a choice, in
        // which case nothing is saved.
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case ORG_ENTRY_EXP: // 费用项目
                ListSelectedRowCollection addedItems = (ListSelectedRowCollection) returnData;
                if (addedItems != null && !addedItems.isEmpty()) {
                    List<Object> addedItemKeys = new ArrayList<>(8);
                    addedItems.forEach(addedItem -> {
                        addedItemKeys.add(addedItem.getPrimaryKeyValue());
                    });
                    // 查询当前信息
                    DynamicObjectCollection expListDym = this.getModel().getEntryEntity(ORG_ENTRY_EXP);
                    List<Object> currExpList = new ArrayList<>(8);
                    expListDym.forEach(expItem -> {
                        currExpList.add(expItem.getDynamicObject(ORG_EXP).getPkValue());
                    });
                    EntryGrid orgEntry = this.getControl(ORG_ENTRY_ORG);
                    int[] orgRows = orgEntry.getSelectRows();
                    // The department read here is the one selected when the picker closes.
                    DynamicObject orgDym = (DynamicObject) this.getModel().getValue(ORG_ORG, orgRows[0]);
                    // Items already shown for the department are removed from the picked keys:
                    // picked {A, B, C} with {B} already linked saves links for A and C only.
                    addedItemKeys.removeAll(currExpList);
                    // 保存分录
                    DynamicObjectCollection rels = new DynamicObjectCollection();
                    for (Object addItemKey : addedItemKeys) {
                        // Each new link sets the item by id through expenseitem_id and the
                        // department as the full object.
                        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("bd_expitemreldept");
                        rel.set("expenseitem_id", addItemKey);
                        rel.set("relorg", orgDym);
                        rels.add(rel);
                    }
                    // Save and success message happen only if something new was picked.
                    if (!rels.isEmpty()) {
                        SaveServiceHelper.save(rels.getDynamicObjectType(), rels.toArray());
                        this.getView().showSuccessNotification(ResManager.loadKDString("添加关联成功", "ExpItemRelDeptQuery_9", "bd-assistant-formplugin"));
                    }
                    // 重新刷新数据
                    this.initRelExpItems(orgDym);
                }
                break;
            case ORG_ENTRY_ORG:
                ListSelectedRowCollection orgList = (ListSelectedRowCollection) returnData;
                if (orgList != null && !orgList.isEmpty()) {
                    List<Object> addedOrgItems = new ArrayList<>();
                    orgList.forEach(addedItem -> {
                        addedOrgItems.add(addedItem.getPrimaryKeyValue());
                    });
                    // 排除已关联的部门
                    DynamicObjectCollection orgListDym = this.getModel().getEntryEntity(EXP_ENTRY_ORG);
                    List<Object> currOrgList = new ArrayList<>();
                    orgListDym.forEach(orgItem -> {
                        currOrgList.add(orgItem.getDynamicObject(EXP_ORG).getPkValue());
                    });
                    // Departments already linked to the item are dropped from the picked keys
                    // before new records are built.
                    addedOrgItems.removeAll(currOrgList);
                    EntryGrid expEntry = this.getControl(EXP_ENTRY_EXP);
                    int[] selectRows = expEntry.getSelectRows();
                    // The expense item selected when the picker closes receives the new links.
                    DynamicObject expDym = (DynamicObject) this.getModel().getValue(EXP_EXP, selectRows[0]);
                    DynamicObjectCollection newRels = new DynamicObjectCollection();

                    for (Object addItemKey : addedOrgItems) {
                        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("bd_expitemreldept");
                        // Here the item is set as an object and the department by id through
                        // relorg_id, the reverse of the case above.
                        rel.set("expenseitem", expDym);
                        rel.set("relorg_id", addItemKey);
                        newRels.add(rel);
                    }
                    if (!newRels.isEmpty()) {
                        SaveServiceHelper.save(newRels.getDynamicObjectType(), newRels.toArray());
                        this.getView().showSuccessNotification(ResManager.loadKDString("添加关联成功", "ExpItemRelDeptQuery_9", "bd-assistant-formplugin"));
                    }
                    // 重新刷新数据
                    this.refreshRelDepts(expDym);
                }
                break;
            case ORG_RELATE_COPY:
                // Keys of the returned map are org pks; the map values are never read.
                Map<Object, Object> orgMap = (Map<Object, Object>) returnData;
                DynamicObjectCollection orgEntry = this.getModel().getEntryEntity(ORG_ENTRY_ORG);
                // Pks of departments already in the master grid, skipping rows whose org is empty.
                Set<Object> addedOrgPks = orgEntry.stream().filter(v -> v.getDynamicObject(ORG_ORG) != null)
                        .map(v -> v.getDynamicObject(ORG_ORG).getPkValue()).collect(Collectors.toSet());
                if (orgMap != null && !orgMap.isEmpty()) {
                    Set<Object> newOrgSet = orgMap.keySet();
                    // keySet() is a live view of orgMap, so this removeAll also drops those
                    // entries from orgMap. The entrySet iterator below therefore walks only the
                    // orgs not yet listed, and their count equals the rows created below.
                    newOrgSet.removeAll(addedOrgPks);
                    // Nothing is added when every returned org is already listed.
                    if (newOrgSet.isEmpty()) {
                        break;
                    }
                    // One empty row per new org is created, then each gets an org key in entrySet
                    // order; this only changes the grid and saves no records here.
                    int[] orgRows = this.getModel().batchCreateNewEntryRow(ORG_ENTRY_ORG, newOrgSet.size());
                    Iterator<Map.Entry<Object, Object>> it = orgMap.entrySet().iterator();
                    for (int index : orgRows) {
                        if (it.hasNext()) {
                            Map.Entry<Object, Object> org = it.next();
                            this.getModel().setValue(ORG_ORG, org.getKey(), index);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


}
