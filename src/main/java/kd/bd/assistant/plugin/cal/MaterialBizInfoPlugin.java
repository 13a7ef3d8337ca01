/*
 * Bill plugin for material business-information forms that changes behaviour when the custom
 * parameter openFromMaterial is Boolean true. In that case it adds control metadata items, fills a
 * new bill from the caller's parameters (material, organisation, control strategy, unit), and on
 * save or submit copies the create organisation into the use organisation and passes its id to the
 * operation. showcreateorg mirrors createorg for display, and it is hidden unless the form came
 * from a material. The page cache key createOrg is written in several places and holds the latest
 * create-organisation id as a string.
 */
package kd.bd.assistant.plugin.cal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料业务信息单据插件
 * 
 * */
public class MaterialBizInfoPlugin extends AbstractBasePlugIn {

	/**
	 * Custom-parameter key read as a Boolean; the metadata, new-data, operation and bind handlers
	 * act on it only when it is true.
	 */
	public static final String OPENFROMMATERIAL = "openFromMaterial";

	public static final String PROP_SHOWCREATEORG = "showcreateorg";
	
	public static final String CURSELTABKEY = "curseltabkey";
	
	public static final String ISALLENABLE = "isAllEnable";
	
	public static final String STATUS_A = "A";
    public static final String STATUS_B = "B";
    // 审核
    public static final String STATUS_C = "C";

	/**
	 * 加载自定义控件 --加载 OPENFROMMATERIAL
	 * 
	 * @param e
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {

		super.loadCustomControlMetas(e);

		FormShowParameter showParam = (FormShowParameter) e.getSource();

		// Without a show parameter, the display-only create organisation field is hidden and no
		// metadata is added.
		if (showParam == null) {

			this.getView().setVisible(Boolean.FALSE, PROP_SHOWCREATEORG);
			return;
		}

		// A missing or non-Boolean openFromMaterial leaves the metadata unchanged; a String "true"
		// does not pass this instanceof test.
		if (showParam.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {

			boolean openFromMaterial = (boolean) showParam.getCustomParam(OPENFROMMATERIAL);

			if (openFromMaterial) {

				// setitems ignores the index 0; each of the four keys becomes an item with vi set
				// to 0.
				List<Map<String, Object>> items = setitems(0, "fs_materialinfo", "materialinfo", "titleapanel", "createorg");

				Map<String, Object> item = new HashMap<>();

				// The content panel gets a bc entry of #FFFFFF instead of a vi entry.
				item.put("id", "conentpanel");
				item.put("bc", "#FFFFFF");

				items.add(item);

				e.getItems().addAll(items);

			} else {
				return;
			}
		} else {
			return;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);

		// The cast assumes the form was shown through a BillShowParameter; any other subtype
		// throws ClassCastException here.
		BillShowParameter showParam = (BillShowParameter) this.getView().getFormShowParameter();

		if (showParam == null) {
			return;
		}

		if (showParam.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {

			boolean openFromMaterial = (boolean) showParam.getCustomParam(OPENFROMMATERIAL);

			if (openFromMaterial) {

				setInitializeData(showParam);

			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Runs only for new bills opened from a material. useorg is a precondition: unlike materialid
	 * and baseunit it is not null-checked, and toString on a missing value throws
	 * NullPointerException.
	 */
	protected void setInitializeData(BillShowParameter showParam) {

		// 物料id
		Object materialId = showParam.getCustomParam("materialid");
		if (materialId != null) {
			this.getModel().setValue("masterid", materialId);
		}

		// 使用组织
		Object useOrgId = showParam.getCustomParam("useorg");

		// 单据标示
		String formId = showParam.getFormId();

		// 缓存创建组织
		this.getPageCache().put("createOrg", useOrgId.toString());
		this.getModel().beginInit();

		// 使用组织
		this.getModel().setValue("useorg", useOrgId);

		// 创建组织
		this.getModel().setValue("createorg", useOrgId);
		this.getModel().setValue(PROP_SHOWCREATEORG, useOrgId);

		// 管控策略
		String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(formId, useOrgId.toString());
		// The control strategy is looked up for this form id and the caller's use organisation, so
		// it follows whichever organisation was passed in.
		this.getModel().setValue("ctrlstrategy", bdCtrlStrgy);

		// 计量单位
		Object baseUnitId = showParam.getCustomParam("baseunit");

		// Only the purchase and sales info forms copy the base unit, each into its own unit field;
		// other forms ignore baseunit.
		if ("bd_materialpurchaseinfo".equals(formId) && baseUnitId != null) {
			// 采购计量单位
			this.getModel().setValue("purchaseunit", baseUnitId);
		}

		if ("bd_materialsalinfo".equals(formId) && baseUnitId != null) {
			// 销售计量单位
			this.getModel().setValue("salesunit", baseUnitId);
		}
		
		// Creator and create time are cleared only for a bill with no primary key and an
		// isAllEnable of true.
		if(showParam.getPkId() == null && showParam.getCustomParam(ISALLENABLE) instanceof Boolean) {
			
			boolean isallenable = (boolean) showParam.getCustomParam(ISALLENABLE);
			if(isallenable) {
				this.getModel().setValue("creator", null);
				this.getModel().setValue("createtime", null);
			} 
		}

		this.getModel().endInit();
	}

	/**
	 * 设置物料 useorg_id useorg
	 * 
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);

		BillShowParameter showParam = (BillShowParameter) this.getView().getFormShowParameter();

		if (showParam == null) {
			return;
		}

		if (showParam.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {

			boolean openFromMaterial = (boolean) showParam.getCustomParam(OPENFROMMATERIAL);

			FormOperate oper = (FormOperate) args.getSource();

			// Only save and submit, on a form opened from a material, copy the creating organisation
			// into the using organisation.
			if (openFromMaterial && ("save".equals(oper.getOperateKey()) || "submit".equals(oper.getOperateKey()))) {

				// If createorg is empty, nothing is copied and the operation goes ahead without a
				// useOrgID variable.
				DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");

				if (createorg != null) {

					// 创建组织
					this.getPageCache().put("createOrg", createorg.getPkValue().toString());

					// 使用组织
					this.getModel().setValue("useorg", createorg);
					this.getModel().setValue("useorg_id", createorg.getPkValue());

					// 保存使用组织id
					String useOrgID = createorg.getPkValue().toString();
					this.getPageCache().put("createOrg", useOrgID);

					// 回填单据使用组织id
					oper.getOption().setVariableValue("useOrgID", useOrgID);
				}
			}
		}

		// This branch does not depend on openFromMaterial; it runs whenever the bill was opened
		// from botp_convertresult and expects createorg to be set, since it is read without a null
		// check.
		if ("botp_convertresult".equals(showParam.getParentFormId())) {

			FormOperate oper = (FormOperate) args.getSource();

			DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");

			// 使用组织
			this.getModel().setValue("useorg", createorg);
			// Here the operation receives the id under createOrg, while the material path above
			// passes it as useOrgID.
			oper.getOption().setVariableValue("createOrg", createorg.getPkValue().toString());

			// The parent page's view is fetched without its plugins, and its own page cache is
			// given the same createOrg entry.
			IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			if (null != parentView) {
				IPageCache pageCache = parentView.getService(IPageCache.class);
				pageCache.put("createOrg", createorg.getPkValue().toString());
			}
		}
	}

	/**
	 * 设置显示的创建组织
	 * 
	 * @param e
	 */
	@Override
	public void afterLoadData(EventObject e) {

		super.afterLoadData(e);

		// For every loaded bill, showcreateorg is set to a copy of createorg inside the
		// beginInit/endInit pair.
		Object createorg = this.getModel().getValue("createorg");

		this.getModel().beginInit();
		this.getModel().setValue(PROP_SHOWCREATEORG, createorg);
		this.getModel().endInit();
	}

	/**
	 * 不显示创建组织数据
	 * 
	 * @param e
	 */
	@Override
	public void beforeBindData(EventObject e) {

		super.beforeBindData(e);

		BillShowParameter showParam = (BillShowParameter) this.getView().getFormShowParameter();

		if (showParam == null) {
			this.getView().setVisible(Boolean.FALSE, PROP_SHOWCREATEORG);
			return;
		}

		if (showParam.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {

			boolean openFromMaterial = (boolean) showParam.getCustomParam(OPENFROMMATERIAL);

			// When opened from a material, the field stays visible but locked; every other case
			// falls through to hiding it.
			if (openFromMaterial) {
				this.getView().setEnable(Boolean.FALSE, PROP_SHOWCREATEORG);
				
				setAllCtrEnable(showParam);
				return;
			}
		}

		this.getView().setVisible(Boolean.FALSE, PROP_SHOWCREATEORG);
	}

	/**
	 * 设置页面字段全部不可编辑
	 * 
	 * @param showParam
	 */
	private void setAllCtrEnable(BillShowParameter showParam) {
		
		// Only a Boolean isAllEnable of true locks fields; false or a non-Boolean value leaves
		// them as they are.
		if(showParam.getCustomParam(ISALLENABLE) instanceof Boolean) {
			
			boolean isallenable = (boolean) showParam.getCustomParam(ISALLENABLE);
			
			if(!isallenable) {
				return;
			} 
			
			List<String> propertys = new ArrayList<>();
			
			for(IDataEntityProperty property: this.getModel().getDataEntityType().getProperties()) {
				propertys.add(property.getName());
			}
			
			// At this point isallenable is true, so !isallenable passes false and disables every
			// collected property.
			this.getView().setEnable(!isallenable, propertys.toArray(new String[0]));
		}
	}

	/**
	 * 设置可见
	 * @param index
	 * @param ctrs
	 * @return
	 */
	private List<Map<String, Object>> setitems(int index, String... ctrs) {

		// For ctrs of fs_materialinfo and materialinfo the result is two maps, {id:
		// fs_materialinfo, vi: 0} and {id: materialinfo, vi: 0}; the index argument is not used.
		List<Map<String, Object>> items = new ArrayList<>(ctrs.length);

		Map<String, Object> item = null;

		for (String ctr : ctrs) {
			item = new HashMap<>(2);
			item.put("id", ctr);
			item.put("vi", 0);

			items.add(item);
		}

		return items;
	}
}
