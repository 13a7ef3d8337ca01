/*
 * Edits which bill types a set of expense items may be linked to. The item ids arrive in the 'id'
 * custom parameter. On load, the label shows their numbers and names, and the 'billtypeentry' grid
 * gets one row per enabled bill type, ticked when any selected item is already linked to it.
 * Saving replaces the items' stored links with the ticked rows inside a new transaction, stamps
 * modifier and modify time, and writes an operation log. Buttons open the bill type or layout type
 * list in a new tab, and closing the bill type list rebuilds the grid.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bd.assistant.plugin.util.LogUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 费用类别和费用项目关联界面，支持多选，选择选中的项目后，设置 1. 可关联单据 2. 可关联布局信息
 */
public class ErExpenseItemSettingPlugin extends AbstractBillPlugIn {

    /**
     * 单据类型实体ID
     */
    private final static String BILL_TYPE = "er_billtype";
    /**
     * 布局类型实体ID
     */
    private final static String LAYOUT_TYPE = "er_layouttype";

    /**
     * Both toolbars share the itemClick dispatch, while the editbilltype control is handled in
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        this.addClickListeners("editbilltype");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("savebtn".equals(evt.getItemKey())) {
            // Item ids come from the form parameter and bill type ids from the ticked grid rows;
            // every write below shares one new transaction.
            List<Long> expenseItemPks = getExpenseItemPks();
            List<Object> billTypePks = getRelatedBillTypePks("billtypeentry", "billtype", "setrelate");
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // 删除费用项目和单据的原有关系后重新保存
                    ExpenseItemUtils.deleteRelation4ExpenseItem(expenseItemPks.toArray());
                    ExpenseItemUtils.saveRelation(expenseItemPks.toArray(), billTypePks.toArray());

                    // 记录修改人、修改时间
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("er_expenseitemedit", "modifier,modifytime", new QFilter[]{new QFilter("id", "in", expenseItemPks)});
                    // Each selected item found in er_expenseitemedit is stamped with the current
                    // user and time, then all are saved in one call.
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                        dynamicObject.set("modifytime", new Date());
                    }
                    SaveServiceHelper.save(dynamicObjects);
                    String msg = String.format(ResManager.loadKDString("费用项目关联单据", "ErExpenseItemSettingPlugin_3",
                            "bd-assistant-formplugin", new Object[0]));
                    String opName = String.format(ResManager.loadKDString("保存", "ExpitemRelDeptEdit_3",
                            "bd-assistant-formplugin", new Object[0]));
                    // The operation log is built and added inside the try block, so a failure here
                    // also marks the relation changes for rollback.
                    AppLogInfo logInfo = LogUtils.recordLogInfo(msg, RequestContext.get().getOrgId(), opName, this.getView());
                    ILogService logService = ServiceFactory.getService(ILogService.class);
                    logService.addLog(logInfo);
                } catch (Throwable e) {
                    // Any error marks the new transaction for rollback and is rethrown, so the
                    // delete is not committed without the re-save and the success notice below is
                    // skipped.
                    txHandle.markRollback();
                    throw e;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ErExpenseItemSettingPlugin_0",
                    "bd-assistant-formplugin", new Object[0]));
        } else if ("bar_refresh".equals(evt.getItemKey())) {
            // Refresh rebuilds the grid from the stored links, so ticks that have not been saved
            // are replaced.
            this.initBillTypeEntry();
        }
    }

    /**
     * Collects, in grid order, the primary key of the referenced bill type from each row whose
     * relate flag is true. Every ticked row needs a bill type value, which initBillTypeEntry sets
     * on each row it creates.
     */
    private List<Object> getRelatedBillTypePks(String entryName, String billtypeField, String relateField) {
        List<Object> billTypePks = new ArrayList<>();
        DynamicObjectCollection billTypeEntry = getModel().getEntryEntity(entryName);
        billTypeEntry.forEach(billType -> {
            if (billType.getBoolean(relateField)) {
                billTypePks.add(billType.getDynamicObject(billtypeField).getPkValue());
            }
        });
        return billTypePks;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The control key picks the list entity to open. That entity id also becomes the
        // close-callback action id that closedCallBack checks.
        if ("editbilltype".equals(key)) {
            this.openEditBillType(BILL_TYPE, ResManager.loadKDString("设置费用可关联单据",
                    "ErExpenseItemSettingPlugin_1", "bd-assistant-formplugin", new Object[0]));
        } else if ("editlayouttype".equals(key)) {
            this.openEditBillType(LAYOUT_TYPE, ResManager.loadKDString("设置费用可关联布局",
                    "ErExpenseItemSettingPlugin_2", "bd-assistant-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with the grid filled from the stored links of the items passed in.
        initBillTypeEntry();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化费用项目标签信息
        initLabelInfo();
    }

    /**
     * 弹框关闭事件
     *
     * @param closedCallBackEvent 关闭事件信息
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only closing the bill type list triggers a rebuild, so bill types added or enabled there
        // show up as rows. Closing the layout type list leaves the grid as it is.
        List<Long> expenseItemPks = null;
        if (BILL_TYPE.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // 初始单据类型
            expenseItemPks = getExpenseItemPks();
            initBillTypeEntry(BILL_TYPE, "er_expenseitembill", "billtype", "billtypeentry", "billtype", "setrelate", expenseItemPks);
        }
    }

    /**
     * Reads the 'id' custom parameter as a list and keeps Integer and Long elements as Long,
     * skipping any other type. A missing or empty parameter gives an empty list. Example: [3, 5L,
     * "7"] yields [3, 5].
     */
    private List<Long> getExpenseItemPks() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 费用项目ID
        List<Object> expenseItemIds = (List<Object>) formShowParameter.getCustomParam("id");
        List<Long> resultList = new ArrayList<>();
        if (expenseItemIds != null && expenseItemIds.size() > 0) {
            for (Object element : expenseItemIds) {
                if (element instanceof Integer) {
                    resultList.add(Long.parseLong(element.toString()));
                } else if (element instanceof Long) {
                    resultList.add((Long) element);
                }
            }
        }
        return resultList;
    }

    /**
     * 初始化label信息，由费用项目ID到费用项目名称和编码
     */
    private void initLabelInfo() {
        // With no item ids the label keeps its designed text. Otherwise it lists each loaded item
        // as 'number,name; ', e.g. 'E01,Travel; E02,Hotel; '.
        List<Long> expenseItemPks = getExpenseItemPks();
        if (!expenseItemPks.isEmpty()) {
            DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_expenseitemedit", "name,number",
                    new QFilter[]{new QFilter("id", "in", expenseItemPks)});
            StringBuilder sBuffer = new StringBuilder();
            for (DynamicObject expenseItem : expenseItems) {
                sBuffer.append(String.format("%s,%s; ", expenseItem.get("number"), expenseItem.getLocaleString("name").getLocaleValue()));
            }
            Label label = this.getControl("expenseitemlabel");
            label.setText(sBuffer.toString());
        }
    }

    /**
     * 初始化单据类型列表
     */
    private void initBillTypeEntry() {
        // Fills the billtypeentry grid from the er_expenseitembill relation and its billtype
        // field, for the items in the form parameter.
        List<Long> expenseItemPks = getExpenseItemPks();
        this.initBillTypeEntry(BILL_TYPE, "er_expenseitembill", "billtype", "billtypeentry", "billtype", "setrelate", expenseItemPks);
    }

    /**
     * 初始化单据类型列表
     *
     * @param typeEntity      类型实体
     * @param relationEntity  关系实体
     * @param relationField   关系字段
     * @param entryName       分录ID
     * @param typeField       类型字段
     * @param relateField     关联字段
     * @param expenseItemPks   费用项目ID
     */
    private void initBillTypeEntry(String typeEntity, String relationEntity, String relationField, String entryName, String typeField, String relateField,
                                   List<Long> expenseItemPks) {
        // First collects the ids of bill types linked to any of the items, skipping relation
        // records without a bill type; the set makes the ticks a union across items. Example: item
        // 1 linked to A and item 2 linked to C, with enabled types A, B and C, give three rows
        // with A and C ticked.
        DynamicObject[] relation = BusinessDataServiceHelper.load(relationEntity,
                relationField, new QFilter[]{new QFilter("expenseitem.id", "in", expenseItemPks)});
        Set<Object> billTypeSet = Stream.of(relation).filter(relationItem -> relationItem != null && relationItem.getDynamicObject(relationField) != null)
                .map(relationItem -> relationItem.getDynamicObject(relationField).getPkValue()).collect(Collectors.toSet());
        DynamicObject[] billTypeDyms =
                BusinessDataServiceHelper.load(typeEntity, "id,bizappid.id",
                        new QFilter("enable", "=", Boolean.TRUE).toArray());

        // The grid is cleared before refilling, so repeated calls never duplicate rows. Each row
        // also copies the bill type's bizappid.
        this.getModel().deleteEntryData(entryName);
        this.getModel().beginInit();
        for (DynamicObject billTypDym : billTypeDyms) {
            int rowIndex = this.getModel().createNewEntryRow(entryName);
            this.getModel().setValue(typeField, billTypDym.getPkValue(), rowIndex);
            this.getModel().setValue("bizappid", billTypDym.get("bizappid.id"), rowIndex);
            if (billTypeSet.contains(billTypDym.getPkValue())) {
                this.getModel().setValue(relateField, Boolean.TRUE, rowIndex);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(entryName);
    }

    /**
     * 打开配置List
     */
    private void openEditBillType(String billFormId, String caption) {
        // Opens the given entity's standard list as a plain list rather than a lookup, with no
        // list filter, in a new main tab. Its close callback carries the entity id as the action
        // id.
        FormShowParameter formShowParameter = new ListShowParameter();
        ((ListShowParameter) formShowParameter).setBillFormId(billFormId);
        ((ListShowParameter) formShowParameter).setFormId("bos_list");
        ((ListShowParameter) formShowParameter).setLookUp(false);
        ((ListShowParameter) formShowParameter).setListFilterParameter(null);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, billFormId));
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

}
