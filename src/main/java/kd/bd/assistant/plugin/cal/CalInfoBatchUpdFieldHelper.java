/*
 * Lets a user change one field on many selected list records at once through a modal dialog, and
 * records the outcome. showBatchUpdForm checks the selection against the current business org and
 * a permission lookup, then opens the dialog with the entity key, the selected ids and an
 * id-to-number map as custom parameters. The dialog-side methods read those parameters back and
 * use the field chosen in the dialog to decide which value control to show, fill and filter.
 * batchUpdate drops records that are locked for modification or whose material is reported by the
 * balance check, then sets the field plus modifier and modify time and runs the save operation. It
 * then reports counts and errors to the parent view and writes an application log holding each
 * record's prior value.
 */
package kd.bd.assistant.plugin.cal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.cal.CalBalanceValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.JSONUtils;

/**
 * 物料核算信息批量修改
 */
public class CalInfoBatchUpdFieldHelper {
    /**
     * Shared logger for trace messages and for failures that are caught and reported rather than
     * rethrown.
     */
    private static final Log log = LogFactory.getLog(CalInfoBatchUpdFieldHelper.class);

    // 控件key
    public static final String KEY_UPDATE_VALUE_F7 = "updatevaluef7";
    /**
     * Keys of the dialog's value controls; setUpdValVisibility shows exactly one of them per field
     * type, and batchUpdate reads the new value from that same key.
     */
    private static final String KEY_UPDATE_VALUE_COMBO = "updatevaluecombo";
    private static final String KEY_UPDATE_VALUE_MULCOMBO = "updatevaluemulcombo";
    private static final String KEY_UPDATE_VALUE_CHECKBOX = "updatevaluecheckbox";
    private static final String KEY_UPDATE_VALUE_QTY = "updatevalueqty";
    private static final String KEY_UPDATE_VALUE_TEXT = "updatevaluetext";
    // 基础资料类型标识
    private static final String KEY_ITEM_CLASS_TYPE_FIELD = "itemclasstypefield";
    // 计量单位字段标识
    private static final String MEASUREUNIT = "measureunit";

    // 公共参数
    private static final String KEY_MODIFY_TIME = "modifytime";
    /**
     * Set by doUpdate on each saved record to the current user id, alongside the modify time.
     */
    private static final String KEY_MODIFIER = "modifier";
    /**
     * Custom-parameter names shared by prepareFormParams, which writes them, and the dialog
     * methods, which read them back with unchecked casts to String, List<Long> and Map<Long,
     * String>.
     */
    private static final String KEY_ENTITYNUMBER_PARAM = "entityNumber";
    private static final String KEY_DATAIDS_PARAM = "dataIds";
    private static final String KEY_ID_NUMBER_MAP = "idNumberMap";

    public static final String KEY_OK_BTN = "btnok";

    // 基础资料公共参数
    private static final String KEY_ORG_FUNC_ID = "orgFuncId";

    // 预制框标识
    private static final String KEY_BOS_OPERATIONRESULT = "bos_operationresult";

    /**
     * Separator between accumulated messages; selectedRecordChecking strips it when only a single
     * message is shown as a tip.
     */
    private static final String LINE_BREAK = "\r\n";
    /**
     * 禁止物料元数据更新字段
     */
    private static final Set<String> MATERIAL_FORBIDDEN_UPD_FIELDS = Stream.of("number", "name", "status", "creator",
        "modifier", "enable", "createtime", "modifytime", "org", "createorg", "masterid", "material", "useorg",
        "ctrlstrategy", "sourcedata", "bitindex", "srcindex", "disabler", "disabledate", "auditor", "audittime")
        .collect(Collectors.toCollection(HashSet::new));
    //物料appNumber
    public static final String BASEDATA_APP_ID = "0efa1992000000ac";

    /**
     * 显示批量修改form，列表勾选
     */
    public static void showBatchUpdForm(IFormView view, IPageCache pageCache, String entityNumber,
        ListSelectedRowCollection selectedRows) {
        // 选中记录校验
        if (!selectedRecordChecking(view, pageCache, entityNumber, selectedRows)) {
            // An empty selection returns silently; any other rejection has already shown its own
            // message.
            return;
        }
        // 准备参数
        Map<String, Object> params = prepareFormParams(entityNumber, selectedRows);
        // Opens the dialog modally with no close callback, so results reach the user only through
        // batchUpdate notifying the parent view.
        view.showForm(getDynamicForm("bd_calbatchupdfield", params, null, ShowType.Modal,
            ResManager.loadKDString("批量修改", "CalInfoBatchUpdFieldHelper_0", "bd-assistant-formplugin")));
    }

    /**
     * 选中记录校验
     * @return true 通过校验，false 不通过
     */
    private static boolean selectedRecordChecking(IFormView view, IPageCache pageCache, String entityNumber,
        ListSelectedRowCollection selectedRows) {
        // Must hold the business org id as a decimal string; Long.parseLong below throws
        // NumberFormatException if it is missing or not numeric, which can only happen once the
        // selection is non-empty.
        String bizOrg = pageCache.get("createOrg");
        String appNumber = view.getFormShowParameter().getAppId();
        StringBuilder invalidTipsBuilder = new StringBuilder();
        int invalidTipsCount = 0;
        // One permission lookup covers all rows, because any row that reaches the permission
        // branch has the same org as bizOrg.
        boolean checkPermission = true;
        if (selectedRows.isEmpty()) {
            return false;
        }
        // 权限校验
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", Long.parseLong(bizOrg),
            appNumber, entityNumber, "4715a0df000000ac") == 0) {
            // A zero result from the permission service is treated as having no modify right.
            checkPermission = false;
        }
        // Each row adds at most one message: a row from another creating org is reported for that
        // and skipped, so it is not reported again for permission. Example: three rows, one from
        // another org, with no permission gives three messages.
        for (ListSelectedRow selectedRow : selectedRows) {
            // 组织校验
            if (selectedRow.getMainOrgId() != Long.parseLong(bizOrg)) {
                invalidTipsBuilder
                    .append(String.format(ResManager.loadKDString("%s：该基础数据的创建组织与当前业务组织不一致，不允许批量修改。",
                        "CalInfoBatchUpdFieldHelper_1", "bd-assistant-formplugin"),
                        selectedRow.getNumber()))
                    .append(LINE_BREAK);
                invalidTipsCount++;
                continue;
            }
            if (!checkPermission) {
                invalidTipsBuilder
                    .append(String.format(ResManager.loadKDString("%s：该用户在当前业务组织下没有修改权限。",
                        "CalInfoBatchUpdFieldHelper_2", "bd-assistant-formplugin"),
                        selectedRow.getNumber()))
                    .append(LINE_BREAK);
                invalidTipsCount++;
            }
        }
        // 校验
        if (invalidTipsCount == 1) {
            view.showTipNotification(invalidTipsBuilder.toString().replace(LINE_BREAK, ""));
            return false;
        } else if (invalidTipsCount > 1) {
            Map<String, Object> params = new HashMap<>(2);
            // The builder itself, not its text, is placed in the parameters.
            params.put("errorMsg", invalidTipsBuilder);
            view.showForm(getOperResultForm(KEY_BOS_OPERATIONRESULT, params, null, ShowType.Modal));
            return false;
        }
        // Reached only when no row produced a message.
        return true;
    }

    /**
     * 获取操作结果form，用于展示错误信息，必须传递errorMsg参数
     * @param formId 表单标识
     * @param params 参数
     * @param closeCallBack 关闭回调
     * @param showType 弹出类型
     * @return 动态表单
     */
    public static FormShowParameter getOperResultForm(String formId, Map<String, Object> params,
        CloseCallBack closeCallBack, ShowType showType) {
        // Unlike getDynamicForm, the caption is hidden; batchUpdResultTips passes its summary
        // through a "title" parameter instead.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);
        fsp.setShowTitle(false);
        // Null params or a null callback leave the show parameter's defaults in place.
        if (params != null) {
            fsp.setCustomParams(params);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        return fsp;
    }

    /**
     * 打开动态表单
     * @param formId 表单名
     * @param params 参数
     * @param closeCallBack 回调
     * @param showType 弹出方式
     * @param caption 表单标题
     * @return 动态表单
     */
    public static FormShowParameter getDynamicForm(String formId, Map<String, Object> params,
        CloseCallBack closeCallBack, ShowType showType, String caption) {
        // Same construction as getOperResultForm, except that the title bar stays visible and
        // shows the given caption.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);
        fsp.setCaption(caption);
        if (params != null) {
            fsp.setCustomParams(params);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        return fsp;
    }

    /**
     * 准备form参数，entityNumber,dataId
     * @param entityNumber 父表单entityNumber
     * @param selectedRows 选中行
     * @return 参数
     */
    private static Map<String, Object> prepareFormParams(String entityNumber,
        ListSelectedRowCollection selectedRows) {
        List<Long> dataIds = new ArrayList<>(selectedRows.size());
        Map<Long, String> idNumberMap = new HashMap<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Primary keys are cast to Long, so the listed entity must use numeric ids; any other
            // key type throws ClassCastException.
            Long id = (Long)row.getPrimaryKeyValue();
            dataIds.add(id);
            // A duplicate id keeps one map entry but two list entries; batchUpdate counts the
            // total from the map.
            idNumberMap.put(id, row.getNumber());
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put(KEY_ENTITYNUMBER_PARAM, entityNumber);
        params.put(KEY_DATAIDS_PARAM, dataIds);
        params.put(KEY_ID_NUMBER_MAP, idNumberMap);
        return params;
    }

    /**
     * 设置更新字段控件
     * @param view
     */
    public static void setUpdValVisibility(IFormView view) {
        // Null when no field is chosen or the key is not found on the entity; returning early
        // leaves the controls as they were.
        IDataEntityProperty property = getSuperFormFieldProp(view);
        if (property == null) {
            return;
        }
        // 先隐藏所有更新值控件
        hideAllUpdValControl(view);
        // 根据字段类型显示对应的更新值控件
        if (property instanceof MulComboProp) {
            // Multi-select is tested before single-select, so a property matching both checks gets
            // the multi-select control.
            view.setVisible(Boolean.TRUE, new String[] {KEY_UPDATE_VALUE_MULCOMBO});
        } else if (property instanceof ComboProp) {
            view.setVisible(Boolean.TRUE, new String[] {KEY_UPDATE_VALUE_COMBO});
        } else if (property instanceof BasedataProp) {
            view.setVisible(Boolean.TRUE, new String[] {KEY_UPDATE_VALUE_F7});
        } else if (property instanceof BooleanProp) {
            view.setVisible(Boolean.TRUE, new String[] {KEY_UPDATE_VALUE_CHECKBOX});
        } else if (property instanceof QtyProp) {
            view.setVisible(Boolean.TRUE, new String[] {KEY_UPDATE_VALUE_QTY});
        } else if (property instanceof TextProp) {
            // For any other type every value control stays hidden and the tip below is shown.
            view.setVisible(Boolean.TRUE, new String[] {KEY_UPDATE_VALUE_TEXT});
        } else {
            // 如果不是以上类型，给出提示
            view.showTipNotification(ResManager.loadKDString("不支持的字段类型。", "CalInfoBatchUpdFieldHelper_3","bd-assistant-formplugin"));
        }
    }

    /**
     * 隐藏更新值控件
     */
    private static void hideAllUpdValControl(IFormView view) {
        // Run before one control is shown, so switching the chosen field never leaves two value
        // controls visible.
        view.setVisible(Boolean.FALSE, new String[] {KEY_UPDATE_VALUE_F7});
        view.setVisible(Boolean.FALSE, new String[] {KEY_UPDATE_VALUE_COMBO});
        view.setVisible(Boolean.FALSE, new String[] {KEY_UPDATE_VALUE_MULCOMBO});
        view.setVisible(Boolean.FALSE, new String[] {KEY_UPDATE_VALUE_CHECKBOX});
        view.setVisible(Boolean.FALSE, new String[] {KEY_UPDATE_VALUE_QTY});
        view.setVisible(Boolean.FALSE, new String[] {KEY_UPDATE_VALUE_TEXT});
    }

    /**
     * 设置下拉控件选项
     * @param view
     * @param dataModal
     */
    public static void setUpdValOptions(IFormView view, IDataModel dataModal) {
        // Uses the same type order as setUpdValVisibility; boolean and text fields need no setup
        // here.
        IDataEntityProperty superFormFieldProp = getSuperFormFieldProp(view);
        if (superFormFieldProp instanceof MulComboProp) {
            // Clears the old value before the item list is replaced, so a value picked for a
            // previously chosen field does not linger when it may not exist among the new items.
            dataModal.setValue(KEY_UPDATE_VALUE_MULCOMBO, "");
            MulComboProp comboProp = (MulComboProp)superFormFieldProp;
            List<ValueMapItem> srcComboItems = comboProp.getComboItems();
            List<ComboItem> targComboItems = new ArrayList<>(srcComboItems.size());
            ComboEdit targCombo = (ComboEdit)view.getControl(KEY_UPDATE_VALUE_MULCOMBO);
            ComboItem item = null;
            for (ValueMapItem srcComboItem : srcComboItems) {
                item = new ComboItem();
                // Source items are copied one to one, in source order, with the item name used as
                // the caption.
                item.setValue(srcComboItem.getValue());
                item.setCaption(srcComboItem.getName());
                targComboItems.add(item);
            }
            targCombo.setComboItems(targComboItems);
        } else if (superFormFieldProp instanceof ComboProp) {
            dataModal.setValue(KEY_UPDATE_VALUE_COMBO, "");
            ComboProp comboProp = (ComboProp)superFormFieldProp;
            List<ValueMapItem> srcComboItems = comboProp.getComboItems();
            List<ComboItem> targComboItems = new ArrayList<>(srcComboItems.size());
            ComboEdit targCombo = (ComboEdit)view.getControl(KEY_UPDATE_VALUE_COMBO);
            ComboItem item = null;
            for (ValueMapItem srcComboItem : srcComboItems) {
                item = new ComboItem();
                item.setValue(srcComboItem.getValue());
                item.setCaption(srcComboItem.getName());
                targComboItems.add(item);
            }
            targCombo.setComboItems(targComboItems);
        } else if (superFormFieldProp instanceof BasedataProp) {
            // Clears any previous pick, then stores the referenced base entity id in the type
            // field so the F7 control lists records of that entity.
            dataModal.setValue(KEY_UPDATE_VALUE_F7, "");
            // 设置基础资料类型编码
            BasedataProp bdProp = (BasedataProp)superFormFieldProp;
            String baseDataId = bdProp.getBaseEntityId();
            dataModal.setValue(KEY_ITEM_CLASS_TYPE_FIELD, baseDataId);
        } else if (superFormFieldProp instanceof QtyProp) {
            // 设置数量字段的计量单位
            Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
            String entityNumber = (String)formShowParams.get(KEY_ENTITYNUMBER_PARAM);
            List<Long> dataIds = (List<Long>)formShowParams.get(KEY_DATAIDS_PARAM);
            QtyProp qtyProp = (QtyProp)superFormFieldProp;
            // Key of the unit field linked to this quantity field on the edited entity.
            String measureUnitKey = qtyProp.getRelatedUnit();
            // 取精度最小的计量单位
            Long minPrecisionUnitId = queryMinPrecisionUnitId(entityNumber, dataIds, measureUnitKey);
            // Receives 0 when no selected record has a unit.
            dataModal.setValue(MEASUREUNIT, minPrecisionUnitId);
        }
    }

    /**
     * 查询所选数据中精度最小的计量单位id，没有时返回0
     * @param entityNumber 实体编码
     * @param dataIds 数据id
     * @param measureUnitKey 计量单位字段
     * @return 计量单位id
     */
    private static Long queryMinPrecisionUnitId(String entityNumber, List<Long> dataIds, String measureUnitKey) {
        // The trace span is closed by try-with-resources on every exit.
        try (TraceSpan span = Tracer.create("bd BatchUpdFieldHelper", "queryMinPrecisionUnitId")) {
            Long result = 0L;
            // Loads the selected records from the cache, keyed by primary key.
            Map<Object, DynamicObject> dataInfoMap = BusinessDataServiceHelper.loadFromCache(dataIds.toArray(), entityNumber);
            // 筛选计量单位不为空的数据
            List<DynamicObject> unitNotNullList = dataInfoMap.values().stream()
                .filter(p -> p.getDynamicObject(measureUnitKey) != null).collect(Collectors.toList());

            // 取精度最小的计量单位
            Optional<DynamicObject> minPrecisionUnit = unitNotNullList.stream()
                .map(s -> s.getDynamicObject(measureUnitKey))
                .min(Comparator.comparingInt(p -> p.getInt("precision")));
            // Example: units with precision 2, 0 and 4 give the precision-0 unit; records without
            // a unit were filtered out, and if none remain the Optional is empty and 0 is
            // returned.
            if (minPrecisionUnit.isPresent()) {
                result = minPrecisionUnit.get().getLong("id");
            } else {
                log.info("bd BatchUpdFieldHelper.queryMinPrecisionUnitId: minPrecisionUnit is empty");
            }
            return result;
        }
    }

    /**
     * 设置更新值F7控件的显示属性
     * @param view
     * @param dataModal
     */
    public static void setUpdValProp(IFormView view, IDataModel dataModal) {
        // Only reference fields need this; every other type leaves the control untouched.
        IDataEntityProperty superFormFieldProp = getSuperFormFieldProp(view);
        if (superFormFieldProp instanceof BasedataProp) {
            // 设置引用字段对应基础资料的显示属性
            BasedataProp basedataProp = (BasedataProp)superFormFieldProp;
            Map<String, Object> prop = new HashMap<>(2);
            Map<String, Object> editor = new HashMap<>(2);
            // The nested map {"item": {"dsp": displayProp}} makes the F7 control show the same
            // display property as the source field.
            editor.put("dsp", basedataProp.getDisplayProp());
            prop.put("item", editor);
            view.updateControlMetadata(KEY_UPDATE_VALUE_F7, prop);
        }
    }

    /**
     * 获取父form选中的字段属性
     * @param view
     * @return
     */
    private static IDataEntityProperty getSuperFormFieldProp(IFormView view) {
        // The entity key comes from the custom parameters; the field key comes from the dialog
        // model, through the control named by getUpdFieldNumber.
        Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
        String entityNumber = (String)formShowParams.get(KEY_ENTITYNUMBER_PARAM);
        String updField = (String)view.getModel().getValue(getUpdFieldNumber(entityNumber));
        MainEntityType superEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Null when the key is not found; setUpdValVisibility and updValF7Filter test for null,
        // while the other callers rely on instanceof checks, which are false for null.
        return superEntityType.findProperty(updField);
    }

    /**
     * 根据父界面Number获取批量修改弹出列表的的更新字段控件编码
     * @param entityNumber
     * @return
     */
    private static String getUpdFieldNumber(String entityNumber) {
        // Only the one listed entity key maps to a control; any other key, including null after
        // trimming to empty, yields "".
        String result = "";
        switch (StringUtils.trimToEmpty(entityNumber)) {
            case "bd_materialcalinfo":
                result = "combofield";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 根据选中字段以及更新值批量更新数据
     */
    public static void batchUpdate(IFormView view, IDataModel dataModal) {
        // Order matters below: pick the value, check the field, skip locked records, load, drop
        // records reported by the balance check, capture prior values, save, report, then log.
        Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
        String entityNumber = (String)formShowParams.get(KEY_ENTITYNUMBER_PARAM);
        List<Long> dataIds = (List<Long>)formShowParams.get(KEY_DATAIDS_PARAM);
        Map<Long, String> idNumberMap = (Map<Long, String>)formShowParams.get(KEY_ID_NUMBER_MAP);
        String updField = (String)dataModal.getValue(getUpdFieldNumber(entityNumber));
        // Stays "" when the property matches none of the branches below.
        Object updVal = "";
        IDataEntityProperty property = getSuperFormFieldProp(view);
        if (property instanceof MulComboProp) {
            updVal = dataModal.getValue(KEY_UPDATE_VALUE_MULCOMBO);
        } else if (property instanceof ComboProp) {
            updVal = dataModal.getValue(KEY_UPDATE_VALUE_COMBO);
        } else if (property instanceof BasedataProp) {
            Object updValF7 = dataModal.getValue(KEY_UPDATE_VALUE_F7);
            // The selected record's primary key, or 0 when nothing was selected.
            updVal = (updValF7 instanceof DynamicObject) ? ((DynamicObject)updValF7).getPkValue() : 0;
        } else if (property instanceof BooleanProp) {
            updVal = dataModal.getValue(KEY_UPDATE_VALUE_CHECKBOX);
        } else if (property instanceof QtyProp) {
            updVal = dataModal.getValue(KEY_UPDATE_VALUE_QTY);
        } else if (property instanceof TextProp) {
            updVal = dataModal.getValue(KEY_UPDATE_VALUE_TEXT);
        }
        // 更新字段校验
        if (!updFieldChecking(view, entityNumber, updField)) {
            // The checks run before any lock test, load or save, so a rejected field changes no
            // data and writes no log.
            return;
        }

        // 网络互斥校验
        StringBuilder errMsgBuilder = new StringBuilder();
        try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "networkMutexChecking")) {
            // Removes locked ids from dataIds, the same list object read from the parameters
            // above, so the load below never includes them; their messages are kept for the final
            // report.
            StringBuilder checkingResult = networkMutexChecking(view, entityNumber, dataIds);
            errMsgBuilder.append(checkingResult);
        }

        DynamicObject[] updEntityArr = new DynamicObject[0];
        // Skips the load when every id was removed as locked.
        if (!dataIds.isEmpty()) {
            try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "BusinessDataServiceHelper.load")) {
                // 加载待更新数据
                updEntityArr = BusinessDataServiceHelper.load(dataIds.toArray(),
                    EntityMetadataCache.getDataEntityType(entityNumber));
            }
        }

        // Records reported by validate are removed from the array and their messages appended.
        if (updEntityArr != null && updEntityArr.length > 0) {
            try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "CalBalanceValidator")) {
                updEntityArr = validate(updEntityArr, errMsgBuilder);
            }
        }

        // 保存操作前的数据信息
        List<Map<String, Object>> beforeUpdateBillInfos = getBeforeUpdateBillInfos(updEntityArr, updField);
        OperationResult updResult = new OperationResult();
        // 执行更新
        try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "doUpdate")) {
            // Logs the id count left after the lock check.
            log.info("BatchUpdFieldHelper.batchUpdate,record num: " + dataIds.size());
            // doUpdate writes the new value into these loaded objects in place, which is why
            // getBeforeUpdateBillInfos has to run first; otherwise the log would record the new
            // value as the old one.
            updResult = doUpdate(entityNumber, updEntityArr, updField, updVal);
            if (!updResult.isSuccess()) {
                errMsgBuilder.append(getOperateErrMsg(updResult));
            }
        } catch (Exception e) {
            // Any exception from the save becomes a message, so the result tip and operation log
            // are still produced.
            log.error("BatchUpdFieldHelper.batchUpdate exception", e);
            errMsgBuilder.append(ResManager.loadKDString("修改失败：","CalInfoBatchUpdFieldHelper_4",
                "bd-assistant-formplugin")).append(e.getLocalizedMessage())
                .append(LINE_BREAK);
        }

        // The total comes from the original selection map, which neither the lock check nor
        // validate changes, so skipped records count as failures. Example: 5 selected, 1 locked, 1
        // reported by validate and 3 saved gives total 5, success 3, failed 2.
        int totalRecordsCount = ((Map<Long, String>)formShowParams.get(KEY_ID_NUMBER_MAP)).size();
        List<Object> successPkIdList = updResult.getSuccessPkIds();
        // A set is used so a primary key reported more than once is counted once.
        Set<Object> successPkIdSet = new HashSet<>(successPkIdList.size());
        for (Object successPkId : successPkIdList) {
            successPkIdSet.add(successPkId);
        }
        int successRecordsCount = successPkIdSet.size();

        // 批量修改子界面成功失败及失败详细信息提示
        String batchUpdResult = batchUpdResultTips(view, errMsgBuilder, totalRecordsCount, successRecordsCount);
        // 保存操作日志
        try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "saveOperLog")) {
            // The log is written even when no record was saved, using the summary text that was
            // shown to the user.
            saveOperLog(entityNumber, batchUpdResult, beforeUpdateBillInfos, updField, updVal);
        }
    }

    /**
     * Splits records by ctrlstrategy, asks CalBalanceValidator which materials to reject, removes
     * those records and appends one message per removed record.
     */
    private static DynamicObject[] validate(DynamicObject[] updEntityArr, StringBuilder errMsgBuilder) {
        // 校验
        // 只校验单据状态为已审核
        Set<Long> pubMaterialIds = new HashSet<>(16);
        Map<Long, Set<Long>> privateOrg2MaterialIds = new HashMap<>(16);
        List<DynamicObject> allInfos = new ArrayList<>(16);
        // 进入校验程序的数据
        for (DynamicObject info : updEntityArr) {
            allInfos.add(info);
            String status = info.getString("status");
            // Only status "C" records feed the query sets, but the removal loop below tests every
            // record, so a record of another status is removed only if its key matches one
            // returned for the status "C" records.
            if ("C".equals(status)) {
                String ctrlstrategy = info.getString("ctrlstrategy");
                Long masterid = info.getLong("masterid_id");
                Long createorgid = info.getLong("createorg_id");
                if ("7".equals(ctrlstrategy)) {
                    // Strategy "7" records are grouped by creating org; strategy "5" records go
                    // into one set with no org.
                    Set<Long> materialids =
                        privateOrg2MaterialIds.computeIfAbsent(createorgid, k -> new HashSet<>(4));
                    materialids.add(masterid);
                } else if ("5".equals(ctrlstrategy)) {
                    pubMaterialIds.add(masterid);
                }
            }
        }

        // 是否有期初数据
        Set<Object> materialIdOrgIds = CalBalanceValidator.getNotZeroBalMaterial(pubMaterialIds, privateOrg2MaterialIds);
        String errmsg = ResManager.loadKDString("%1$s：物料有期初数据或者当期已发生业务，不允许修改","MaterialCalInfoUnAuditValidator_0", "bd-assistant-opplugin");
        // Removes through the iterator so the list can shrink while it is walked.
        Iterator<DynamicObject> iterator = allInfos.iterator();
        while (iterator.hasNext()) {
            DynamicObject info = iterator.next();
            String ctrlstrategy = info.getString("ctrlstrategy");
            Long masterid = info.getLong("masterid_id");
            DynamicObject material = info.getDynamicObject("masterid");
            String matNum = material.getString("number");
            Long createorgid = info.getLong("createorg_id");
            // Lookup keys differ by strategy: "7" uses the string org id + "#" + material id, for
            // example "100#200" for org 100 and material 200, while "5" uses the Long material id
            // itself.
            if ("7".equals(ctrlstrategy) && materialIdOrgIds.contains(createorgid + "#" + masterid)) {
                errMsgBuilder.append(String.format(errmsg, matNum)).append(LINE_BREAK);
                iterator.remove();
            } else if ("5".equals(ctrlstrategy) && materialIdOrgIds.contains(masterid)) {
                errMsgBuilder.append(String.format(errmsg, matNum)).append(LINE_BREAK);
                iterator.remove();
            }
        }
        // Survivors keep their input order.
        return allInfos.toArray(new DynamicObject[0]);
    }

    /**
     * 更新字段校验
     */
    private static boolean updFieldChecking(IFormView view, String entityNumber, String updField) {
        // A blank field key means nothing was chosen in the dialog.
        if (StringUtils.isBlank(updField)) {
            view.showTipNotification(ResManager.loadKDString("请选择批改字段","CalInfoBatchUpdFieldHelper_5",
                "bd-assistant-formplugin"));
            return false;
        }
        // 判断更新值类型
        boolean isValidFieldType = false;
        IDataEntityProperty property = getSuperFormFieldProp(view);
        // Accepted types; AssistantProp is listed here although setUpdValVisibility has no branch
        // of its own for it.
        if (property instanceof MulComboProp || property instanceof ComboProp || property instanceof AssistantProp
            || property instanceof BasedataProp || property instanceof BooleanProp || property instanceof QtyProp
            || property instanceof TextProp) {
            isValidFieldType = true;
        }
        if (!isValidFieldType) {
            view.showTipNotification(ResManager.loadKDString("不支持的字段类型。", "CalInfoBatchUpdFieldHelper_3",
                "bd-assistant-formplugin"));
            return false;
        }
        Set<String> forbiddenUpdFields = MATERIAL_FORBIDDEN_UPD_FIELDS;
        // Keys in MATERIAL_FORBIDDEN_UPD_FIELDS, such as "status" or "number", are rejected even
        // when their type is accepted.
        if (forbiddenUpdFields.contains(updField)) {
            view.showTipNotification(ResManager.loadKDString("非出厂预置的标准产品字段，不允许批量修改。", "CalInfoBatchUpdFieldHelper_6",
                "bd-assistant-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取所有操作单据信息，用于保存操作日志
     * @param beforeUpdateDataArr
     * @return 所有操作单据信息
     */
    private static List<Map<String, Object>> getBeforeUpdateBillInfos(DynamicObject[] beforeUpdateDataArr,
        String updField) {
        // Empty input yields an empty list, so the log then reports zero records.
        List<Map<String, Object>> result = new LinkedList<>();
        if (beforeUpdateDataArr == null || beforeUpdateDataArr.length == 0) {
            return result;
        }
        Map<String, Object> billInfoMap = null;
        for (DynamicObject beforeUpdateData : beforeUpdateDataArr) {
            billInfoMap = new HashMap<>(16);
            billInfoMap.put("billId", beforeUpdateData.getPkValue());
            billInfoMap.put("billNo", beforeUpdateData.get("number"));
            // Reference values are replaced by their primary key so the log stores an id instead
            // of a whole object; a null value becomes "".
            Object beforeUpdateVal = beforeUpdateData.get(updField);
            if (beforeUpdateVal instanceof DynamicObject) {
                beforeUpdateVal = beforeUpdateData.getDynamicObject(updField).getPkValue();
            }
            if (beforeUpdateVal == null) {
                beforeUpdateVal = "";
            }
            billInfoMap.put("beforeUpdateVal", beforeUpdateVal);
            result.add(billInfoMap);
        }
        return result;
    }

    /**
     * 生成和保存操作日志
     */
    private static void saveOperLog(String entityNumber, String batchUpdResult,
        List<Map<String, Object>> beforeUpdateBillInfos, String updField, Object updVal) {
        // Content tag serialized to JSON below; it carries the entity, result text, field, new
        // value and every prior value.
        Map<String, Object> modifyContentTag = new HashMap<>(16);
        modifyContentTag.put("entity", entityNumber);
        // 操作结果统计
        modifyContentTag.put("operateResult", batchUpdResult);
        modifyContentTag.put("updateField", updField);
        modifyContentTag.put("updateVal", updVal);
        // 所有更新前单据信息
        modifyContentTag.put("beforeUpdateBillInfoSize", beforeUpdateBillInfos.size());
        modifyContentTag.put("beforeUpdateBillInfos", beforeUpdateBillInfos);

        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(BASEDATA_APP_ID);
        logInfo.setBizObjID(entityNumber);
        logInfo.setOpName(ResManager.loadKDString("批量修改", "CalInfoBatchUpdFieldHelper_0",
            "bd-assistant-formplugin"));
        // The description keeps at most 250 characters: a 300-character result is cut to its first
        // 250, and a shorter one is kept as is.
        String opDesc = batchUpdResult;
        // 日志描述最多保留250个字符
        if (opDesc.length() >= 250) {
            opDesc = opDesc.substring(0, 250);
        }
        logInfo.setOpDescription(opDesc);
        try {
            // If serialization throws, the tag holds the error text instead, and the log entry is
            // still added.
            logInfo.setModifyContentTag(JSONUtils.toString(modifyContentTag));
        } catch (IOException e) {
            logInfo.setModifyContentTag(
                "BatchUpdFieldHelper saveOperLog,call JSONUtils.toString err:" + e.getMessage());
            log.error("BatchUpdFieldHelper saveOperLog,call JSONUtils.toString err:", e);
        }
        // Log service obtained from ServiceFactory; addLog is called once per batch.
        ILogService logSrv = ServiceFactory.getService(ILogService.class);
        logSrv.addLog(logInfo);
    }

    /**
     * 网络互斥校验
     */
    private static StringBuilder networkMutexChecking(IFormView view, String entityNumber,
        List<Long> dataIds) {
        StringBuilder checkingResult = new StringBuilder();
        Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
        Map<Long, String> idNumberMap = (Map<Long, String>)formShowParams.get(KEY_ID_NUMBER_MAP);
        // DataMutex is closed by try-with-resources; an IOException is only logged, and the
        // messages collected so far are still returned.
        try (DataMutex dataMutex = DataMutex.create()) {
            Iterator<Long> iterator = dataIds.iterator();
            while (iterator.hasNext()) {
                Long dataId = iterator.next();
                // Looks up a lock on the record id in the entity's "modify" mutex group; a
                // non-null result means the record is locked, so it is reported by its number.
                Map<String, String> info = dataMutex.getLockInfo(String.valueOf(dataId),
                    MutexHelper.getMutexGroupId(entityNumber, "modify"), entityNumber);
                if (info != null) {
                    checkingResult
                        .append(
                            String.format(ResManager.loadKDString("%s：该基础数据正在编辑中，请稍后再试或联系系统管理员。",
                                "CalInfoBatchUpdFieldHelper_7", "bd-assistant-formplugin"),
                                idNumberMap.get(dataId)))
                        .append(LINE_BREAK);
                    // Removing through the iterator changes the caller's list, which is how
                    // batchUpdate leaves locked records out of the load.
                    iterator.remove();
                }
            }
        } catch (IOException e) {
            log.error("BatchUpdFieldHelper-networkMutexChecking exception", e);
        }
        return checkingResult;
    }

    /**
     * 执行批量修改
     * @param entityNumber 实体编码
     * @param updEntityArr 修改的实体
     * @param updField 更新字段编码
     * @param updVal 更新值
     * @return 操作结果
     */
    private static OperationResult doUpdate(String entityNumber, DynamicObject[] updEntityArr,
        String updField, Object updVal) {
        // 构建更新数据
        Long curUserId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by every record in the batch.
        Date modifytime = new Date();
        OperationResult updResult = new OperationResult();
        // With nothing to save, a fresh result is returned and no operation runs.
        if (updEntityArr == null || updEntityArr.length == 0) {
            return updResult;
        }
        for (DynamicObject updateEntity : updEntityArr) {
            // 保存更新字段值
            updateEntity.set(updField, updVal);
            // 保存修改人和修改时间
            updateEntity.set(KEY_MODIFIER, curUserId);
            updateEntity.set(KEY_MODIFY_TIME, modifytime);
        }

        // 执行保存操作
        updResult = OperationServiceHelper.executeOperate("save", entityNumber, updEntityArr,
            OperateOption.create());
        // Only the overall success flag is logged here; the detailed messages are logged just
        // below on failure.
        log.info("BatchUpdFieldHelper doUpdate: " + updEntityArr.length + " record, result: " + updResult.isSuccess());
        if (!updResult.isSuccess()) {
            // 记录失败信息
            log.error("BatchUpdFieldHelper doUpdate failed: " + getOperateErrMsg(updResult));
        }
        return updResult;
    }

    /**
     * 批量修改结果提示：界面提示信息以及操作日志信息
     * @param view
     * @param errMsg 错误信息
     * @param totalRecordsCount 总记录条数
     * @param successRecordsCount 成功记录条数
     */
    private static String batchUpdResultTips(IFormView view, StringBuilder errMsg,
        int totalRecordsCount, int successRecordsCount) {
        StringBuilder result = new StringBuilder();
        // With no messages at all, success is reported using the original selection count.
        if (StringUtils.isBlank(errMsg)) {
            // 修改完成提示
            String tip = String.format(ResManager.loadKDString("操作成功，共修改%s张单据。", "CalInfoBatchUpdFieldHelper_8",
                "bd-assistant-formplugin"), totalRecordsCount);
            view.getParentView().showSuccessNotification(tip);
            result.append(tip);
        } else {
            Map<String, Object> params = new HashMap<>(2);
            // Example: 5 selected and 3 saved gives "5 records, 3 succeeded, 2 failed"; the full
            // error text is shown beneath this title in the result form.
            String title = String.format(
                ResManager.loadKDString("共%1$s张单据，修改成功%2$s张，失败%3$s张。", "CalInfoBatchUpdFieldHelper_9",
                    "bd-assistant-formplugin"), totalRecordsCount, successRecordsCount,
                totalRecordsCount - successRecordsCount);
            params.put("title", title);
            params.put("errorMsg", errMsg);
            view.getParentView()
                .showForm(getOperResultForm(KEY_BOS_OPERATIONRESULT, params, null, ShowType.Modal));
            // The returned text joins the title and all error messages and becomes the log
            // description.
            result.append(title).append(errMsg);
        }
        // 刷新父界面
        view.sendFormAction(view.getParentView());
        // 关闭弹出的动态表单
        view.close();
        // On both paths the parent view is refreshed and the dialog closed before this returns, so
        // the message and result form are shown on the parent.
        return result.toString();
    }

    /**
     * 更新值字段为F7时设置过滤条件
     * @param f7Event
     * @param view
     */
    public static void updValF7Filter(BeforeF7SelectEvent f7Event, IFormView view) {
        // 根据创建组织筛选
        IFormView parentView = view.getParentView();
        // Without a parent view or a cached org, bizOrg stays 0.
        IPageCache pageCache = parentView == null ? null : parentView.getService(IPageCache.class);
        Long bizOrg = 0L;
        String bizOrgStr = "";
        if (pageCache != null) {
            bizOrgStr = pageCache.get("createOrg");
        }
        if (StringUtils.isNotBlank(bizOrgStr)) {
            bizOrg = Long.valueOf(bizOrgStr);
        }
        // The enabled filter is added to every F7 list, even when the chosen field cannot be
        // resolved below.
        QFilter filter = new QFilter("enable", "=", "1");
        ListShowParameter param = (ListShowParameter) f7Event.getFormShowParameter();
        param.getListFilterParameter().getQFilters().add(filter);

        IDataEntityProperty dataEntityProperty = getSuperFormFieldProp(view);
        if (dataEntityProperty == null) {
            return;
        }
        // Passes the field's org function to the list through KEY_ORG_FUNC_ID.
        if (dataEntityProperty instanceof OrgProp) {
            OrgProp orgProp = (OrgProp)dataEntityProperty;
            // 业务组织的功能
            String orgFunc = orgProp.getOrgFunc();
            // 需要把组织的功能传递到基础资料列表
            param.setCustomParam(KEY_ORG_FUNC_ID, orgFunc);
        }
        // 辅助属性值需要根据组织来过滤
        if (dataEntityProperty instanceof AssistantProp) {
            // 辅助属性代码设置
            AssistantProp assistantProp = (AssistantProp)dataEntityProperty;
            // The type id must parse as a long, otherwise NumberFormatException is thrown.
            Long groupId = Long.parseLong(assistantProp.getAsstTypeId());
            QFilter groupFilter = new QFilter("group", "=", groupId);
            // The org filter comes from the helper for this group and bizOrg, which is 0 when no
            // org was cached.
            QFilter orgFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, bizOrg);
            param.getListFilterParameter().getQFilters().add(groupFilter);
            param.getListFilterParameter().getQFilters().add(orgFilter);
        }
    }

    /**
     * 获取操作失败信息
     * @param updResult 操作结果
     * @return
     */
    private static String getOperateErrMsg(OperationResult updResult) {
        StringBuilder errMsgBuilder = new StringBuilder();
        List<IOperateInfo> allErrorOrValidateInfo = updResult.getAllErrorOrValidateInfo();
        // Falls back to the result's overall message when there are no detailed entries; otherwise
        // each entry becomes one line.
        if (allErrorOrValidateInfo.isEmpty()) {
            // 如果没有明确的校验错误信息，则使用操作结果的消息
            errMsgBuilder.append(updResult.getMessage()).append(LINE_BREAK);
        } else {
            // 遍历所有错误和校验信息，构造错误消息
            for (IOperateInfo operInfo : allErrorOrValidateInfo) {
                errMsgBuilder.append(operInfo.getMessage()).append(LINE_BREAK);
            }
        }
        return errMsgBuilder.toString();
    }
}
