/*
 * Edits a mapping bill whose entry rows each pair a cost center field with a source field, both
 * picked from a field tree of the selected business bill. Clicking either name column opens the
 * modal cad_colstree_select form, built by MetaHelper. Its closed callback writes the chosen key
 * and text into the current row. For the source field, it also derives sourcefieldtype from that
 * field's metadata. Changing the business bill wipes the entries, and save is refused when another
 * bos_costcenterfieldmap already covers the same bill and bill type.
 */
package kd.bos.orgview.costcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orgview.costcenter.strategy.MetaHelper;
import kd.bos.orgview.costcenter.strategy.SelectParams;
import kd.bos.orgview.costcenter.strategy.TypeSelectStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心字段编辑插件
 */
public class CostCenterFieldEditPlugin extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these two columns open the field picker; click routes them to clickField.
		this.addClickListeners("costcenterfieldname","sourcefieldname");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// true selects the cost center picker, false the source field picker.
		if ("costcenterfieldname".equals(key)) {
			clickField(true);
		}

		if ("sourcefieldname".equals(key)) {
			clickField(false);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		IDataModel model = this.getModel();
		// Writes made between beginInit and endInit do not raise propertyChanged. Without this,
		// the new names would reach clearSourceField and be wiped at once.
		model.beginInit();
		String closeKey = e.getActionId();
		// 获取当前行索引
		int index = model.getEntryCurrentRowIndex("entryentity");
		// 接收值
		JSONArray data = parseReturnData(e);
		if (data != null && data.size() > 0) {
			// Only the first selected node is used: its id is the field key, possibly a dotted
			// path, and its text is the display name.
			JSONObject info = data.getJSONObject(0);
			if(!data.isEmpty()){
				// 成本中心字段编号。
				if ("costCenterFieldNameCol".equals(closeKey)) {
					String costCenterField = info.getString("id");
					model.setValue("costcenterfieldname", info.getString("text"), index);
					model.setValue("costcenterfield", costCenterField, index);

					this.getView().updateView("costcenterfieldname", index);
					this.getView().updateView("costcenterfield", index);
				}
				//取值字段编号。
				if ("sourceFieldNameCol".equals(closeKey)) {
					// The business bill's id value is used as the entity key for the metadata
					// lookup below.
					String businessBillId = getModel().getDataEntity().getString("businessbill.id");
					String sourceField = info.getString("id");
					model.setValue("sourcefieldname", info.getString("text"), index);
					model.setValue("sourcefield", sourceField, index);

					// 同时设置取值字段类型
					IDataEntityProperty fieldType = getFieldType(businessBillId, sourceField);
					// When the field is not basedata, sourcefieldtype is left as it was.
					if (fieldType instanceof BasedataProp) {
						BasedataProp basedataProp = (BasedataProp) fieldType;
						// OrgProp is checked first because it is itself a BasedataProp. For
						// example, an org field with function "01" is stored as bos_adminorg,
						// while one with function "10" stores its base entity id.
						if (basedataProp instanceof OrgProp) {

							OrgProp orgProp = (OrgProp) basedataProp;
							String orgFunc = orgProp.getOrgFunc();
							String baseEntityId = basedataProp.getBaseEntityId();
							
							if(!StringUtils.isEmpty(orgFunc) && "01".equals(orgFunc)) {
								model.setValue("sourcefieldtype", "bos_adminorg", index);
								this.getView().updateView("sourcefieldtype", index);  
							}else {
								model.setValue("sourcefieldtype", baseEntityId, index);
								this.getView().updateView("sourcefieldtype", index);

							}
							
						} else {
							// 设置字段类型
							String baseEntityId = basedataProp.getBaseEntityId();
							model.setValue("sourcefieldtype", baseEntityId, index);
							this.getView().updateView("sourcefieldtype", index);
						}
					}
					this.getView().updateView("sourcefieldname", index);
					this.getView().updateView("sourcefield", index);
				}
			}
		}
		model.endInit();
	}

	/**
	 * 获取字段标识定位属性
	 */
	private IDataEntityProperty getFieldType(String entityNumber, String costField) {
		// Only the last segment of a dotted key is looked up; for example, "entryentity.material"
		// becomes "material". A name missing from the entity's field map yields null.
		String[] split = costField.split("\\.");
		costField = split.length == 1 ? split[0] : split[split.length - 1];
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		return allFields.get(costField);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		
		switch (proName) {
		case "businessbill":
			// 单据选错清空明细
			getModel().deleteEntryData("entryentity");
			break;
		case "costcenterfieldname":
		case "sourcefieldname":
			//若用户选了错误字段，清空相关联的字段
			clearSourceField(e,proName);
			break;
		default:
			break;
		}
	}

	/**
	 * - 用户选了错误成本中心字段或者错误取值字段以供清空相关联的值
	 */
	private void clearSourceField(PropertyChangedArgs e, String proName) {
		
		// beginInit keeps the null writes below from raising propertyChanged again and re-entering
		// this method.
		getModel().beginInit();;
		ChangeData[] changeSet = e.getChangeSet();
		int changeCount = changeSet.length;
		for (int i = 0; i < changeCount; i++) {
			// Each change carries its own row index, so a multi-row change clears every affected
			// row.
			ChangeData changeData = changeSet[i];
			// 获取当前修改字段所在分录行索引
			int rowIndex = changeData.getRowIndex();
			if("costcenterfieldname".equals(proName)) {
				getModel().setValue("costcenterfieldname", null, rowIndex);
				getModel().setValue("costcenterfield", null, rowIndex);
				this.getView().updateView("costcenterfieldname", rowIndex);
				this.getView().updateView("costcenterfield", rowIndex);
				
			}else if ("sourcefieldname".equals(proName)) {
				// For the source column the derived type is cleared too, since it came from the
				// source key.
				getModel().setValue("sourcefieldname", null, rowIndex);
				getModel().setValue("sourcefield", null, rowIndex);
				getModel().setValue("sourcefieldtype", null, rowIndex);
				this.getView().updateView("sourcefieldname", rowIndex);
				this.getView().updateView("sourcefield", rowIndex);
				this.getView().updateView("sourcefieldtype", rowIndex);
			}
		}
		getModel().endInit();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		OperationStatus os = getView().getFormShowParameter().getStatus();
		// Only a new bill is pre-filled from the businessbill custom parameter; opening an
		// existing bill keeps its stored value.
		boolean isAddNew = OperationStatus.ADDNEW.equals(os);
		if (isAddNew) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Object businessBill = formShowParameter.getCustomParam("businessbill");
			if (businessBill != null) {
				getModel().setValue("businessbill", businessBill);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case "save":
			// 校验是否存在重复的取值配置单
			DynamicObject businessBill = (DynamicObject) getModel().getValue("businessbill");
			// Without a business bill no duplicate check runs and the save goes on.
			if (businessBill != null) {
				String businessBillNumber = businessBill.getString("number");
				// The businessbill field is compared with the selected bill's number; bill type
				// narrows the match only when one is set.
				QFilter qFilter = new QFilter("businessbill", "=", businessBillNumber);
				DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
				if (billType != null) {
					Long billTypeId = billType.getLong("id");
					qFilter.and("billtype", "=", billTypeId);
				}

				Long id = (Long) getModel().getValue("id");
				// Excluding the record's own id stops a saved record from matching itself when it
				// is saved again.
				qFilter.and("id", "!=", id);

				DynamicObject existFieldMap = QueryServiceHelper.queryOne("bos_costcenterfieldmap", "number,name",
						qFilter.toArray());
				if (existFieldMap != null) {
					// The save is cancelled and the tip names the conflicting record by its number
					// and name.
					args.setCancel(true);
					String tip = String.format(ResManager.loadKDString("保存失败。当前业务对象与取值配置单【%1$s/%2$s】重复。",
							"CostCenterFieldEditPlugin_0", "bd-assistant-formplugin", new Object[0]),
							existFieldMap.getString("number"), existFieldMap.getString("name"));
					this.getView().showTipNotification(tip);
					break;
				}
			}

			break;

		default:
			break;
		}
	}

	private JSONArray parseReturnData(ClosedCallBackEvent evt) {
		// The return data must be a JSON array string. Any cast or parse failure becomes a
		// KDBizException that carries the parser message and the raw data.
		Object data = evt.getReturnData();
		try {
			return JSON.parseArray((String)data);
		}catch (Exception ex) {
			throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s", "CostCenterFieldEditPlugin_1", "bd-assistant-formplugin", new Object[0]),ex.getMessage(),data));
		}
	}

	private void clickField(Boolean isCostCenter) {

		IDataModel model = getModel();
		DynamicObject businessBill = (DynamicObject) model.getValue("businessbill");
		// Without a business bill there is no field tree to build, so only a tip is shown.
		if (businessBill == null) {
			String tips = ResManager.loadKDString("业务对象为空，请先选择业务对象。", "CostCenterFieldEditPlugin_2",
					"bd-assistant-formplugin", new Object[0]);
			this.getView().showTipNotification(tips);

		} else {
			String sourceBillNumber = businessBill.getString("number");
			// The strategy is built for basedata properties with unLimitBaseData set, and
			// MetaHelper combines it with the bill number to produce the tree.
			TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(new BasedataProp());
			typeSelectStrategy.setUnLimitBaseData(true);
			String actionId;
			String caption;
			if (isCostCenter) {
				// The actionId comes back as closedCallBack's action id and picks the target
				// columns.
				actionId = "costCenterFieldNameCol";
				// 显示为： 请选择成本中心字段
				caption = String.format(ResManager.loadKDString("请选择成本中心字段", "CostCenterFieldEditPlugin_3",
						"bd-assistant-formplugin", new Object[0]));
			} else {
				actionId = "sourceFieldNameCol";
				caption = String.format(ResManager.loadKDString("请选择取值字段", "CostCenterFieldEditPlugin_4",
						"bd-assistant-formplugin", new Object[0]));
			}
			SelectParams params = new SelectParams();
			MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, sourceBillNumber);
			//如果是从成本中心字段选，则将已经存在的字段排除掉
			if (isCostCenter) {
					// Cost center keys already chosen in any row are handed to MetaHelper as
					// existing fields, cut to their last dotted segment; for example,
					// "entry.costcenter" becomes "costcenter". The source picker receives no such
					// set.
					Set<String> existFields = new HashSet<String>(10);
					DynamicObjectCollection fieldMap = getModel().getEntryEntity("entryentity");
					for (DynamicObject colMap : fieldMap) {
						String selectField = colMap.getString("costcenterfield");
						if (StringUtils.isNotEmpty(selectField)) {
							String[] splitKey = selectField.split("\\.");
							if (splitKey.length > 1)
								selectField = splitKey[splitKey.length - 1];

							existFields.add(selectField);
						}
					}
					metaHelper.setExistFields(existFields);

			}
			metaHelper.setCostCenter(isCostCenter);
			// The tree travels as JSON inside SelectParams, which readyColsTreePage copies into
			// the form's custom params.
			String jsonTree = metaHelper.buildTree2JSON();
			params.setJsonTree(jsonTree);
			FormShowParameter fp = readyColsTreePage(params, new CloseCallBack(this, actionId));
			if (StringUtils.isNotEmpty(caption)) {
				fp.setCaption(caption);
			}
			this.getView().showForm(fp);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "bar_enable":
			//- 启用前应弹出提示给用户配置是否确认
			this.getView().showConfirm(
					ResManager.loadKDString("启用配置，配置单据业务执行时将自动填充成本中心字段，是否继续？",
							"CostCenterFieldEditPlugin_5", "bd-assistant-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("enable", this));
			// Cancelling stops the item from running now. The enable operation is invoked from
			// confirmCallBack only after a Yes.
			evt.setCancel(true);
			break;
		case "bar_disable":
			//- 禁用前应弹出提示给用户配置是否确认
			this.getView().showConfirm(
					ResManager.loadKDString("禁用配置，单据的成本中心字段将停止自动填充服务，是否继续？",
							"CostCenterFieldEditPlugin_6", "bd-assistant-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("disable", this));
			evt.setCancel(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 确认框调用回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The callback ids match those passed in beforeItemClick; any answer other than Yes does
		// nothing.
		if ("enable".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
			this.getView().invokeOperation("enable");
		} else if ("disable".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
			this.getView().invokeOperation("disable");
		}

	}
	
	private FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cad_colstree_select");
		showParameter.getCustomParams().putAll(params.toMap());
		showParameter.setCloseCallBack(callBack);
		// The picker opens modally, and the close callback sends its result to closedCallBack
		// under the given action id.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		return showParameter;
	}
}
