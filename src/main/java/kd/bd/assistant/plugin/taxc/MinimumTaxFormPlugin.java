/*
 * Form plugin for a minimum-tax form that ties the tax area field to the chosen taxation system
 * and lets each entry row's extent be edited in a pop-up. Changing the taxation system clears the
 * tax area, then refills it with the group of a current tax area in the system's country. The tax
 * area picker is limited to those same groups, and the tax category picker to categories of the
 * chosen system. Clicking the operation column opens bd_extentfilter modally with the row's
 * extentjson_tag. closedCallBack then writes the returned extentjson and extent back into that
 * row, using the row number carried in the callback action id.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MinimumTaxFormPlugin extends AbstractFormPlugin implements CellClickListener, BeforeF7SelectListener {

    /**
     * Field keys of the header's taxation system and tax area, shared by the change handler and
     * the tax area picker filter.
     */
    private static final String TAXATIONSYS = "taxationsys";
    private static final String TAXAREA = "taxarea";
    private static final String TAXATIONSYSUSA = "USA";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit taxarea = this.getView().getControl(TAXAREA);
        // The tax area picker goes through beforeF7Select and the tax category picker through its
        // own handler, so each F7 gets a separate filter.
        taxarea.addBeforeF7SelectListener(this::beforeF7Select);
        BasedataEdit taxCategoryEdit = this.getView().getControl("taxcategoryid");
        taxCategoryEdit.addBeforeF7SelectListener(this::taxCategoryBeforeF7Select);
        this.addItemClickListeners(new String[]{"toolbarap"});
        EntryGrid eg = (EntryGrid) this.getView().getControl("entryentity");
        // Cell clicks on the entry grid reach cellClick, which opens the extent pop-up for the
        // operation column.
        eg.addCellClickListener(this);
    }
    /**
     * Narrows the tax category picker to categories whose taxationsysid is the header's taxation
     * system. It loads their ids first, then adds an id-in filter to the list's existing filters;
     * with no taxation system chosen, the list is left as is.
     */
    private void taxCategoryBeforeF7Select(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        if (getView().getModel().getValue("taxationsys") != null) {
            QFilter qFilter = new QFilter("taxationsysid", "=",
                    getView().getModel().getDataEntity().getLong("taxationsys.id"));
            // 获取税种数据
            DynamicObject[] collection = BusinessDataServiceHelper.load(
                    "bd_taxcategory",
                    "id",
                    new QFilter[]{qFilter});
            List<Long> ids = Arrays.stream(collection).map(e -> e.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", ids);
            formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取字段标识
        String propertyName = e.getProperty().getName();
        // 获取变更的数据
        ChangeData cd = e.getChangeSet()[0];
        // The tax area is cleared before the new value is examined, so removing the taxation
        // system also leaves the tax area empty.
        if(StringUtils.equals(TAXATIONSYS, propertyName)){
            getModel().setValue(TAXAREA,null);
            // 新值
            DynamicObject taxationSys = (DynamicObject) cd.getNewValue();
            if (ObjectUtils.isEmpty(taxationSys)||ObjectUtils.isEmpty(taxationSys)){
                return;
            }
            Long countryId = taxationSys.getDynamicObject("countryid").getLong("id");
            Date now = new Date();
            // A tax area counts as current only if it belongs to the system's country, is enabled,
            // sits in an enabled group, has started, and either has no end date or has not yet
            // ended.
            QFilter qFilter = new QFilter("country", "=", countryId)
                    .and("enable", "=", "1")
                    .and("startdate", "<=", now)
                    .and("group.enable", "=", "1")
                    .and(QFilter.isNull("enddate").or("enddate",">=",now));
            DynamicObject taxareaObj = BusinessDataServiceHelper.loadSingle("bastax_taxarea"
                    , "id,group",
                    new QFilter[]{qFilter});
            if (taxareaObj != null){
                // Stores the group's primary key rather than the tax area's, matching the picker,
                // which filters the tax area list by group id.
                getModel().setValue(TAXAREA,taxareaObj.getDynamicObject("group").getPkValue());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (StringUtils.equals(fieldKey, TAXAREA)) {
            DynamicObject taxationsysObj = getModel().getDataEntity().getDynamicObject(TAXATIONSYS);
            List<Long> areaGroupIds = null;
            if (taxationsysObj != null) {
                Long countryId = taxationsysObj.getDynamicObject("countryid").getLong("id");
                Date now = new Date();
                QFilter qFilter = new QFilter("country", "=", countryId)
                        .and("enable", "=", "1")
                        .and("startdate", "<=", now)
                        .and("group.enable", "=", "1")
                        .and(QFilter.isNull("enddate").or("enddate", ">=", now));
                // Unlike the change handler, which takes a single record, this loads every current
                // tax area so that all of their groups are offered.
                DynamicObject
                        [] taxareaObj = BusinessDataServiceHelper.load("bastax_taxarea"
                        , "id,group",
                        new QFilter[]{qFilter});
                if (taxareaObj != null && taxareaObj.length > 0) {
                    areaGroupIds = Arrays.stream(taxareaObj)
                            .map(o -> o.getLong("group.id"))
                            .collect(Collectors.toList());
                }
            }
            if (!CollectionUtils.isEmpty(areaGroupIds)) {
                QFilter idQFilter = new QFilter("id", "in", areaGroupIds);
                formShowParameter.getListFilterParameter().setFilter(idQFilter);
            } else {
                // With no taxation system or no current tax area, the list is restricted to id -1
                // instead of being left unfiltered.
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "=", -1));
            }
        }

    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldkey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        if ("operationcolumnap".equals(fieldkey)) {
            // The clicked row's current extentjson_tag is handed to the pop-up so it opens with
            // that row's existing setting.
            String extentjsonTag = getView().getModel().getValue("extentjson_tag", row).toString();
            openPage(fieldkey, row, extentjsonTag);
        }
    }



    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String id = event.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // The action id is built in openPage as field key, underscore, row. For
        // operationcolumnap_3, ids[1] is "3", so both values are written to row 3.
        String[] ids = id.split("_");
        // Closing the pop-up without returned data leaves the row unchanged.
        if (null != returnData) {
            String extentjson = returnData.get("extentjson").toString();
            getModel().setValue("extentjson_tag", extentjson, Integer.parseInt(ids[1]));
            String extent = returnData.get("extent").toString();
            getModel().setValue("extent", extent, Integer.parseInt(ids[1]));
        }
    }
    /**
     * Opens bd_extentfilter modally as a child of this page, with a callback key that carries the
     * row so closedCallBack can write back to it.
     */
    private void openPage(String key, int row, String extentjsonTag) {
        FormShowParameter showParameter = new FormShowParameter();
        // 【填写实际的运行时形态的表单编码： 表单设计器工具栏表单设置中的表单编码。】
        showParameter.setFormId("bd_extentfilter");
        // 【指定父页面ID】
        showParameter.setParentPageId(this.getView().getPageId());
        // 【设置页面打开模态】
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 【设置回调实现类】
        CloseCallBack closeCallBack = new CloseCallBack(this, key + "_" + row);
        // The row's extentjson_tag and the entity key bd_minimumtax are passed as custom
        // parameters for the pop-up to read.
        showParameter.setCustomParam("extentjson_tag", extentjsonTag);
        // 实体标识
        showParameter.setCustomParam("entityFLag", "bd_minimumtax");
        showParameter.setCloseCallBack(closeCallBack);
        // 【弹出表单】
        this.getView().showForm(showParameter);
    }


}
