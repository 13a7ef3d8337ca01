/*
 * An edit-form plugin for an expense item that keeps its number, parent, level and control
 * strategy consistent and maintains its links to bill types. On each data binding the bill-type
 * grid is rebuilt from enabled er_billtype records. Rows are then ticked from er_expenseitembill
 * relations of the item itself, of the copy source, or of the parent for a new child. Editing the
 * number looks up a parent by the part before the last dot, and picking a parent seeds the number.
 * Before a save the icon and level are filled in; after a save the ticked rows are written as
 * relations.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用项目
 */
public class ExpenseItemEdit extends AbstractBasePlugIn {
    private static final Log log = LogFactory.getLog(ExpenseItemEdit.class);

    @Override
    public void initialize() {
        super.initialize();
        // tbmain item clicks and clicks on the icon field are hooked at initialize; editbilltype
        // is added in registerListener. Both kinds of click arrive in click.
        this.addItemClickListeners("tbmain");
        this.addClickListeners("expenseitemicon");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("editbilltype");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> paramMap = new HashMap<>(16);
        switch (key) {
            // Opens the icon picker as a modal with a callback. closedCallBack accepts its return
            // under the er_expenseitempic action id.
            case "expenseitemicon":
                paramMap.put("formId", "er_expenseitempic");
                paramMap.put("formName", ResManager.loadKDString("费用项目图标", "ExpenseItemEdit_0", "bd-assistant-formplugin"));
                paramMap.put("showType", ShowType.Modal);
                paramMap.put("needCallBack", Boolean.TRUE);
                paramMap.put("formType", "7");
                ExpenseItemUtils.showPage(paramMap, this);
                break;
            case "editbilltype":
                openEditBillType();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 当父节点存在而自身编号为空时，以父编号加点作为默认编号
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        String number = (String) this.getModel().getValue("number");
        if (parent != null && StringUtils.isBlank(number)) {
            // Example: a parent numbered 6602 gives a default of "6602." for the user to complete.
            this.getModel().setValue("number", parent.get("number") + ".");
        }
        // 个性化数据时单据类型分录不可编辑
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Boolean isPersonalizeData = (Boolean) customParams.get("isPersonalizeData");
            if (isPersonalizeData != null && isPersonalizeData) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"billtypeentry"});
            }
        }

        // The order matters: initBillTypeRelate ticks rows that must already exist in
        // billtypeentry.
        initBillTypes();
        initBillTypeRelate();
    }

    /**
     * 初始化单据类型分录
     */
    private void initBillTypes() {
        // Only enabled bill types are listed, each row holding the type and its application id.
        // Existing rows are cleared first, so repeated binding never duplicates rows, and any
        // unsaved ticks are dropped.
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("er_billtype", "id,bizappid.id",
                new QFilter("enable", "=", Boolean.TRUE).toArray());
        this.getModel().deleteEntryData("billtypeentry");
        for (DynamicObject billType : billTypes) {
            int rowIndex = this.getModel().createNewEntryRow("billtypeentry");
            this.getModel().setValue("billtype", billType.getPkValue(), rowIndex);
            this.getModel().setValue("bizappid", billType.get("bizappid.id"), rowIndex);
        }
        EntryGrid entry = this.getControl("billtypeentry");
        entry.setPageIndex(1);
    }

    /**
     * 初始化费用项目与关联单据的设置
     */
    private void initBillTypeRelate() {
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        // 根据费用项目主键将和当前费用项目相关的所有费用项目单据类型都找出来,设置上勾选
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // 新建或复制时pkid为0
        if (Long.valueOf(0).equals(pkValue)) {
            // 复制时取来源数据的主键
            if (copyData(this.getView())) {
                BaseShowParameter formShowParameter =
                        (BaseShowParameter) this.getView().getFormShowParameter();
                // When copying, the relations of the source record are used; its id is read from
                // the show parameter's pkId.
                pkValue = formShowParameter.getPkId();
            } else {
                // 当前要新增子费用项目，此时选择的父费用项目需要挂上勾
                if (parent == null) {
                    return;
                }
                pkValue = parent.getPkValue();
            }
        }
        // 仍未取得有效主键时不处理
        if (Long.valueOf(0).equals(pkValue)) {
            return;
        }
        // Loads every relation row of the resolved item; an "in" filter with a single value acts
        // as equality.
        DynamicObject[] relation = BusinessDataServiceHelper.load("er_expenseitembill", "billtype.id",
                new QFilter[]{new QFilter("expenseitem.id", "in", pkValue)});
        if (relation.length == 0) {
            return;
        }
        Set<Object> billTypeSet = Stream.of(relation)
                .filter(e -> e != null && e.getDynamicObject("billtype") != null)
                .map(v -> v.getDynamicObject("billtype").getPkValue()).collect(Collectors.toSet());
        OperationStatus billStatus = this.getView().getFormShowParameter().getStatus();
        // This fallback is reached only when relations exist but none carries a bill type, since
        // an empty load has already returned above.
        if (billStatus != null && OperationStatus.ADDNEW.equals(billStatus) && billTypeSet.isEmpty()) {
            // 新增时取父费用项目的单据类型
            billTypeSet = ExpenseItemUtils.getParentExpenseItemType(pkValue);
        }
        int entryRowCount = this.getModel().getEntryRowCount("billtypeentry");
        // Rows whose bill type is in the set are ticked; the others keep the state left by the
        // rebuild.
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", i);
            if (billTypeSet.contains(billType.getPkValue())) {
                this.getModel().setValue("setrelate", Boolean.TRUE, i);
            }
        }
        this.getView().updateView("billtypeentry");
    }

    /**
     * 是否复制数据 true复制数据false不复制
     */
    private boolean copyData(IFormView view) {
        BaseShowParameter formShowParameter =
                (BaseShowParameter) this.getView().getFormShowParameter();
        // Only a Boolean true counts; a missing parameter or any other value means not a copy.
        Object iscopy = formShowParameter.getCustomParam("iscopy");
        return Boolean.TRUE.equals(iscopy);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // 编码改变
        if ("number".equalsIgnoreCase(name)) {
            // The old value is passed along so an invalid edit can be reverted to it.
            whenNumberChanged(model, oldValue);
        } else if (StringUtils.equals("parent", name)) {
            if (newValue == null) {
                return;
            }
            DynamicObject parentExpenseItemDO = (DynamicObject) newValue;
            // The write is wrapped in beginInit/endInit and the view is refreshed explicitly, so
            // the number is seeded without running the number branch above. Example: parent 6602
            // sets the number to "6602.".
            model.beginInit();
            this.getModel().setValue("number", parentExpenseItemDO.get("number") + ".");
            model.endInit();
            this.getView().updateView("number");
        }
    }

    /**
     * 当编码改变时触发
     *
     * @param model    模型
     * @param oldValue 原来的值
     */
    private void whenNumberChanged(IDataModel model, Object oldValue) {
        String number = (String) model.getValue("number");
        // 根据编码设置父节点，-1表示不设置
        Long parentId;
        if (StringUtils.isBlank(number)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("编码不能为空", "ExpenseItemEdit_1", "bd-assistant-formplugin"));
            return;
        }
        // -1 means leave the parent untouched, and null means clear it. A number without a dot
        // makes the item top-level.
        parentId = -1L;
        if (number.contains(".")) {
            // 截取父编码
            String parentNumber = number.substring(0, number.lastIndexOf('.'));
            DynamicObject[] expenseItemDOs = BusinessDataServiceHelper.load("er_expenseitemedit", "id",
                    new QFilter[]{QFilter.of("number=?", parentNumber)});
            // No item has that number. The number reverts to the old value, or is cleared if the
            // old value's own parent no longer exists. parentId stays -1, so the parent is
            // unchanged.
            if (expenseItemDOs == null || expenseItemDOs.length < 1) {
                // 设置为原值
                String oldNumber = (String) oldValue;
                if (oldNumber != null && oldNumber.contains(".")) {
                    String oldParentNumber = oldNumber.substring(0, oldNumber.lastIndexOf('.'));
                    boolean exists = QueryServiceHelper.exists("er_expenseitemedit",
                            new QFilter[]{QFilter.of("number=?", oldParentNumber)});
                    if (!exists) {
                        oldNumber = null;
                    }
                }
                model.beginInit();
                model.setValue("number", oldNumber);
                model.endInit();
                this.getView().updateView("number");
                this.getView().showErrorNotification(
                        ResManager.loadKDString("父节点不存在, 请重新设置", "ExpenseItemEdit_2", "bd-assistant-formplugin"));
            } else if (expenseItemDOs.length == 1) {
                log.info("有一个父节点为:" + SerializationUtils.toJsonString(expenseItemDOs[0]));
                parentId = (Long) expenseItemDOs[0].getPkValue();
            } else {
                // 错误的数据
                log.error("有多个父节点:" + SerializationUtils.toJsonString(expenseItemDOs));
            }

        } else {
            parentId = null;
        }
        // 有错误就不再设置
        if (!Long.valueOf(-1L).equals(parentId)) {
            // Reached with a found id or with null for a dotless number. The parent is set or
            // cleared without change events, and when a parent exists its ctrlstrategy is copied
            // onto this item.
            model.beginInit();
            model.setValue("parent", parentId);
            model.endInit();
            this.getView().updateView("parent");
            if (parentId != null) {
                DynamicObject expenseItem = QueryServiceHelper.queryOne("er_expenseitemedit", "ctrlstrategy",
                        new QFilter[]{QFilter.of("id=?", parentId)});
                model.beginInit();
                model.setValue("ctrlstrategy", expenseItem.get("ctrlstrategy"));
                model.endInit();
                this.getView().updateView("ctrlstrategy");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("er_expenseitempic".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            IDataModel model = getModel();
            String iconField = (String) closedCallBackEvent.getReturnData();
            // 返回值不为空时才能赋值，防止清空
            if (iconField != null) {
                model.setValue("expenseitemicon", iconField);
            }
        }
        // 单据类型列表关闭后重新加载单据类型分录及勾选
        if ("er_billtype".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // Rebuilding discards unsaved tick changes and reapplies ticks from the stored
            // relations over the current enabled types.
            initBillTypes();
            initBillTypeRelate();
        }
    }

    /**
     * 保存前图标为空时设置默认图标，并设置层次
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        IDataModel model = getModel();
        // The icon is read before super runs. The default icon applies only to save and
        // submitandnew, while the level is set for any Save-type operation.
        String expenseitemicon = (String) model.getValue("expenseitemicon");
        super.beforeDoOperation(beforeDoOperationEventArgs);
        if (beforeDoOperationEventArgs.getSource() instanceof Save) {
            String operationKey = ((Save) beforeDoOperationEventArgs.getSource()).getOperateKey();
            if ((operationKey.equals("submitandnew") || operationKey.equals("save"))
                    && StringUtils.isBlank(expenseitemicon)) {
                model.setValue("expenseitemicon", "/icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff");
            }
            // 设置层次 层次 = 父级层次 + 1
            DynamicObject value = (DynamicObject) this.getModel().getValue("parent");
            if (value != null) {
                // Example: a parent at level 2 gives level 3; with no parent the level is set to
                // 1, passed as the string "1".
                this.getModel().setValue("level", value.getInt("level") + 1);
            } else {
                this.getModel().setValue("level", "1");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 保存重新设置费用项目与单据类型信息
        if ("save".equals(operateKey)) {
            // 新增/更新费用项目,保存成功的才去新增关联关系
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            List<Object> billTypePks = new ArrayList<>();
            DynamicObjectCollection billTypes = this.getModel().getEntryEntity("billtypeentry");
            billTypes.forEach(billtype -> {
                if (billtype.getBoolean("setrelate")) {
                    // The ticked rows' bill type ids become the new relation set for each saved
                    // item.
                    billTypePks.add(billtype.getDynamicObject("billtype").getPkValue());
                }
            });
            // 去除之前的关联
            ExpenseItemUtils.deleteRelation4ExpenseItem(successPkIds.toArray());
            // 新增关系后刷新视图
            ExpenseItemUtils.saveRelation(successPkIds.toArray(), billTypePks.toArray());
            this.getView().updateView();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 打开单据类型列表
     */
    private void openEditBillType() {
        // Opens the er_billtype list in non-lookup mode as a new main tab under the _submaintab_
        // target. Closing it triggers the er_billtype branch of closedCallBack.
        FormShowParameter formShowParameter = new ListShowParameter();
        ((ListShowParameter) formShowParameter).setBillFormId("er_billtype");
        ((ListShowParameter) formShowParameter).setFormId("bos_list");
        ((ListShowParameter) formShowParameter).setLookUp(false);
        ((ListShowParameter) formShowParameter).setListFilterParameter(null);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 在子主标签页中打开
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCaption(
                ResManager.loadKDString("费用单据类型", "ExpenseItemEdit_3", "bd-assistant-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_billtype"));
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }
}
