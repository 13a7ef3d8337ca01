/*
 * Ties three fields of a bill together: a material group standard, a multi-select of material
 * groups and a multi-select of materials. Changing the standard clears both lists, and changing
 * the groups clears the materials and enables the material field only while at least one group is
 * chosen. A new bill starts with materials disabled. Before each selection list opens it gets
 * isShowAllNoOrg set to true; the group list is also limited to the chosen standard, and the
 * material list to materials that bd_materialgroupdetail links to the chosen groups and, if set,
 * the standard.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LevyrefundmapPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String MATERIAL_GROUP_STANDARD = "materialgroupstandard";
    private static final String  MATERIAL_GROUP = "materialgroup";
    private static final String  MATERIAL = "material";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The casts require the standard to be a single base data field and the groups and
        // materials to be multi base data fields; all three selection events come to
        // beforeF7Select in this plugin.
        BasedataEdit materialgroupstandard = (BasedataEdit)this.getView().getControl(MATERIAL_GROUP_STANDARD);
        materialgroupstandard.addBeforeF7SelectListener(this);
        MulBasedataEdit materialgroup = (MulBasedataEdit) this.getView().getControl(MATERIAL_GROUP);
        materialgroup.addBeforeF7SelectListener(this);
        MulBasedataEdit material = (MulBasedataEdit) this.getView().getControl(MATERIAL);
        material.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //默认物料不可编辑
        this.getView().setEnable(false, new String[]{MATERIAL});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        //选择物料标准
        if (StringUtils.equalsIgnoreCase(fieldKey, MATERIAL_GROUP_STANDARD)) {
            // Clearing both lists keeps groups and materials chosen under the previous standard
            // from staying on the bill.
            this.getView().getModel().setValue(MATERIAL_GROUP, null);
            this.getView().getModel().setValue(MATERIAL, null);

        } else if (StringUtils.equalsIgnoreCase(fieldKey, MATERIAL_GROUP)) {
            DynamicObjectCollection selectRows = (DynamicObjectCollection)this.getView().getModel().getValue(MATERIAL_GROUP);
            // Material stays enabled only while at least one group is picked; in both cases the
            // chosen materials are cleared, because they were filtered by the old groups.
            if (ObjectUtils.isEmpty(selectRows) || selectRows.size() <= 0) {
                this.getView().setEnable(false, new String[]{MATERIAL});
            } else {
                this.getView().setEnable(true, new String[]{MATERIAL});
            }
            this.getView().getModel().setValue(MATERIAL,null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        //物料分组
        if (StringUtils.equalsIgnoreCase(fieldKey, MATERIAL_GROUP)) {
            DynamicObject standard = (DynamicObject)this.getView().getModel().getValue(MATERIAL_GROUP_STANDARD);
            // With no standard chosen yet, the groups of every standard are offered.
            QFilter qFilter = standard == null ? null : new QFilter("standard","=",standard.getLong("masterid"));
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            // The group list opens in the bos_listf7 form with the standard filter applied.
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");
            //物料的过滤
        }else if (StringUtils.equalsIgnoreCase(fieldKey, MATERIAL)) {
            //获取物料标准
            DynamicObject standardObject = (DynamicObject)this.getView().getModel().getValue(MATERIAL_GROUP_STANDARD);
            //获取物料分组对象
            DynamicObjectCollection groupObjects = (DynamicObjectCollection)this.getView().getModel().getValue(MATERIAL_GROUP);
            List<Long> groupIds = new ArrayList<Long>();
            //获取物料分组id
            for(DynamicObject dynamicObject : groupObjects){
                // Each row of the multi-select collection holds the referenced group at property
                // index 1, and its masterid rather than its id is collected; rows for groups with
                // master ids 11 and 12 give [11, 12].
                DynamicObject group = (DynamicObject)dynamicObject.get(1);
                groupIds.add( group.getLong("masterid"));
            }

            //查询满足条件的物料
            String selectFields = "material";
            QFilter standardFilter = standardObject == null ? null : new QFilter("standard","=",standardObject.getLong("masterid"));
            // Both filters use master ids, so versioned records resolve to the same group and
            // standard. With no standard chosen, the groups alone decide.
            QFilter groupFilter = new QFilter("group","in",groupIds);
            // The filters go as one array element: the group filter alone, or its conjunction with
            // the standard filter.
            QFilter[] filters = new QFilter[]{standardFilter == null ? groupFilter : standardFilter.and(groupFilter)};
            //满足物料标准和物料分组的物料id集合
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_materialgroupdetail",selectFields,filters);
            List<Long> masterIds = new ArrayList<Long>();
            // The material values of matching detail rows become the id list for the material
            // list, so only materials the detail table places in these groups can be picked; a
            // material found under several groups appears more than once.
            collection.forEach(row -> masterIds.add(row.getLong("material")));

            //物料id作为过滤条件
            QFilter qFilter = new QFilter("id","in",masterIds);
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");

        } else if (StringUtils.equalsIgnoreCase(fieldKey, MATERIAL_GROUP_STANDARD)) {
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            // The standard list keeps its default form and filter and only gets isShowAllNoOrg.
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");
        }

    }
}
