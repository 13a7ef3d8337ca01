/*
 * Runs a form for editing a tolerance scheme. The form has a header with controller and contraster
 * base data, a rules entry (entry) and a ranges sub-entry (subentry) with up to ten dimension
 * slots. Each rule row stores a JSON map in e_dimensionmap. The map links each slot column to a
 * dimension entity key, and each slot's _pk column to that key plus "_pk". Several handlers parse
 * this map to set slot captions, show only the slots in use and find the entity behind a slot.
 * Clicking a slot opens a list of its entity, and closedCallBack writes names and master ids back;
 * setSubEntryDimName rebuilds the names from the stored ids on binding and on a rule row click.
 * Other handlers keep the limit and upper tolerance columns in step with their control type,
 * confirm before a header change wipes the rules, and check new rows and saves.
 */
package kd.bd.assistant.formplugin.arap.tolerance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Listens for row clicks on its own rules grid (registered in registerListener), so that
 * entryRowClick can redraw the sub-entry slots for the clicked rule.
 */
public class ToleranceSchemeEdit extends AbstractBasePlugIn implements RowClickEventListener {
    /**
     * The ten sub-entry slot columns that show dimension names; click listeners, captions and
     * visibility all work on these keys.
     */
    private final String[] toleranceColumns = new String[]{"s_dimension1", "s_dimension2", "s_dimension3", "s_dimension4", "s_dimension5",
            "s_dimension6", "s_dimension7", "s_dimension8", "s_dimension9", "s_dimension10"};
    /**
     * The ten name columns plus their _pk twins, which hold comma-separated master ids; the
     * handlers that reset slots clear both lists together.
     */
    private final String[] toleranceAllColumns = new String[]{"s_dimension1", "s_dimension2", "s_dimension3", "s_dimension4", "s_dimension5",
            "s_dimension6", "s_dimension7", "s_dimension8", "s_dimension9", "s_dimension10", "s_dimension1_pk",
            "s_dimension2_pk", "s_dimension3_pk", "s_dimension4_pk", "s_dimension5_pk", "s_dimension6_pk", "s_dimension7_pk",
            "s_dimension8_pk", "s_dimension9_pk", "s_dimension10_pk"};

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 「核销单据类型」过滤：过滤同一条目下已选择的核销单据类型
        this.filterToleranceType();
        // Row clicks on the rules grid go to entryRowClick, which redraws the slot columns for the
        // clicked rule.
        EntryGrid entryGridControl = this.getView().getControl("entry");
        entryGridControl.addRowClickListener(this);
        // Clicks on these ten name columns open the dimension picker in click(); the keys match
        // toleranceColumns.
        this.addClickListeners(new String[]{"s_dimension1", "s_dimension2", "s_dimension3", "s_dimension4", "s_dimension5",
                "s_dimension6", "s_dimension7", "s_dimension8", "s_dimension9", "s_dimension10"});
    }

    @Override
    public void afterBindData(EventObject e) {
        // Focuses the first rule row so that the sub-entry captions, visibility and names follow
        // it right after the data is bound.
        this.getModel().setEntryCurrentRowIndex("entry", 0);
        this.setSubEntryDimName(this.getModel().getEntryCurrentRowIndex("entry"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //不控制默认隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{"s_limittolerancetext"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"s_uptolerancetext"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change record is read; its row index is the row, within the entity that
        // holds the field, of the value that changed.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int iRow = changeData[0].getRowIndex();
        // A header change asks whether to drop all rules; the model already holds the new value,
        // so oldValue is what a cancel restores.
        if ("controller".equals(key)) {
            this.showContrForm(key, oldValue);
        } else if ("contraster".equals(key)) {//输入值变更则弹出提示框
            this.showContrForm(key, oldValue);
        } else if ("e_tolerancedim".equals(key)) {
            String tDFieldValue = (String) newValue;
            Map<String, String> allToleranceDimMap = new HashMap(8);
            String selectedTDs = (String) this.getModel().getValue("e_dimensionmap", iRow);
            // The rule's previous slot map is read before it is overwritten; getToleranceDimValue
            // keys each sub-entry value by dimension, so values can follow a dimension into a new
            // slot below.
            Map<String, Map<Integer, String>> tDValueMap = this.getToleranceDimValue(selectedTDs);
            String[] selectedTDArr = new String[0];
            // 清空，则清空子单据体的容差动态列值，并隐藏所有核销维度列
            if (tDFieldValue != null && !"".equals(tDFieldValue)) {
                // The multi-select value starts with a separator, so substring(1) drops it before
                // splitting; for ",bd_customer,bos_org," this gives [bd_customer, bos_org],
                // because split drops trailing empty parts.
                selectedTDArr = tDFieldValue.substring(1).split(",");
                ComboEdit fields = this.getControl("e_tolerancedim");
                // Maps each combo value to its display name, which is used in the slot captions.
                List<ValueMapItem> comboItems = ((MulComboProp)fields.getProperty()).getComboItems();
                Iterator itemIterator = comboItems.iterator();

                while (itemIterator.hasNext()) {
                    ValueMapItem item = (ValueMapItem) itemIterator.next();
                    allToleranceDimMap.put(item.getValue(), item.getName().toString());
                }
                Map<String, String> newSelectedTDs = new HashMap(8);
                int selectedTDSize = selectedTDArr.length;
                // If splitting leaves no parts, only the map is cleared; sub-entry values,
                // captions and visibility stay as they were.
                if (selectedTDSize == 0) {
                    this.getModel().setValue("e_dimensionmap", null, iRow);
                } else {
                    // Slots are filled in selection order from 1. Example: [bd_customer, bos_org]
                    // yields s_dimension1→bd_customer, s_dimension1_pk→bd_customer_pk,
                    // s_dimension2→bos_org and s_dimension2_pk→bos_org_pk.
                    for(int i = 1; i <= selectedTDSize; ++i) {
                        String tDNameValue = selectedTDArr[i - 1];
                        String tDNameKey = "s_dimension" + i;
                        TextEdit tolerance = this.getControl(tDNameKey);
                        // The slot header shows the dimension's combo display name in the
                        // localised caption pattern.
                        tolerance.setCaption(new LocaleString(ResManager.loadKDString("容差维度-%s", "ToleranceSchemeEdit_0", "bd-assistant-formplugin", new Object[]{allToleranceDimMap.get(tDNameValue)})));
                        newSelectedTDs.put(tDNameKey, tDNameValue);
                        String tDPksKey = "s_dimension" + i + "_pk";
                        String tDPksValue = selectedTDArr[i - 1] + "_pk";
                        newSelectedTDs.put(tDPksKey, tDPksValue);
                    }
                    // The new map is stored on the changed rule row; the refill below still reads
                    // the old layout through tDValueMap, which was taken earlier.
                    this.getModel().setValue("e_dimensionmap", SerializationUtils.toJsonString(newSelectedTDs), iRow);
                    DynamicObjectCollection toleranceEntry = this.getModel().getEntryEntity("subentry");
                    Iterator entryIterator = newSelectedTDs.entrySet().iterator();
                    // 根据变更后的所有核销维度遍历子单据体，用变更前的数据填充变更后的核销维度字段
                    while(entryIterator.hasNext()) {
                        Map.Entry<String, String> slotEntry = (Map.Entry)entryIterator.next();
                        String tDField = slotEntry.getValue();
                        // The lookup is by dimension key, so a dimension that moves from slot 2 to
                        // slot 1 brings its old row values along. Its _pk entry, with value
                        // "x_pk", is matched the same way, so the ids move with the names.
                        // tDValues is keyed by row index and holds an entry for every row.
                        Map<Integer, String> tDValues = tDValueMap.get(tDField);
                        if (tDValues != null && tDValues.size() != 0) {
                            for(int j = 0; j < toleranceEntry.size(); ++j) {
                                toleranceEntry.get(j).set(slotEntry.getKey(), tDValues.get(j));
                            }
                        } else {
                            Iterator rowIterator = toleranceEntry.iterator();

                            while(rowIterator.hasNext()) {
                                DynamicObject entry = (DynamicObject)rowIterator.next();
                                entry.set(slotEntry.getKey(), (Object)null);
                            }
                        }
                    }
                    // Range rows were written directly on the data objects, not through setValue,
                    // so no change events fired and the grid needs this explicit refresh. Slot
                    // columns beyond the new count are not written here; setDismisionVisable below
                    // hides them.
                    getView().updateView("subentry");
                    // 设置核销维度层的所有核销维度字段设置为隐藏或显示
                    this.setDismisionVisable(SerializationUtils.toJsonString(newSelectedTDs));
                }
            } else {
                // Clearing the selection drops the map and blanks all twenty columns on every
                // range row, again directly on the data objects so that no change events fire.
                this.getModel().setValue("e_dimensionmap", null, iRow);
                DynamicObjectCollection subEntry = this.getModel().getEntryEntity("subentry");
                Iterator rowIterator = subEntry.iterator();

                while(rowIterator.hasNext()) {
                    DynamicObject row = (DynamicObject)rowIterator.next();
                    String[] columns = this.toleranceAllColumns;
                    int columnCount = columns.length;

                    for(int index = 0; index < columnCount; ++index) {
                        String field = columns[index];
                        row.set(field, "");
                    }
                }
                // Hides the _pk columns as well as the name columns.
                this.getView().setVisible(Boolean.FALSE, this.toleranceAllColumns);
                this.getView().updateView("subentry");
            }
        } else if (Arrays.asList(this.toleranceColumns).contains(key)) {
            // Clearing a slot's names also clears its ids. The slot's dimension key plus "_pk" is
            // looked up in a reversed copy of the focused rule's map to find the twin column.
            // Example: s_dimension2 → bos_org → bos_org_pk → s_dimension2_pk.
            if (newValue == null || "".equals(newValue)) {
                int focusRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                String dimensionMap = (String)this.getModel().getValue("e_dimensionmap", focusRowIndex);
                Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(dimensionMap, Map.class);
                Map<String, String> dimToColunmMap = new HashMap(8);
                Iterator entryIterator = toleranceDimMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> slotEntry = (Map.Entry)entryIterator.next();
                    dimToColunmMap.put(slotEntry.getValue(), slotEntry.getKey());
                }
                String tolerancePkField = toleranceDimMap.get(key) + "_pk";
                String colunmField = dimToColunmMap.get(tolerancePkField);
                // iRow is the range row that was edited, so only that row's ids are cleared.
                this.getModel().setValue(colunmField, (Object)null, iRow);
            }
        } else if ("e_tolerancetypeid".equals(key)) {
            if (newValue == null) {
                // No tolerance type means no pre-insert; a chosen type copies its own ispreinsert
                // flag onto the rule row.
                this.getModel().setValue("e_ispreinsert", Boolean.FALSE, iRow);
            } else {
                DynamicObject toleranceType = (DynamicObject)newValue;
                boolean isPreinsert = toleranceType.getBoolean("ispreinsert");
                this.getModel().setValue("e_ispreinsert", isPreinsert, iRow);
                DynamicObject controller = (DynamicObject)this.getModel().getValue("controller");
                String controlItem = toleranceType.getString("controlitem");
                // The controller's id serves as an entity number for finding the property named by
                // the type's controlitem. A quantity property forces both control types to
                // percent, and each of those setValue calls runs this handler again for its own
                // key.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(controller.getString("id"));
                IDataEntityProperty prop = entityType.findProperty(controlItem);
                //如果管控项类型为数量，容差控制方式设为百分比
                if (prop instanceof QtyProp) {
                    this.getModel().setValue("e_limittolerancetype","percent",iRow);
                    this.getModel().setValue("e_uptolerancetype","percent",iRow);
                }
                // Changing the type blanks all twenty slot columns of every range row through
                // setValue, so each cleared name also passes through the slot branch above and
                // clears its ids.
                int count = this.getModel().getEntryRowCount("subentry");
                for (int i = 0; i < count; i++) {
                    for (String field : this.toleranceAllColumns) {
                        this.getModel().setValue(field, "", i);
                    }
                }
            }
        }else if("e_limittolerancetype".equals(key)){
            if("notctrl".equals(newValue)){//如果为不控制，则隐藏下限容差，
                // Not controlled: the numeric limit column gives way to a text column, and every
                // range row's limit is set to zero with the localised not-controlled text.
                this.getView().setVisible(Boolean.TRUE, new String[]{"s_limittolerancetext"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"s_limittolerance"});
                int subEntryCount = getModel().getEntryRowCount("subentry");
                for(int i=0;i<subEntryCount;i++){//值归0
                    this.getModel().setValue("s_limittolerance",BigDecimal.ZERO,i);
                    this.getModel().setValue("s_limittolerancetext",ResManager.loadKDString("不控制", "ToleranceSchemeEdit_1", "bd-assistant-formplugin"),i);
                }
            }else{
                if("numerical".equals(newValue)){
                    // A numerical type is refused when the rule's control item is a quantity
                    // property. beginInit/endInit put oldValue back without running this handler
                    // again, and no rule is checked when the row has no tolerance type yet.
                    DynamicObject toleranceType = (DynamicObject)getModel().getValue("e_tolerancetypeid",iRow);
                    if(toleranceType!=null){
                        DynamicObject controller = (DynamicObject)this.getModel().getValue("controller");
                        String controlItem = toleranceType.getString("controlitem");
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(controller.getString("id"));
                        IDataEntityProperty prop = entityType.findProperty(controlItem);
                        //如果管控项类型为数量，容差控制方式不支持数值，恢复原值
                        if (prop instanceof QtyProp) {
                            getView().showErrorNotification(ResManager.loadKDString("管控项为数量类型时，容差控制方式不支持数值。", "ToleranceNewSchemeEdit_3", "fi-ap-formplugin"));
                            this.getModel().beginInit();
                            this.getModel().setValue(key,oldValue, iRow);
                            this.getModel().endInit();
                        }
                    }
                }
                // Runs after a revert too, so the columns follow the value the row holds then.
                boolean notCtrl = "notctrl".equals(this.getModel().getValue(key, iRow));
                this.getView().setVisible(notCtrl, new String[]{"s_limittolerancetext"});
                this.getView().setVisible(!notCtrl, new String[]{"s_limittolerance"});
            }
        }else if("e_uptolerancetype".equals(key)){
            // Follows the same rules as the limit branch above, applied to the upper tolerance
            // columns.
            if("notctrl".equals(newValue)){//如果为不控制，则隐藏上限容差，
                this.getView().setVisible(Boolean.TRUE, new String[]{"s_uptolerancetext"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"s_uptolerance"});
                int subEntryCount = getModel().getEntryRowCount("subentry");
                for(int i=0;i<subEntryCount;i++){//值归0
                    this.getModel().setValue("s_uptolerance",BigDecimal.ZERO,i);
                    this.getModel().setValue("s_uptolerancetext",ResManager.loadKDString("不控制", "ToleranceSchemeEdit_1", "bd-assistant-formplugin"),i);
                }
            }else{
                if("numerical".equals(newValue)){
                    DynamicObject toleranceType = (DynamicObject)getModel().getValue("e_tolerancetypeid",iRow);
                    if(toleranceType!=null){
                        DynamicObject controller = (DynamicObject)this.getModel().getValue("controller");
                        String controlItem = toleranceType.getString("controlitem");
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(controller.getString("id"));
                        IDataEntityProperty prop = entityType.findProperty(controlItem);
                        //如果管控项类型为数量，容差控制方式不支持数值，恢复原值
                        if (prop instanceof QtyProp) {
                            getView().showErrorNotification(ResManager.loadKDString("管控项为数量类型时，容差控制方式不支持数值。", "ToleranceNewSchemeEdit_3", "bd-assistant-formplugin"));
                            this.getModel().beginInit();
                            this.getModel().setValue(key,oldValue, iRow);
                            this.getModel().endInit();
                        }
                    }
                }
                boolean notCtrl = "notctrl".equals(this.getModel().getValue(key, iRow));
                this.getView().setVisible(notCtrl, new String[]{"s_uptolerancetext"});
                this.getView().setVisible(!notCtrl, new String[]{"s_uptolerance"});
            }
        }
    }

    /**
     * Takes a snapshot of the sub-entry under an old slot map: dimension key (or key + "_pk") →
     * row index → that row's string in the slot column. Example: {s_dimension1:bos_org,
     * s_dimension1_pk:bos_org_pk} over two rows gives bos_org→{0:"A",1:"B"} and
     * bos_org_pk→{0:"1",1:"2"}. A null or empty map gives an empty result, and the caller then
     * nulls every new slot.
     */
    private Map<String, Map<Integer, String>> getToleranceDimValue(String selectedTDs) {
        Map<String, Map<Integer, String>> tDValueMap = new HashMap(8);
        if (selectedTDs != null && !"".equals(selectedTDs)) {
            Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(selectedTDs, Map.class);
            DynamicObjectCollection toleranceEntry = this.getModel().getEntryEntity("subentry");

            for(int i = 0; i < toleranceEntry.size(); ++i) {
                Iterator entryIterator = toleranceDimMap.entrySet().iterator();
                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> slotEntry = (Map.Entry)entryIterator.next();
                    String toleranceField = slotEntry.getKey();
                    Map<Integer, String> toleranceValues = tDValueMap.get(slotEntry.getValue());
                    if (toleranceValues == null) {
                        toleranceValues = new HashMap(8);
                        toleranceValues.put(i, toleranceEntry.get(i).getString(toleranceField));
                        tDValueMap.put(slotEntry.getValue(), toleranceValues);
                    } else {
                        toleranceValues.put(i, toleranceEntry.get(i).getString(toleranceField));
                    }
                }
            }
        }

        return tDValueMap;
    }

    /**
     * Shows only the name slots that the given JSON map contains and leaves the _pk columns alone;
     * a null or empty map hides all ten.
     */
    public void setDismisionVisable(String toleranceDim) {
        if (toleranceDim != null && !"".equals(toleranceDim)) {
            Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(toleranceDim, Map.class);
            String[] columns = this.toleranceColumns;
            int columnCount = columns.length;

            for(int index = 0; index < columnCount; ++index) {
                String column = columns[index];
                if (toleranceDimMap.get(column) == null) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{column});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{column});
                }
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, this.toleranceColumns);
        }

    }

    /**
     * A rule row click redraws the sub-entry for the clicked row index.
     */
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        this.setSubEntryDimName(row);
    }

    /**
     * Redraws the sub-entry for one rule row. It first sets the tolerance number and text columns,
     * then the slot names, captions and visibility from that row's dimension map. With no map, it
     * only hides all ten name slots.
     */
    private void setSubEntryDimName(int focusRowIndex) {
        //行变更时，容差容器是否显示文本视图
        setToleranceRangeVisible(focusRowIndex);
        String dimensionMap = (String)this.getModel().getValue("e_dimensionmap", focusRowIndex);
        if (dimensionMap != null && !"".equals(dimensionMap)) {
            ComboEdit fields = this.getControl("e_tolerancedim");
            Map<String, String> allToleranceDimMap = new HashMap(8);
            List<ValueMapItem> comboItems = ((MulComboProp)fields.getProperty()).getComboItems();
            Iterator itemIterator = comboItems.iterator();

            while(itemIterator.hasNext()) {
                ValueMapItem item = (ValueMapItem)itemIterator.next();
                allToleranceDimMap.put(item.getValue(), item.getName().toString());
            }

            Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(dimensionMap, Map.class);
            // One cache for all dimensions, keyed by id alone and filled by the first pass below.
            Map<Long, String> toleranceDimPkToName = new HashMap(16);
            DynamicObjectCollection subEntry = this.getModel().getEntryEntity("subentry");
            Iterator entryIterator = toleranceDimMap.entrySet().iterator();

            // The loop makes two passes over the map. The first pass visits each _pk entry,
            // collects every id in that column across all range rows and queries the dimension
            // entity for id and name. When the entries run out, the second pass rebuilds every
            // row's name column from its ids, sets captions and visibility, and returns.
            while(true) {
                Map.Entry slotEntry;
                // The do-while skips entries whose value does not end in "_pk", so the query runs
                // once per dimension rather than once per column.
                do {
                    if (!entryIterator.hasNext()) {
                        Map<String, String> dimToColunmMap = new HashMap(8);
                        entryIterator = toleranceDimMap.entrySet().iterator();

                        while(entryIterator.hasNext()) {
                            slotEntry = (Map.Entry)entryIterator.next();
                            // Reverse map from dimension key to slot column, used to turn a _pk
                            // column back into its name column.
                            dimToColunmMap.put((String)slotEntry.getValue(), (String)slotEntry.getKey());
                        }

                        Iterator rowIterator = subEntry.iterator();

                        while(rowIterator.hasNext()) {
                            DynamicObject row = (DynamicObject)rowIterator.next();
                            Iterator rowEntryIterator = toleranceDimMap.entrySet().iterator();

                            while(rowEntryIterator.hasNext()) {
                                Map.Entry<String, String> rowSlotEntry = (Map.Entry)rowEntryIterator.next();
                                if (rowSlotEntry.getValue().endsWith("_pk")) {
                                    StringBuilder dimNames = null;
                                    String columnField = rowSlotEntry.getKey();
                                    String dimensionValues = row.getString(columnField);
                                    if (dimensionValues != null && !"".equals(dimensionValues)) {
                                        // Each part is parsed with Long.valueOf, so the column
                                        // must hold comma-separated numbers. Ids with no cached
                                        // name are skipped. Example: ids "101,102" where only 101
                                        // is named North write North; if none are named, null is
                                        // written.
                                        List<String> dimensionPkList = Stream.of(dimensionValues.split(",")).collect(Collectors.toList());
                                        Iterator pkIterator = dimensionPkList.iterator();

                                        while(pkIterator.hasNext()) {
                                            String pk = (String)pkIterator.next();
                                            Long dimPk = Long.valueOf(pk);
                                            String dimName = toleranceDimPkToName.get(dimPk);
                                            if (dimName != null) {
                                                if (dimNames == null) {
                                                    dimNames = new StringBuilder(dimName);
                                                } else {
                                                    dimNames.append(",").append(dimName);
                                                }
                                            }
                                        }

                                        // Dropping the three-character "_pk" suffix gives the
                                        // dimension key, whose reverse entry is the name column.
                                        String colunmField = dimToColunmMap.get(rowSlotEntry.getValue().substring(0, rowSlotEntry.getValue().length() - 3));
                                        row.set(colunmField, dimNames);
                                    }
                                }
                            }
                        }

                        entryIterator = toleranceDimMap.entrySet().iterator();

                        // Every key in the map gets a caption, _pk keys included.
                        while(entryIterator.hasNext()) {
                            slotEntry = (Map.Entry)entryIterator.next();
                            TextEdit tolerance = (TextEdit)this.getView().getControl((String)slotEntry.getKey());
                            tolerance.setCaption(new LocaleString(ResManager.loadKDString("容差维度-%s", "ToleranceSchemeEdit_0", "bd-assistant-formplugin", new Object[]{allToleranceDimMap.get(slotEntry.getValue())})));
                        }
                        String[] columns = this.toleranceColumns;
                        int columnCount = columns.length;

                        // Uses the same visibility rule as setDismisionVisable.
                        for(int index = 0; index < columnCount; ++index) {
                            String column = columns[index];
                            if (toleranceDimMap.get(column) == null) {
                                this.getView().setVisible(Boolean.FALSE, new String[]{column});
                            } else {
                                this.getView().setVisible(Boolean.TRUE, new String[]{column});
                            }
                        }

                        // Names were set on the data objects directly, so the grid is refreshed
                        // before returning.
                        this.getView().updateView("subentry");
                        return;
                    }

                    slotEntry = (Map.Entry)entryIterator.next();
                } while(!((String)slotEntry.getValue()).endsWith("_pk"));

                // Stripping "_pk" gives the entity to query for this column's ids.
                String dimensionKey = ((String)slotEntry.getValue()).substring(0, ((String)slotEntry.getValue()).length() - 3);
                List<Long> dimensionPk = new ArrayList(16);
                String columnField = (String)slotEntry.getKey();
                Iterator subRowIterator = subEntry.iterator();

                while(subRowIterator.hasNext()) {
                    DynamicObject row = (DynamicObject)subRowIterator.next();
                    String dimensionValues = row.getString(columnField);
                    if (dimensionValues != null && !"".equals(dimensionValues)) {
                        List<String> dimensionPkList = Stream.of(dimensionValues.split(",")).collect(Collectors.toList());
                        Iterator pkIterator = dimensionPkList.iterator();

                        while(pkIterator.hasNext()) {
                            String pk = (String)pkIterator.next();
                            dimensionPk.add(Long.valueOf(pk));
                        }
                    }
                }

                // Runs one query per dimension for all ids in that column across the range rows;
                // the results fill the id → name cache that the second pass reads.
                DynamicObjectCollection baseData = QueryServiceHelper.query(dimensionKey, "id,name", new QFilter[]{new QFilter("id", "in", dimensionPk)});
                Iterator dataIterator = baseData.iterator();

                while(dataIterator.hasNext()) {
                    DynamicObject data = (DynamicObject)dataIterator.next();
                    toleranceDimPkToName.put(data.getLong("id"), data.getString("name"));
                }
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, this.toleranceColumns);
        }
    }

    /**
     * Applies one rule row's two control types to the range columns. For not-controlled it also
     * writes the not-controlled text into every range row through setValue, but unlike
     * propertyChanged it does not zero the numbers.
     */
    private void setToleranceRangeVisible(int rowIndex) {
        String limittolerance = (String)this.getModel().getValue("e_limittolerancetype", rowIndex);
        String uptolerance = (String)this.getModel().getValue("e_uptolerancetype", rowIndex);
        if("notctrl".equals(limittolerance)){//如果为不控制，则隐藏下限容差，
            this.getView().setVisible(Boolean.TRUE, new String[]{"s_limittolerancetext"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"s_limittolerance"});
            int count = getModel().getEntryRowCount("subentry");
            for(int i=0;i<count;i++){
                this.getModel().setValue("s_limittolerancetext",ResManager.loadKDString("不控制", "ToleranceSchemeEdit_1", "bd-assistant-formplugin"),i);
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"s_limittolerancetext"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"s_limittolerance"});
        }
        if("notctrl".equals(uptolerance)){//如果为不控制，则隐藏上限容差，
            this.getView().setVisible(Boolean.TRUE, new String[]{"s_uptolerancetext"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"s_uptolerance"});
            int subEntryCount = getModel().getEntryRowCount("subentry");
            for(int i=0;i<subEntryCount;i++){
                this.getModel().setValue("s_uptolerancetext",ResManager.loadKDString("不控制", "ToleranceSchemeEdit_1", "bd-assistant-formplugin"),i);
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"s_uptolerancetext"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"s_uptolerance"});
        }
    }

    //判断管控方或对比方是否变动，如果变动，提示是否清空下面的容差分录
    private void showContrForm(String key,Object oldValue){
        // No prompt is shown on the first pick (old value empty) or when there are no rules to
        // lose.
        if(!ObjectUtils.isEmpty(oldValue)){
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            if(entrys != null && entrys.size() > 0){
                BasedataEdit control = getControl(key);
                // The prompt names the field by its zh_CN display name.
                String controlName = control.getProperty().getDisplayName().get("zh_CN");
                DynamicObject controller = (DynamicObject) oldValue;
                // The field key and the old primary key are kept in the page cache because the
                // answer comes back separately in confirmCallBack.
                this.getPageCache().put("filedkey", key);
                this.getPageCache().put("filedvalue", controller.getPkValue().toString());
                //弹出提示框
                getView().showConfirm(String.format(ResManager.loadKDString("删除、切换%s会清空所有容差规则，是否继续？", "ToleranceSchemeEdit_4", "bd-assistant-formplugin"), controlName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearToleranceEntry"));
            }
        }
    }

    /**
     * A Yes answer deletes every rule row; any other answer to this prompt restores the old header
     * value from the page cache.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "clearToleranceEntry") && isOK) {
            this.getModel().deleteEntryData("entry");
        }else if (Objects.equals(callBackID, "clearToleranceEntry") && !isOK) {
            String filedKey = this.getPageCache().get("filedkey");
            if(filedKey != null && !filedKey.equals("")){
                this.recoverOldValue(this.getView(),filedKey,this.getPageCache().get("filedvalue"));
            }
        }
    }

    /**
     * beginInit/endInit keep the restore from running propertyChanged, which would prompt again;
     * updateView then shows the restored value.
     */
    private void recoverOldValue(IFormView view, String property, Object oldValue) {
        IDataModel model = view.getModel();
        model.beginInit();
        // The value written here is the cached primary key string.
        model.setValue(property, oldValue);
        model.endInit();
        view.updateView(property);
    }

    //核销单据类型控件过滤
    private void filterToleranceType() {
        BasedataEdit toleranceTypeF7 = (BasedataEdit) this.getControl("e_tolerancetypeid");
        // Runs each time the tolerance type picker opens, so the exclusion list reflects the rule
        // rows at that moment.
        toleranceTypeF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            List<Long> toleranceTypeIds = new ArrayList(8);
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
            // Every row's type counts as taken, the current row's own type included.
            for (DynamicObject row : entry) {
                DynamicObject toleranceType = row.getDynamicObject("e_tolerancetypeid");
                if (toleranceType != null) {
                    toleranceTypeIds.add(toleranceType.getLong("id"));
                }
            }

            DynamicObject controller = (DynamicObject) this.getModel().getValue("controller");
            DynamicObject contraster = (DynamicObject) this.getModel().getValue("contraster");

            // Without both header fields no filter is set; newentry stays blocked in
            // beforeDoOperation until both are chosen.
            if (controller != null && contraster != null) {
                String controllerId = controller.getString("id");
                String contrasterId = contraster.getString("id");
                // Lists only enabled types that have the same controller and contraster and that
                // no rule row uses yet.
                QFilter filter = new QFilter("controller", "=", controllerId).and("contraster", "=", contrasterId)
                        .and(new QFilter("enable", "=", true))
                        .and(new QFilter("id", "not in", toleranceTypeIds));
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * Checks three operations by key; every other operation passes unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate op = (AbstractOperate)e.getSource();
        String key = op.getOperateKey();
        DynamicObject controller = (DynamicObject)this.getModel().getValue("controller");
        DynamicObject contraster = (DynamicObject)this.getModel().getValue("contraster");
        // Adding a rule needs both header fields; the tolerance type branch of propertyChanged
        // reads the controller's id without a null check.
        if ("newentry".equals(key)) {
            if (controller == null || contraster == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择管控方与对比方。", "ToleranceSchemeEdit_5", "bd-assistant-formplugin"));
                e.setCancel(true);
            }
        } else {
            if ("save".equals(key)) {
                // Save is blocked if another scheme with the same controller and contraster
                // exists; the id test leaves out this scheme itself. Without both there is no
                // combination to compare, and the save's own checks go on.
                if (controller == null || contraster == null) {
                    return;
                }
                Long id = (Long)this.getModel().getValue("id");
                String controllerId = controller.getString("id");
                String contrasterId = contraster.getString("id");
                boolean existsSameScheme = QueryServiceHelper.exists("ap_tolerancescheme", new QFilter[]{new QFilter("controller", "=", controllerId), new QFilter("contraster", "=", contrasterId), new QFilter("id", "!=", id)});
                if (existsSameScheme) {
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。存在相同管控方、对比方的组合，请检查。", "ToleranceSchemeEdit_6", "bd-assistant-formplugin"));
                    e.setCancel(true);
                }
            } else if ("newentry4son".equals(key)) {
                // A range needs a rule row to belong to.
                int count = this.getModel().getEntryRowCount("entry");
                if (count == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择容差规则分录。", "ToleranceSchemeEdit_7", "bd-assistant-formplugin"));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * A new rule row becomes the focused row and is selected in the grid, so the sub-entry shown
     * belongs to it.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("entry".equals(entryName)) {
            // The new row is taken to be the last row of entry.
            int newRow = this.getModel().getEntryRowCount("entry") - 1;
            this.getView().setVisible(Boolean.FALSE, this.toleranceColumns);
            IBillModel model = (IBillModel)this.getModel();
            IFormView view = this.getView();
            ComboEdit fields = this.getControl("e_tolerancedim");
            Map<String, String> toleranceDimMap = new HashMap(8);
            List<ValueMapItem> comboItems = ((MulComboProp)fields.getProperty()).getComboItems();
            Iterator itemIterator = comboItems.iterator();

            while(itemIterator.hasNext()) {
                ValueMapItem item = (ValueMapItem)itemIterator.next();
                toleranceDimMap.put(item.getValue(), item.getName().toString());
            }

            this.getModel().setEntryCurrentRowIndex("entry", newRow);
            EntryGrid entryGridControl = this.getView().getControl("entry");
            entryGridControl.selectRows(newRow);
            //设置容差选项和容差类型是否隐藏
            String toleranceDim = (String)model.getValue("e_dimensionmap", newRow);
            String limitToleranceType = (String)this.getModel().getValue("e_limittolerancetype", newRow);
            String upToleranceType = (String)this.getModel().getValue("e_uptolerancetype", newRow);
            this.ctrlToleranceTypeVisible(limitToleranceType, upToleranceType);
            if (toleranceDim != null && !"".equals(toleranceDim)) {
                Map<String, String> selectTDMap = SerializationUtils.fromJsonString(toleranceDim, Map.class);
                Iterator entryIterator = selectTDMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> slotEntry = (Map.Entry)entryIterator.next();
                    TextEdit tolerance = (TextEdit)view.getControl(slotEntry.getKey());
                    tolerance.setCaption(new LocaleString(ResManager.loadKDString("容差维度-%s", "ToleranceSchemeEdit_0", "bd-assistant-formplugin", new Object[]{toleranceDimMap.get(slotEntry.getValue())})));
                }
                String[] columns = this.toleranceColumns;
                int columnCount = columns.length;
                for(int index = 0; index < columnCount; ++index) {
                    String column = columns[index];
                    if (selectTDMap.get(column) == null) {
                        view.setVisible(Boolean.FALSE, new String[]{column});
                    } else {
                        view.setVisible(Boolean.TRUE, new String[]{column});
                    }
                }
                // The first refresh applies captions and visibility; the second shows the nulls
                // written directly on the data objects.
                this.getView().updateView("subentry");
                DynamicObjectCollection toleranceEntry = this.getModel().getEntryEntity("subentry");
                Iterator rowIterator = toleranceEntry.iterator();
                while(rowIterator.hasNext()) {
                    DynamicObject row = (DynamicObject)rowIterator.next();
                    String[] allColumns = this.toleranceAllColumns;
                    int allColumnCount = allColumns.length;
                    int columnIndex = 0;
                    while(columnIndex < allColumnCount) {
                        String column = allColumns[columnIndex];
                        row.set(column, null);
                        ++columnIndex;
                    }
                }
                this.getView().updateView("subentry");
            } else {
                view.setVisible(Boolean.FALSE, this.toleranceColumns);
            }
        } else if ("subentry".equals(entryName)) {
            //设置容差选项和容差类型是否隐藏
            int focusRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            String limitToleranceType = (String)this.getModel().getValue("e_limittolerancetype", focusRowIndex);
            String upToleranceType = (String)this.getModel().getValue("e_uptolerancetype", focusRowIndex);
            this.ctrlToleranceTypeVisible(limitToleranceType, upToleranceType);
        }
    }

    /**
     * Only changes visibility: for each bound it shows either the number column or the
     * not-controlled text column, and leaves values alone.
     */
    private void ctrlToleranceTypeVisible(String limitToleranceType,String upToleranceType){
        if("notctrl".equals(limitToleranceType)) {
            //如果为不控制，则隐藏下限容差，
            this.getView().setVisible(Boolean.TRUE, new String[]{"s_limittolerancetext"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"s_limittolerance"});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"s_limittolerance"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"s_limittolerancetext"});
        }
        if("notctrl".equals(upToleranceType)) {
            //如果为不控制，则隐藏上限容差，
            this.getView().setVisible(Boolean.TRUE, new String[]{"s_uptolerancetext"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"s_uptolerance"});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"s_uptolerance"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"s_uptolerancetext"});
        }
    }

    /**
     * After a rule row is deleted, captions and visibility are redone from whichever row is
     * focused then; deleting range rows needs nothing here.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("entry".equals(entryName)) {
            ComboEdit fields = this.getControl("e_tolerancedim");
            int focusRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            Map<String, String> toleranceDimMap = new HashMap(8);
            List<ValueMapItem> comboItems = ((MulComboProp)fields.getProperty()).getComboItems();
            Iterator itemIterator = comboItems.iterator();

            ValueMapItem item;
            while(itemIterator.hasNext()) {
                item = (ValueMapItem)itemIterator.next();
                toleranceDimMap.put(item.getValue(), item.getName().toString());
            }

            String toleranceDim = (String)this.getModel().getValue("e_dimensionmap", focusRowIndex);
            if (toleranceDim != null && !"".equals(toleranceDim)) {

                Map<String, String> selectTDMap = SerializationUtils.fromJsonString(toleranceDim, Map.class);
                Iterator entryIterator = selectTDMap.entrySet().iterator();

                Map.Entry slotEntry;
                while(entryIterator.hasNext()) {
                    slotEntry = (Map.Entry)entryIterator.next();
                    TextEdit tolerance = (TextEdit)this.getControl((String) slotEntry.getKey());
                    tolerance.setCaption(new LocaleString(ResManager.loadKDString("容差维度-%s", "ToleranceSchemeEdit_0", "bd-assistant-formplugin", new Object[]{toleranceDimMap.get(slotEntry.getValue())})));
                }
                String[] columns = this.toleranceColumns;
                int columnCount = columns.length;

                for(int index = 0; index < columnCount; ++index) {
                    String column = columns[index];
                    if (selectTDMap.get(column) == null) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{column});
                    } else {
                        this.getView().setVisible(Boolean.TRUE, new String[]{column});
                    }
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, this.toleranceColumns);
            }
        }

    }

    /**
     * Opens a multi-select list of the slot's dimension entity for the focused range row. The slot
     * key becomes the callback action id, so closedCallBack knows which columns to write.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lowercased so that it matches toleranceColumns.
        String key = c.getKey().toLowerCase();
        int focusRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        int subFocusRowIndex = this.getModel().getEntryCurrentRowIndex("subentry");
        String toleranceDim = (String)this.getModel().getValue("e_dimensionmap", focusRowIndex);
        Map<String, String> selectTDMap = SerializationUtils.fromJsonString(toleranceDim, Map.class);
        if (Arrays.asList(this.toleranceColumns).contains(key)) {
            String dimension = selectTDMap.get(key);
            // The current ids are read from the _pk twin of the clicked slot in the focused range
            // row.
            String dimensionPks = (String)this.getModel().getValue(key + "_pk", subFocusRowIndex);
            ListShowParameter lsp = ShowFormHelper.createShowListForm(dimension, true);
            ListFilterParameter lfp = new ListFilterParameter();
            QFilter filter = null;
            // Existing ids become preselected rows; with none, the list is limited to rows whose
            // id equals their masterid.
            if (dimensionPks != null && !"".equals(dimensionPks)) {
                List<String> dimensionPkList = Stream.of(dimensionPks.split(",")).collect(Collectors.toList());
                List<Long> dimensionPkLongList = new ArrayList(8);
                Iterator pkIterator = dimensionPkList.iterator();
                while(pkIterator.hasNext()) {
                    String pk = (String)pkIterator.next();
                    dimensionPkLongList.add(Long.valueOf(pk));
                }
                lsp.setSelectedRows(dimensionPkLongList.toArray());
            } else {
                filter = QFilter.of("id == masterid", new Object[0]);
            }

            // Organisations are limited to those with fisaccounting set.
            if ("bos_org".equals(dimension)) {
                if (filter == null) {
                    filter = new QFilter("fisaccounting", "=", true);
                } else {
                    filter.and(new QFilter("fisaccounting", "=", true));
                }
            }
            // The status C and enable filters are added only when the entity has those properties,
            // so entities without them are not filtered on missing fields.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(dimension);
            if (entityType.findProperty("status") != null) {
                if (filter == null) {
                    filter = new QFilter("status", "=", "C");
                } else {
                    filter.and(new QFilter("status", "=", "C"));
                }
            }
            if (entityType.findProperty("enable") != null) {
                if (filter == null) {
                    filter = new QFilter("enable", "=", true);
                } else {
                    filter.and(new QFilter("enable", "=", true));
                }
            }
            if (filter != null) {
                lfp.setFilter(filter);
            }
            lsp.setListFilterParameter(lfp);
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), key);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    /**
     * Writes the picked rows into the focused range row: names go into the slot column and the
     * rows' master ids into its _pk twin.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        if (Arrays.asList(this.toleranceColumns).contains(id)) {
            ListSelectedRowCollection dimensionCollection = (ListSelectedRowCollection)returnData;
            // A picker closed with nothing chosen leaves both columns as they were.
            if (ObjectUtils.isEmpty(dimensionCollection)) {
                return;
            }

            // Names and master ids are collected into sets, so duplicates merge and order follows
            // each set. setSubEntryDimName later rebuilds the names from the ids on a rule row
            // click.
            Set<String> selectedName = dimensionCollection.stream().map(ListSelectedRow::getName).collect(Collectors.toSet());
            List<Long> selectedPks = dimensionCollection.stream().map((v) -> {
                return (Long)v.getPrimaryKeyValue();
            }).collect(Collectors.toList());
            String dimensionMap = (String)this.getModel().getValue("e_dimensionmap", this.getModel().getEntryCurrentRowIndex("entry"));
            Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(dimensionMap, Map.class);
            // The selected ids are resolved to master ids in the slot's entity, and the master ids
            // are what gets stored.
            DynamicObjectCollection baseData = QueryServiceHelper.query(toleranceDimMap.get(id), "masterid", new QFilter[]{new QFilter("id", "in", selectedPks)});
            Set<String> masterIds = baseData.stream().map((v) -> {
                return String.valueOf(v.getLong("masterid"));
            }).collect(Collectors.toSet());
            // The name is written first; a non-empty name does not reach the slot-clear branch of
            // propertyChanged, so the ids written next are kept.
            this.getModel().setValue(id, String.join(",", selectedName), this.getModel().getEntryCurrentRowIndex("subentry"));
            this.getModel().setValue(id + "_pk", String.join(",", masterIds), this.getModel().getEntryCurrentRowIndex("subentry"));
        }
    }
}
