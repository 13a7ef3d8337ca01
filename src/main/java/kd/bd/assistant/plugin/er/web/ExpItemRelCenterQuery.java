/*
 * Shows the links between expense items and cost centers from both sides, on two tabs. The item
 * tab lists the items passed in the 'expitems' custom parameter; selecting a row loads the cost
 * centers that bd_expitemrelcenter records link to it. The center tab lists enabled cost centers
 * that have a parent; selecting one loads the items linked to it. The item side is filled while
 * binding, and the center list is filled by a background task or a client callback, with a
 * row-count check keeping the second caller from loading again. Each selection rebuilds its detail
 * grid from scratch.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 费用项目和成本中心关联查询
 *
 */
public class ExpItemRelCenterQuery extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {

    /**
     * 费用项目维度查询
     */
    public static final String TAB_ITEM_REL_CENTER = "expitemview";
    /**
     * 成本中心维度查询
     */
    public static final String TAB_CENTER_REL_ITEM = "centerview";

    /**
     * 参数中费用项目IDS，按照费用项目维度查询时加载费用项目信息
     */
    protected static final String EXP_EXP_ENTRY = "expitementry";
    /**
     * 关联成本中心信息
     */
    protected static final String EXP_CENTER_ENTRY = "expcenterentry";
    /**
     * 当前选中的费用项目
     */
    protected static final String EXP_CENTER_EXP = "expitem";

    /**
     * 关联的成本中心
     */
    private static final String EXP_CENTER_CENTER = "expcenter";

    /**
     * 成本中心维度查看
     */
    private static final String CENTER_EXP_ENTRY = "centerlist";
    /**
     * 当前选中的成本中心
     */
    private static final String CENTER = "center";

    /**
     * 关联的费用项目
     */
    private static final String CENTER_EXP_EXP_ENTRY = "expitemlist";
    /**
     * 关联的费用项目字段
     */
    private static final String CENTER_EXP_EXP = "relexpitem";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid expEntry = this.getControl(EXP_EXP_ENTRY);
        expEntry.addRowClickListener(this);

        EntryGrid centerList = this.getControl(CENTER_EXP_ENTRY);
        centerList.addRowClickListener(this);

        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Tab tabap = this.getControl("tabap");
        // The item tab is made active first, because only its grids are filled synchronously
        // during binding.
        tabap.activeTab(TAB_ITEM_REL_CENTER);
        // 初始化费用项目数据
        initExpitemEntry();
        // 异步方式初始化成本中心信息
        initCenterEntryAsyn();
    }

    /**
     * 异步方式初始化成本中心数据
     */
    private void initCenterEntryAsyn() {
        // Cost center rows are filled off the request thread so the first tab shows without
        // waiting for them; the fill and the events that touch the model meanwhile are
        // synchronized on this plug-in.
        ThreadPools.executeOnce("initCenterEntry", new Runnable() {
            @Override
            public void run() {
                initCenterEntry();
            }
        });
    }

    /**
     * 初始化费用项目列表
     */
    private void initExpitemEntry() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // 选择的费用项目ID
        List<Long> expItems = (List<Long>) showParameter.getCustomParam("expitems");
        // An empty id list returns before the grid is cleared, so no item rows or related centers
        // are shown.
        if (expItems.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryData(EXP_EXP_ENTRY);
        for (Object expItemId : expItems) {
            int rowIndex = this.getModel().createNewEntryRow(EXP_EXP_ENTRY);
            this.getModel().setValue(EXP_CENTER_EXP, expItemId, rowIndex);
        }
        this.getView().updateView(EXP_EXP_ENTRY);
        // The first item row is selected and its cost centers loaded, matching what a click on
        // that row would show.
        int expRowCount = this.getModel().getEntryRowCount(EXP_EXP_ENTRY);
        if (expRowCount >0){
            EntryGrid expEntry = this.getControl(EXP_EXP_ENTRY);
            expEntry.selectRows(0);
            DynamicObject expItem = (DynamicObject) this.getModel().getValue(EXP_CENTER_EXP, 0);
            refreshRelCenters(expItem);
        }
    }

    /**
     * 刷新关联的成本中心
     */
    private void refreshRelCenters(DynamicObject expItem) {
        // Uses two cached lookups: relation records for this item give the cost center ids, then
        // those ids load the cost center objects. Ids are cast to Long, and an item with no links
        // leaves the center grid empty.
        Object expItemId = expItem.getPkValue();
        Map<Object,DynamicObject> relCenters = BusinessDataServiceHelper.loadFromCache("bd_expitemrelcenter", "expenseitem, relcenter",
                new QFilter("expenseitem","=", expItemId).toArray());
        List<Long> relCenterIds = new ArrayList<>(relCenters.size());
        for (Map.Entry<Object, DynamicObject> entry : relCenters.entrySet()) {
            Long relCenterId = (Long) entry.getValue().getDynamicObject("relcenter").getPkValue();
            relCenterIds.add(relCenterId);
        }
        Map<Object,DynamicObject> centerDyms = BusinessDataServiceHelper.loadFromCache(relCenterIds.toArray(),"bos_costcenter");
        this.getModel().deleteEntryData(EXP_CENTER_ENTRY);
        for (Map.Entry<Object, DynamicObject> entry : centerDyms.entrySet()) {
            int centerEntryRow = this.getModel().createNewEntryRow(EXP_CENTER_ENTRY);
            this.getModel().setValue(EXP_CENTER_CENTER,entry.getValue(), centerEntryRow);
        }
        // The rebuilt rows are display only, so the model's changed flag is cleared to keep the
        // form from being reported as modified.
        this.getModel().setDataChanged(false);
        this.getView().updateView(EXP_CENTER_ENTRY);
    }

    /**
     * 行点击事件
     */
    @Override
    public synchronized void entryRowClick(RowClickEvent evt) {
        // Both grids share this listener. The source grid's entry key decides which side to
        // refresh, only the first selected row is used, and a click with no selection is ignored.
        EntryGrid actEntry = (EntryGrid) evt.getSource();
        String entryKey = actEntry.getEntryKey();
        int[] selectRows = actEntry.getSelectRows();
        if (selectRows.length < 1){
            return ;
        }
        switch (entryKey){
            case EXP_EXP_ENTRY:
                DynamicObject expItem = (DynamicObject) this.getModel().getValue(EXP_CENTER_EXP, selectRows[0]);
                refreshRelCenters(expItem);
                break;
            case CENTER_EXP_ENTRY:
                DynamicObject center = (DynamicObject) this.getModel().getValue(CENTER, selectRows[0]);
                refreshRelExpItems(center);
                break;
            default:
        }
    }

    /**
     * 刷新关联的费用项目
     *
     * @param center 成本中心
     */
    private void refreshRelExpItems(DynamicObject center) {
        // Mirrors refreshRelCenters: relation records filtered by cost center give expense item
        // ids, which load er_expenseitemedit objects into the relexpitem column.
        Object centerId = center.getPkValue();
        Map<Object,DynamicObject> relCenters = BusinessDataServiceHelper.loadFromCache("bd_expitemrelcenter", "expenseitem, relcenter",
                new QFilter("relcenter","=", centerId).toArray());
        List<Long> relItemIds = new ArrayList<>(relCenters.size());
        for (Map.Entry<Object, DynamicObject> entry : relCenters.entrySet()) {
            Long relItemId = (Long) entry.getValue().getDynamicObject("expenseitem").getPkValue();
            relItemIds.add(relItemId);
        }
        Map<Object,DynamicObject> expItemDyms = BusinessDataServiceHelper.loadFromCache(relItemIds.toArray(),"er_expenseitemedit");
        this.getModel().deleteEntryData(CENTER_EXP_EXP_ENTRY);
        for (Map.Entry<Object, DynamicObject> entry : expItemDyms.entrySet()) {
            int centerEntryRow = this.getModel().createNewEntryRow(CENTER_EXP_EXP_ENTRY);
            this.getModel().setValue(CENTER_EXP_EXP,entry.getValue(), centerEntryRow);
        }
        this.getModel().setDataChanged(false);
        this.getView().updateView(CENTER_EXP_EXP_ENTRY);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Any client callback tries to fill the center list. The row-count guard in
        // initCenterEntry skips the load once the background task has filled it.
        initCenterEntry();
    }

    /**
     * 初始化成本中心列表
     */
    private synchronized void initCenterEntry() {
        // A non-empty list means the other caller already filled it, so the load is skipped.
        int centerRowCount = this.getModel().getEntryRowCount(CENTER_EXP_ENTRY);
        if (centerRowCount > 0){
            return;
        }
        Map<Object,DynamicObject> allCenters = BusinessDataServiceHelper.loadFromCache("bos_costcenter", "id,parent",
                new QFilter[]{new QFilter("enable", "=", true)});
        // Cost centers without a parent are dropped, so top-level centers never appear. Example:
        // enabled root R with children A and B gives rows A and B.
        allCenters.entrySet().removeIf(centerEntry -> {
            DynamicObject center = centerEntry.getValue();
            // 过滤掉没有上级的成本中心
            if (center.getDynamicObject("parent") == null){
                return true;
            }
            return false;
        });
        // Each row takes the map key, the cost center id, as its center value. The view is not
        // refreshed here; tabSelected does that when the tab opens.
        this.getModel().deleteEntryData(CENTER_EXP_ENTRY);
        for (Map.Entry<Object, DynamicObject> entry : allCenters.entrySet()) {
            int rowIndex = this.getModel().createNewEntryRow(CENTER_EXP_ENTRY);
            this.getModel().setValue(CENTER, entry.getKey(), rowIndex);
        }
    }

    /**
     * 页签切换事件
     */
    @Override
    public synchronized void tabSelected(TabSelectEvent e) {
        // Switching to the center tab refreshes the list grid to show rows filled in the
        // background, then selects the first center and loads its items. Other tab keys need no
        // work.
        String key = e.getTabKey();
        // 切换到成本中心维度查询
        if (key.equals(TAB_CENTER_REL_ITEM)){
            // 刷新一下成本中心关联数据
            this.getView().updateView(CENTER_EXP_ENTRY);
            int centerRowCount = this.getModel().getEntryRowCount(CENTER_EXP_ENTRY);
            if (centerRowCount > 0){
                EntryGrid centerList = this.getControl(CENTER_EXP_ENTRY);
                centerList.selectRows(0);
                DynamicObject center = (DynamicObject) this.getModel().getValue(CENTER, 0);
                refreshRelExpItems(center);
            }
        }
    }
}
