/*
 * Lets a tax-use mapping bill pick several records of a chosen base data type and keep them both
 * as entry rows and as one comma-joined text. Clicking the values field opens a modal multi-select
 * list for the entity whose form id is the chosen type's number. Closing that list with the action
 * id "selectBasedataValue" rebuilds the bd_taxusemapbase entry and the text. Changing the type
 * empties the text, and imports resolve each row's number to an id in the same entity before the
 * data is written.
 */
package kd.bd.assistant.plugin.taxc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxusemapPlugin extends AbstractBillPlugIn {

	private static final String BASEDATATYPE = "basedatatype";
	private static final String BASEDATAVALUES = "basedatavalues";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The values field is a text box, so this click listener is what makes it open the picker
		// in click().
		TextEdit basedataidEdit = this.getView().getControl(BASEDATAVALUES);
		basedataidEdit.addClickListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		// Values picked earlier belong to the old type's entity and would not match the new one.
		if (StringUtils.equalsIgnoreCase(fieldKey, BASEDATATYPE)) {
			// 清除基础资料批量选择文本框
			this.getView().getModel().setValue(BASEDATAVALUES, null);
		}

	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (StringUtils.equalsIgnoreCase(key, BASEDATAVALUES)) {
			DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue(BASEDATATYPE);
			// Without a type there is no entity to list, so the user is told to pick one and
			// nothing opens.
			if (ObjectUtils.isEmpty(dynamicObject)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择基础资料类型", "TaxusemapPlugin_0", "bd-assistant-formplugin"));
				return;
			}

			String entity = dynamicObject.getString("number");
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId(entity);

			// The list form id comes from the entity's list metadata; an entity without it cannot
			// be listed, so an error is shown instead.
			FormConfig formConfig = FormMetadataCache.getListFormConfig(entity);
			if (ObjectUtils.isEmpty(formConfig)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("基础资料打开异常", "TaxusemapPlugin_1", "bd-assistant-formplugin"));
				return;
			}
			showParameter.setFormId(formConfig.getF7ListFormId());
			StyleCss css = new StyleCss();
			css.setWidth("960px");
			css.setHeight("580px");
			showParameter.getOpenStyle().setInlineStyleCss(css);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setShowTitle(false);
			showParameter.setMultiSelect(true);
			showParameter.setLookUp(true);

			showParameter.setCustomParam("selectaction", "doOpenParent"); // 回传到父页面
			showParameter.setCustomParam("modeltype", "BaseFormModel");
			showParameter.setCustomParam("isShowAllNoOrg", "true");

			// This action id must match the one checked in closedCallBack, or the selection would
			// be ignored.
			CloseCallBack closeCallBack = new CloseCallBack(this, "selectBasedataValue");
			showParameter.setCloseCallBack(closeCallBack);

			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		if (StringUtils.equalsIgnoreCase("selectBasedataValue", closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection listDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// A picker closed without a selection returns nothing, and the existing rows and text
			// are kept.
			if (!ObjectUtils.isEmpty(listDatas)) {
				StringBuilder values = new StringBuilder();
				// The collection is read before the rows are deleted so its row type can be used
				// to build each new row.
				DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("bd_taxusemapbase");
				this.getModel().deleteEntryData("bd_taxusemapbase");
				for (ListSelectedRow row : listDatas) {
					DynamicObject dynamicObject = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
					int index = this.getModel().createNewEntryRow("bd_taxusemapbase", dynamicObject);
					this.getModel().setValue("basedatavalueid", row.getPrimaryKeyValue(), index);
					this.getModel().setValue("basedatanumber", row.getNumber(), index);
					this.getModel().setValue("basedatavalue", row.getName(), index);
					// Names are joined with a trailing comma that is cut off below: picking A and
					// B gives "A,B," and then "A,B".
					values.append(row.getName()).append(",");
				}
				if (!ObjectUtils.isEmpty(values.toString()) && values.toString().endsWith(",")) {
					this.getModel().setValue(BASEDATAVALUES, values.substring(0, values.lastIndexOf(",")));
				} else {
					this.getModel().setValue(BASEDATAVALUES, values.toString());
				}

			}
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Only JSON source data is handled; other import data passes through untouched.
		if(!ObjectUtils.isEmpty(e.getSourceData())&&e.getSourceData() instanceof JSONObject) {
			JSONObject jsonObject=(JSONObject) e.getSourceData();
			JSONObject type = jsonObject.getJSONObject("basedatatype");
			String baseDataTpye = type == null ? null : type.getString("number");
			// Each imported row carries only a number, so its id is looked up in the entity named
			// by the type number. A record without rows has nothing to look up; rows without a type
			// have no entity to be looked up in.
			JSONArray basevalue = jsonObject.getJSONArray("bd_taxusemapbase");
			if (basevalue == null) {
				return;
			}
			if (baseDataTpye == null) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("请先选择基础资料类型", "TaxusemapPlugin_0", "bd-assistant-formplugin"));
				return;
			}
			for(Object object:basevalue) {
				JSONObject row=(JSONObject)object;
				String basedatanumber = row.getString("basedatanumber");
				// The first record with this number supplies the id. Zero matches cancel the
				// import with the number in the message, and the loop goes on so later rows are
				// still looked up.
				DynamicObjectCollection matches = QueryServiceHelper.query(baseDataTpye, "id,number", new QFilter[] {new QFilter("number", "=", basedatanumber) });
				if(ObjectUtils.isEmpty(matches)||matches.size()<=0) {
					e.setCancel(true);
					e.setCancelMessage(String.format(ResManager.loadKDString("编码为%s查不到数据。","TaxusemapPlugin_2", "bd-assistant-formplugin"),basedatanumber));
					continue;
				}
				DynamicObject dynamicObject = matches.get(0);
				row.put("basedatavalueid", dynamicObject.getLong("id"));
			}
		}
	}
}
