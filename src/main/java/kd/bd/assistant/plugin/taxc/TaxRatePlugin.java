/*
 * Bill plugin for the tax rate form. It keeps the required flags of tax unit, extent and minimum
 * tax in step with the value type and rate type, and limits the tax category picker to the chosen
 * taxation system. Saving is blocked when another tax rate already uses the same number. Clicking
 * an entry row's operation column opens bd_extentfilter modally, and closedCallBack writes the
 * returned extentjson and extent back to that row. The row travels in the callback action id,
 * built as field key, underscore, row.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @功能描述:税率单据插件
 */
public class TaxRatePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, CellClickListener {

    private static final String VALUETYPE = "valuetype";
    private static final String TAXUNIT = "taxunit";
    private static final String TAXCATEGORYID = "taxcategoryid";
    private static final String TAXATIONSYS = "taxationsys";
    /**
     * Value type code that makes the tax unit required.
     */
    private static final String VALUETYPE_2 = "2";
    private static final String EXTENT = "extent";
    private static final String EXTENTJSON_TAG = "extentjson_tag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the tax category picker is registered here; it is filtered by the taxation system
        // in beforeF7Select.
        BasedataEdit taxcategoryidBE = this.getControl(TAXCATEGORYID);
        taxcategoryidBE.addBeforeF7SelectListener(this);
        EntryGrid eg = (EntryGrid) this.getView().getControl("entryentity");
        eg.addCellClickListener(this);
    }

    /**
     * After data binds, the tax unit's required flag follows the loaded value type, so a reopened
     * rate follows the same rule as one being edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 计量单位是否必填
        this.setMeasureUnitMustInput((String) getModel().getValue(VALUETYPE));
    }

    /**
     * 保存校验，判断编码不能重复
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Save operation is checked, by looking for another tax rate with the same
        // number. In add-new status no record of its own exists yet; otherwise its own id is
        // excluded so resaving does not match itself.
        if (args.getSource() instanceof Save) {
            // 获取编码
            String number = (String) getModel().getValue("number");
            // 查询项
            QFilter qFilter = new QFilter("number", "=", number);
            // 如果不是新增状态，则需要排除对象本身
            if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                Long pkId = getModel().getDataEntity().getLong("id");
                qFilter.and(new QFilter("id", "!=", pkId));
            }
            // 查询编码相同的税率
            DynamicObject[] objs = BusinessDataServiceHelper.load("bd_taxrate", "id, createorg,number"
                    , new QFilter[]{qFilter});
            if (objs != null && objs.length > 0) {
                // Cancelling stops the save. Only the first duplicate's creating organization is
                // named in the error, filled in as organization number, organization name, then
                // the code.
                args.setCancel(true);
                // 单据
                DynamicObject obj = objs[0];
                // 创建组织
                String orgName = obj.getDynamicObject("createorg").getString("name");
                String orgNumber = obj.getDynamicObject("createorg").getString("number");
                this.getView()
                        .showErrorNotification(String.format(ResManager
                                .loadKDString("%1$s %2$s\u4e0b\u5b58\u5728\u76f8\u540c\u7684\u7f16\u7801:%3$s"
                                        , "TaxRatePlugin_0", "bd-assistant-formplugin", new Object[0]), orgNumber, orgName, number));
                return;
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Required flags for extent and minimum tax are set from the stored rate type before the
        // data is shown.
        this.changeEdit(this.getView().getModel().getDataEntity().getString("taxratetype.number"));
    }

    /**
     * 根据事件监听值判断是否必填
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(key, VALUETYPE)) {
            this.setMeasureUnitMustInput((String) e.getChangeSet()[0].getNewValue());
        } else if (StringUtils.equalsIgnoreCase(key, TAXATIONSYS)) {
            // A new taxation system clears the tax category, so it must be picked again under the
            // picker filter for the new system.
            this.getModel().setValue(TAXCATEGORYID, null);
        } else if (StringUtils.equalsIgnoreCase(key, "taxratetype")) {
            // Changing the rate type discards all entry rows, starts one empty row, then resets
            // the required flags. Clearing the type passes null, which makes both fields optional.
            this.getModel().deleteEntryData("entryentity");
            this.getModel().batchCreateNewEntryRow("entryentity", 1);
            // 获取变更的数据
            ChangeData cd = e.getChangeSet()[0];
            // 新值
            DynamicObject rateType = (DynamicObject) cd.getNewValue();
            if (rateType == null) {
                changeEdit(null);
            } else {
                changeEdit(rateType.getString("number"));
            }
        }
    }

    /**
     * For SLLX-04 and SLLX-05 the extent and minimum tax fields become required; for any other
     * number, including null, both are optional.
     */
    private void changeEdit(String rateTypeNumber) {
        if ("SLLX-04".equals(rateTypeNumber) || "SLLX-05".equals(rateTypeNumber)) {
            TextEdit edit = this.getView().getControl(EXTENT);
            edit.setMustInput(true);
            DecimalEdit editmin = this.getView().getControl("minimumtax");
            editmin.setMustInput(true);
        } else {
            TextEdit edit = this.getView().getControl(EXTENT);
            edit.setMustInput(false);
            DecimalEdit editmin = this.getView().getControl("minimumtax");
            editmin.setMustInput(false);
        }
    }

    /**
     * @param beforeF7SelectEvent F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取字段标识
        String key = beforeF7SelectEvent.getProperty().getName();
        //过滤税种
        if (StringUtils.equalsIgnoreCase(key, TAXCATEGORYID)) {
            DynamicObject taxation = this.getModel().getDataEntity().getDynamicObject(TAXATIONSYS);
            if (null == taxation) {
                // With no taxation system the picker is cancelled after a localized tip, since
                // there is nothing to filter by.
                this.getView().showTipNotification(ResManager
                        .loadKDString("\u8bf7\u586b\u5199\u7a0e\u6536\u5236\u5ea6", "TaxRatePlugin_1", "bd-assistant-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter taxationsysidQ = new QFilter("taxationsysid", "=", taxation.get("id"));
            // The filter is added to the picker's custom filters, alongside any it already has.
            beforeF7SelectEvent.getCustomQFilters().add(taxationsysidQ);
        }
    }

    /**
     * 根据计量单位类型设置是否必填
     */
    private void setMeasureUnitMustInput(String valueType) {
        // The flag is reset first, so any value other than 2, including null, ends non-required;
        // the comparison ignores case.
        BasedataEdit basedataEdit = this.getControl(TAXUNIT);
        // 设置为非必填
        basedataEdit.setMustInput(false);
        if (StringUtils.equalsIgnoreCase(valueType, VALUETYPE_2)) {
            // 设置为必填
            basedataEdit.setMustInput(true);
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldkey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        if ("operationcolumnap".equals(fieldkey)) {
            // The clicked row's current extentjson_tag is handed to the pop-up so it opens with
            // that row's existing setting.
            String extentjsonTag = getView().getModel().getValue(EXTENTJSON_TAG, row).toString();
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
        // For an action id of operationcolumnap_2, ids[1] is "2", so both returned values go to
        // row 2; closing without data changes nothing.
        String[] ids = id.split("_");

        if (null != returnData) {
            String extentjson = returnData.get("extentjson").toString();
            getModel().setValue(EXTENTJSON_TAG, extentjson, Integer.parseInt(ids[1]));

            String extent = returnData.get(EXTENT).toString();
            getModel().setValue(EXTENT, extent, Integer.parseInt(ids[1]));


        }
    }

    /**
     * Opens bd_extentfilter modally under this page, passing the row's extentjson_tag and the
     * entity key bd_taxrate, with a callback key that lets closedCallBack find the row.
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
        showParameter.setCustomParam("extentjson_tag", extentjsonTag);
        // 实体标识
        showParameter.setCustomParam("entityFLag", "bd_taxrate");
        showParameter.setCloseCallBack(closeCallBack);
        // 【弹出表单】
        this.getView().showForm(showParameter);
    }


}
