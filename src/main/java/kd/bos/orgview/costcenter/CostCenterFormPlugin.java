/*
 * Edits a cost center and its entry of source rows, where each row pairs a source type with one
 * source data record. The parent picker hides the record and its descendants. The data picker
 * opens only for a focused row that has a source type, and its multi-selection comes back through
 * closedCallBack to fillbackSelectedData. propertyChanged leaves "true" flags in the page cache,
 * and beforeDoOperation reads them on save to decide whether reference and cost-object checks run;
 * checkSourceTypeData then rejects data already used by another cost center. After binding and
 * after a successful save, setDataSourceEntry rebuilds the entry from stored bos_costcentersource
 * records, and a successful save also creates a mapping record when none exists.
 */
package kd.bos.orgview.costcenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostCenterFormPlugin extends AbstractFormPlugin {

	/**
	 * Used only to log reference keys when a save is blocked and to log date parse failures.
	 */
	private static Log logger = LogFactory.getLog(CostCenterFormPlugin.class);

	public static final String OP_SEARCH_UP = "searchup";
	public static final String OP_SAVE = "save";
	/**
	 * Action id given to the data picker's close callback; closedCallBack matches on it to route
	 * the returned rows to fillbackSelectedData.
	 */
	public static final String ACTION_OPENDATAF7 = "openDataF7";

	private static final String SOURCE_TYPE = "sourcetype";
	/**
	 * Page cache key that propertyChanged sets to "true" when number, name, parent, accounting org
	 * or duty changes; the save reference check runs only when it holds "true".
	 */
	private static final String CHANGE_FIELD = "changeFiled";

	/**
	 * Mapping entity queried by searchUpMappingBill and written by setCostCenterSourceMap, keyed
	 * by its costcenter field.
	 */
	public static final String ENTITY_COSTCENTERSOURCE_MAP = "bos_costcentersourcemap";

	/**
	 * The same pattern appears as a literal in parseDate.
	 */
	public static final String DATE_TO_STRING_DETAIAL_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Attaches filters and checks to the parent and data pickers before they open.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		ParentBasedataEdit parentEdit = this.getControl("parent");
		parentEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent event) {
				// 1.不能为自己下级
				// !=自己 and not like 自己+分隔符+'%'
				Object longNumber = getModel().getValue("longnumber");
				// With a blank long number the parent picker opens with no filter.
				if (StringUtils.isNotBlank(longNumber)) {
					ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
					QFilter longnumberFilter = new QFilter("longnumber", "!=", longNumber);
					// For long number 01 and separator s, this excludes 01 itself and anything
					// starting with 01s, such as 01s02, but keeps 010, because the separator must
					// follow.
					QFilter subFilter = new QFilter("longnumber", "not like",
							longNumber + CostCenterTreeUtils.getLongNumberDML() + "%");
					longnumberFilter = longnumberFilter.and(subFilter);
					listShowParameter.getListFilterParameter().getQFilters().add(longnumberFilter);
				}
			}
		});

		ItemClassEdit dataEdit = this.getControl("data");
		dataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent event) {

				// 展示数据
				EntryGrid eg = CostCenterFormPlugin.this.getControl("entryentity");
				// fillbackSelectedData reads the focus row again when the picker closes, so it
				// relies on the same row still having focus.
				int focusRowIndex = eg.getEntryState().getFocusRow();
				DynamicObject focusRowData = CostCenterFormPlugin.this.getModel()
						.getEntryRowEntity("entryentity", focusRowIndex);
				// 如果没有选中行则不能添加
				if (focusRowData == null) {
					event.setCancel(true);
					CostCenterFormPlugin.this.getView().showTipNotification(ResManager.loadKDString("请选中要添加来源数据的行",
							"CostCenterFormPlugin_0", "bd-assistant-formplugin", new Object[0]));
					return;
				}
				// 获取控件的值
				DynamicObject sourceTypeObj = focusRowData.getDynamicObject("sourcetype");
				// A row without a source type gets no picker; fillbackSelectedData depends on
				// this, because it reads the source type without a null check.
				if (sourceTypeObj == null) {
					event.setCancel(true);
					CostCenterFormPlugin.this.getView()
							.showTipNotification(ResManager.loadKDString("请先选择来源类型", "CostCenterFormPlugin_1",
									"bd-assistant-formplugin", new Object[0]));
					return;
				}

				ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
				// Several records may be picked; the extras spill into other rows, as
				// fillbackSelectedData describes.
				listShowParameter.setMultiSelect(true);
				listShowParameter
						.setCloseCallBack(new CloseCallBack(CostCenterFormPlugin.this, CostCenterFormPlugin.ACTION_OPENDATAF7));
			}
		});
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		if (CostCenterFormPlugin.ACTION_OPENDATAF7.equals(actionId)) {
			// Null or empty when the picker closes with nothing chosen; fillbackSelectedData then
			// returns at once.
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
			fillbackSelectedData(selectedRows);
		}
	}

	/**
	 * Writes picked ids in selection order: the first to the focused row, then to other rows with
	 * the same source type and empty data, and any left over to new rows. Example: four picks,
	 * focus on row 0, and row 2 empty with the same type gives row 0 pick 1, row 2 pick 2, and two
	 * new rows picks 3 and 4.
	 */
	private void fillbackSelectedData(ListSelectedRowCollection selectedRows) {
		if (selectedRows == null || selectedRows.isEmpty()) {
			return;
		}
		EntryGrid eg = this.getControl("entryentity");
		int focusRowIndex = eg.getEntryState().getFocusRow();
		DynamicObject focusRowData = this.getModel().getEntryRowEntity("entryentity", focusRowIndex);

		DynamicObject sourceTypeObj = focusRowData.getDynamicObject("sourcetype");
		long currentSourceTypeId = sourceTypeObj.getLong("id");
		DynamicObject bizObj = sourceTypeObj.getDynamicObject("bizobject");
		// Without a business object on the source type nothing is written, not even to the focused
		// row.
		if (bizObj == null) {
			return;
		}
		String bizObjNumber = bizObj.getString("number");

		List<String> selectedIds = new ArrayList<>(selectedRows.size());
		// Only the first selected row is written at once; every later id is queued for the loops
		// below.
		boolean isSettedFocusRow = false;
		for (ListSelectedRow row : selectedRows) {
			if (isSettedFocusRow) {
				selectedIds.add(row.getPrimaryKeyValue().toString());
			} else {
				isSettedFocusRow = true;
				getModel().setValue("data", row.getPrimaryKeyValue(), focusRowIndex);
			}
		}
		if (!selectedIds.isEmpty()) {
			DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
			int entryRowIndex = -1;
			for (DynamicObject entityRow : entryentity) {
				entryRowIndex++;
				if (focusRowIndex == entryRowIndex) {
					continue;
				}
				// Rows that already hold data keep it.
				DynamicObject dataObj = entityRow.getDynamicObject("data");
				if (dataObj != null) {
					// 来源数据不为空者不填充
					continue;
				}

				DynamicObject sourcetypeObj = entityRow.getDynamicObject("sourcetype");
				if (sourcetypeObj == null) {
					continue;
				}

				// A row is filled only when its source type id matches the focused row's.
				if (currentSourceTypeId != sourcetypeObj.getLong("id")) {
					continue;
				}

				// 获取一个id，并清除
				getModel().setValue("data", selectedIds.get(0), entryRowIndex);
				// Taking ids from the front keeps selection order; the break stops the scan once
				// the queue is empty.
				selectedIds.remove(0);

				if (selectedIds.isEmpty()) {
					break;
				}
			}
		}

		int remindCount = selectedIds.size();
		if (remindCount != 0) {
			getPageCache().put("isLoadData", "1");
			// Exactly as many rows are created as ids remain, so the loop uses every created row.
			int[] newRowIndexArr = getModel().batchCreateNewEntryRow("entryentity", remindCount);
			for (int newRowIndex : newRowIndexArr) {
				// Each new row copies the focused row's source type and business object number
				// before its data id is set, so it matches the focused row.
				getModel().setValue("sourcetype", currentSourceTypeId, newRowIndex);
				getModel().setValue("sourcetypeobj", bizObjNumber, newRowIndex);
				getModel().setValue("data", selectedIds.get(0), newRowIndex);
				selectedIds.remove(0);
				if (selectedIds.isEmpty()) {
					break;
				}
			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if (OP_SAVE.equals(operateKey)) {
			// A null or zero key means the record has not been saved yet, so the reference and
			// cost-object checks are skipped.
			Long costCenterId = (Long) getModel().getDataEntity().getPkValue();
			if (costCenterId != null && costCenterId != 0) {
				// 是否启用版本和旧数据,职能变更后，成本中心成本中心是否下游引用
				boolean isEnableNameVersion = BaseDataServiceHelper.isEnableNameVersion("bos_costcenter");
				String dataChange = getPageCache().get(CHANGE_FIELD);
				// The reference check runs only when name versioning is on for bos_costcenter, a
				// tracked field has changed, and the parameter checkCostCenterReference is "1"
				// (default "0").
				if (isEnableNameVersion && "true".equals(dataChange)
						&& "1".equals(CostCenterTreeUtils.getCadBgParamForString("checkCostCenterReference", "0"))) {
					// References from cost center source rows and from other cost centers are
					// ignored, so only references from other entities block the save.
					List<String> ignoreRefEntityIds = new ArrayList<>();
					ignoreRefEntityIds.add("bos_costcentersource");
					ignoreRefEntityIds.add("bos_costcenter");
					Map<Object, BaseDataCheckRefrenceResult> referenceResultMap = BaseDataRefrenceHelper
							.checkRefrenced("bos_costcenter", new Object[] { costCenterId }, ignoreRefEntityIds, null,
									null);
					if (!CollectionUtils.isEmpty(referenceResultMap)) {
						args.setCancel(true);
						String tip = ResManager.loadKDString("保存失败。有业务发生的成本中心不允许修改。",
								"CostCenterFormPlugin_2", "bd-assistant-formplugin", new Object[0]);
						StringBuilder sb = new StringBuilder();
						for (BaseDataCheckRefrenceResult baseData : referenceResultMap.values()) {

							// Reference keys are joined with ";" for the log, while the user sees
							// only the generic tip.
							sb.append(baseData.getRefenceKey()).append(";");
						}
						logger.info("referenceResultMap -> {}", sb.toString());
						this.getView().showTipNotification(tip);
						return;
					}
				}
				
				// 如果职能发生变化则判断该成本中心存在成本核算中不允许修改成本中心类型
				String orgDutyChange = getPageCache().get("orgdutychange");
				if ("true".equals(orgDutyChange)) {
					// 判断该成本中心存在成本核算中不允许修改成本中心类型
					QFilter qFilter = new QFilter("costcenter", "=", costCenterId);
					// A duty change is refused when any cad_costobject row points to this cost
					// center.
					boolean isExist = QueryServiceHelper.exists("cad_costobject", qFilter.toArray());
					if (isExist) {
						this.getView().showTipNotification(
								ResManager.loadKDString("保存失败，成本中心已存在成本核算对象，不允许修改成本中心类型。",
										"CostCenterFormPlugin_6", "bd-assistant-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
			// Reached for new and existing records alike, unless an earlier check has already
			// cancelled and returned.
			checkSourceTypeData(args);

		} else if (OP_SEARCH_UP.equals(operateKey)) {
			// 根据当前成本中心，查到对应成本中心映射，如果有展示出来

			this.searchUpMappingBill();
		}
	}

	/**
	 * Opens a list of the mapping records for this cost center in a new main tab, passing their
	 * keys as the custom parameter costCenterMapIds. It shows a tip instead when the record is
	 * unsaved or has no mappings.
	 */
	private void searchUpMappingBill() {
		Long costCenterId = (Long) getModel().getDataEntity().getPkValue();
		if (costCenterId == null || costCenterId == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("联查映射配置的成本中心不能为空。", "CostCenterFormPlugin_3",
							"bd-assistant-formplugin", new Object[0]));
			return;
		}
		QFilter qFilter = new QFilter("costcenter", "=", costCenterId);
		List<Object> costCenterMapIds = QueryServiceHelper.queryPrimaryKeys(ENTITY_COSTCENTERSOURCE_MAP,
				qFilter.toArray(), null, -1);
		if (CollectionUtils.isEmpty(costCenterMapIds)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前成本中心未关联有成本中心映射配置。",
							"CostCenterFormPlugin_4", "bd-assistant-formplugin", new Object[0]));
			return;
		}
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId(ENTITY_COSTCENTERSOURCE_MAP);
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listShowParameter.setShowFilter(false);
		listShowParameter.setShowQuickFilter(false);// 隐藏快速过滤栏
		listShowParameter.setCustomParam("costCenterMapIds", costCenterMapIds);
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		String appId = this.getView().getFormShowParameter().getAppId();

		// The accounting org becomes mandatory only when the form is opened from the sca or aca
		// app.
		if (StringUtils.equals("sca", appId) || StringUtils.equals("aca", appId)) {
			BasedataEdit accountOrgEdit = this.getControl("accountorg");
			accountOrgEdit.setMustInput(true);
		}

		// A new record's key is 0, so setDataSourceEntry returns without loading anything.
		String costCenterID = this.getModel().getDataEntity().getPkValue().toString();
		this.setDataSourceEntry(costCenterID);

		this.lockRootParent();

		// Clears the dirty flag that the setValue calls above raise, so merely opening the form
		// does not count as an edit.
		this.getModel().setDataChanged(false);
	}

	/**
	 * A new record becomes the root when no cost center has parent 0: its parent is disabled and
	 * optional, and its id is preset. An existing record without a parent keeps its parent
	 * disabled and optional. Every other record has a mandatory, enabled parent.
	 */
	private void lockRootParent() {
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		boolean isParentMustInput = true;
		if (StringUtils.isBlank(pkValue) || "0".equals(pkValue.toString())) {
			QFilter parentFilter = new QFilter("parent", "=", 0L);

			QFilter[] qFilters = new QFilter[] { parentFilter };
			if (!QueryServiceHelper.exists("bos_costcenter", qFilters)) {
				isParentMustInput = false;
				this.getView().setEnable(Boolean.FALSE, new String[] { "parent" });
				// Fixed id given to the first root cost center.
				this.getModel().setValue("id", 100000L);
			}
		} else {
			DynamicObject parentObj = (DynamicObject) this.getModel().getValue("parent");

			if (parentObj == null) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "parent" });
				isParentMustInput = false;
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] { "parent" });
			}
		}
		ParentBasedataEdit parentEdit = this.getControl("parent");
		parentEdit.setMustInput(isParentMustInput);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String proName = e.getProperty().getName();
		switch (proName) {
		// Re-syncs the focused row's business object type after its source type changes.
		case SOURCE_TYPE:
			// 当配置毕操对象改变，需要重新加载基础资料
			this.changeSourceTypeBizObject();
			break;
		case "number":
		case "name":
		case "parent":
		case "accountorg":
			getPageCache().put(CHANGE_FIELD, "true");
			break;
		case "orgduty":
			getPageCache().put(CHANGE_FIELD, "true");
			// A duty change raises both flags: the general change flag and the one that triggers
			// the cost-object check on save.
			getPageCache().put("orgdutychange", "true");
			break;
		default:
			break;
		}
	}

	/**
	 * 加载来源单据配置对象
	 * 
	 * @param bizObjNumber 业务实体
	 */
	private void loadSourceTypeBizObject(String bizObjNumber) {
		// 当单据配置毕操对象为空的时候，直接返回
		if (StringUtils.isBlank(bizObjNumber)) {
			return;
		}

		ItemClassTypeEdit typeEdit = (ItemClassTypeEdit) this.getControl("sourcetypeobj");
		if (typeEdit == null) {
			return;
		}
		ItemClassTypeProp typeProp = (ItemClassTypeProp) typeEdit.getProperty();
		Map<String, DynamicObjectType> itemTypeMap = typeProp.getItemTypes();

		// 当前要加载的类型是否在缓存里面，在return,不在再加进去
		if (itemTypeMap == null || itemTypeMap.containsKey(bizObjNumber)) {
			return;
		}
		typeProp.setItemType(EntityMetadataCache.getDataEntityType(bizObjNumber));
	}

	/**
	 * After every operation the focused row's type is re-synced; after a successful save the entry
	 * is reloaded and a mapping is created when none exists.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs adoe) {
		super.afterDoOperation(adoe);
		// 加载来源类型的业务对象
		this.changeSourceTypeBizObject();

		if (adoe.getOperateKey().equals("save") && adoe.getOperationResult().isSuccess()) {
			String costCenterID = this.getModel().getDataEntity().getPkValue().toString();
			this.setDataSourceEntry(costCenterID);
			this.setCostCenterSourceMap(costCenterID);

			this.getModel().setDataChanged(false);
		}
	}

	// 设置成本中心映射关系表
	private void setCostCenterSourceMap(String costCenterID) {
		// An existing mapping is left untouched; a mapping is created only when none refers to
		// this cost center.
		final QFilter qFilter = new QFilter("costcenter", "=", Long.parseLong(costCenterID));
		final boolean isExitSourceMap = QueryServiceHelper.exists(ENTITY_COSTCENTERSOURCE_MAP, qFilter.toArray());
		if (!isExitSourceMap) {
			final DynamicObjectCollection entryEntity = this.getModel()
					.getEntryEntity("entryentity");
			// An empty entry produces no mapping record.
			if (entryEntity != null && entryEntity.size() > 0) {
				final DynamicObject costCenterSourceMap = BusinessDataServiceHelper
						.newDynamicObject(ENTITY_COSTCENTERSOURCE_MAP);
				costCenterSourceMap.set("number", this.getModel().getValue("number"));
				costCenterSourceMap.set("name", this.getModel().getValue("name"));
				costCenterSourceMap.set("costcenter", Long.parseLong(costCenterID));
				costCenterSourceMap.set("longnumber", this.getModel().getValue("longnumber"));
				costCenterSourceMap.set("parent", this.getModel().getValue("parent"));
				costCenterSourceMap.set("effectdate", getDeFaultEffectDate());
				costCenterSourceMap.set("expdate", getDeFaultExpDate());
				costCenterSourceMap.set("creator", this.getModel().getValue("creator"));
				costCenterSourceMap.set("createtime", this.getModel().getValue("createtime"));
				final DynamicObjectCollection mapEntryEntity = costCenterSourceMap
						.getDynamicObjectCollection("entryentity");
				for (final DynamicObject entry : entryEntity) {
					final DynamicObject sourceType = entry.getDynamicObject("sourcetype");
					final DynamicObject sourceData = entry.getDynamicObject("data");
					// Rows lacking a source type or data are skipped, so the mapping may hold
					// fewer rows than the entry.
					if (sourceType == null || sourceData == null) {
						continue;
					}
					final DynamicObject mapEntry = mapEntryEntity.addNew();
					// The map stores the source type's number, not the source type object.
					mapEntry.set("sourcetype", sourceType.get("number"));
					mapEntry.set("sourcedata", sourceData);
				}
				SaveServiceHelper.save(new DynamicObject[] { costCenterSourceMap });
				return;
			}
		}

	}

	private static Date getDeFaultEffectDate() {
		// The default validity runs from the start of 2000-01-01 to the end of 2999-12-31.
		return parseDate("2000-01-01 00:00:00");
	}

	private static Date getDeFaultExpDate() {
		return parseDate("2999-12-31 23:59:59");
	}

	/**
	 * Returns null after logging when the text does not match yyyy-MM-dd HH:mm:ss; it builds a new
	 * formatter on each call.
	 */
	public static Date parseDate(String dateStr) {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = simpleDateFormat.parse(dateStr);
		} catch (ParseException e) {
			logger.error(e);
		}
		return date;
	}

	private void setDataSourceEntry(String costCenterID) {
		// "0" marks an unsaved record, which has no stored sources.
		if ("0".equals(costCenterID)) {
			return;
		}
		QFilter[] filters = {
				new QFilter("costcenter.id", "=", Long.valueOf(costCenterID))};
		// The business object number is aliased as bizobjnumber so each row can register its type
		// before its data is set.
		String selectFields = "id,costcenter,sourcetype,sourcetype.bizobject.number bizobjnumber,data";
		DynamicObjectCollection col = QueryServiceHelper.query("bos_costcentersource", selectFields, filters);
		if (!col.isEmpty()) {
			int entrySize;
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			// Existing entry rows are reused and overwritten in order when there is one for each
			// stored source. Otherwise (an empty entry, or rows left blank or repeated that were not
			// stored) the entry is rebuilt from the stored sources, so no row is left over.
			if (entryEntity != null && entryEntity.size() == col.size()) {
				entrySize = entryEntity.size();
			} else {
				entrySize = col.size();
				getModel().deleteEntryData("entryentity");
				getModel().batchCreateNewEntryRow("entryentity", entrySize);
			}

			// Both bounds are checked, so the loop stays within the stored sources even when the
			// entry keeps its existing rows.
			for (int index = 0; index < entrySize && index < col.size(); index++) {
				DynamicObject object = col.get(index);
				if (object == null) {
					continue;
				}

				getPageCache().put("isLoadData", "1");
				getModel().setValue("entryid", object.get("id"), index);
				getModel().setValue("sourcetype", object.get("sourcetype"), index);
				String bizObjNumber = object.getString("bizobjnumber");
				// The type is registered before sourcetypeobj and data are set, so the data id can
				// be resolved against that entity.
				this.loadSourceTypeBizObject(bizObjNumber);
				getModel().setValue("sourcetypeobj", bizObjNumber, index);
				getModel().setValue("data", Long.valueOf(object.getLong("data")), index);
			}
		}
	}

	/**
	 * 来源单据改变为毕操对象跟着改变
	 */
	private void changeSourceTypeBizObject() {
		EntryGrid entryentityObj = this.getControl("entryentity");
		int focusRowIndex = entryentityObj.getEntryState().getFocusRow();
		// 如果没有选中行,不处理
		if (focusRowIndex < 0) {
			return;
		}

		DynamicObject focusRowObj = this.getModel().getEntryRowEntity("entryentity", focusRowIndex);
		if (focusRowObj == null) {
			return;
		}

		// 来源单据不为空的情况下，把毕操对象的类型填写成来源单据的单据毕操对象
		DynamicObject sourcetype = focusRowObj.getDynamicObject("sourcetype");
		if (sourcetype == null) {
			return;
		}

		DynamicObject bizobject = sourcetype.getDynamicObject("bizobject");
		if (bizobject == null) {
			return;
		}

		String bizObjNumber = bizobject.getString("number");
		this.loadSourceTypeBizObject(bizObjNumber);
		getModel().setValue("sourcetypeobj", bizObjNumber, focusRowIndex);
	}

	/**
	 * On save, collects the entry's data ids and looks up source rows of other cost centers that
	 * use them. The first entry row whose source type and data both match such a row cancels the
	 * save, and the tip lists those cost centers. Later conflicting rows are not reported.
	 */
	private void checkSourceTypeData(BeforeDoOperationEventArgs args) {
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		// The set drops duplicate ids before they go into the "in" filter.
		Set<Long> dataId = new HashSet<>(16);
		entry.forEach(p -> {
			dataId.add(p.getLong("data.id"));
		});
		if (dataId.size() == 0) {
			return;
		}

		String costCenterId = this.getModel().getDataEntity().getPkValue().toString();
		// The record's own source rows are excluded, so saving it again does not clash with
		// itself.
		QFilter qfCostCenter = new QFilter("costcenter", "!=", Long.valueOf(costCenterId));
		QFilter qfDataId = new QFilter("data", "in", dataId.toArray());
		DynamicObjectCollection centerSource = QueryServiceHelper.query("bos_costcentersource",
				"costcenter.name,sourcetype,data", new QFilter[] { qfCostCenter, qfDataId });
		if (centerSource == null || centerSource.size() == 0) {
			return;
		}

		for (int i = 0; i < entry.size(); i++) {
			DynamicObject curRow = entry.get(i);
			if (centerSource.stream()
					.filter(p -> p.getLong("sourcetype") == curRow.getLong("sourcetype.id")
							&& p.getLong("data") == curRow.getLong("data.id"))
					.count() == 0) {
				continue;
			}

			args.setCancel(true);
			StringBuilder sg = new StringBuilder();
			centerSource.stream()
					.filter(p -> p.getLong("sourcetype") == curRow.getLong("sourcetype.id")
							&& p.getLong("data") == curRow.getLong("data.id"))
					.forEach(p -> sg.append(p.getString("costcenter.name")).append('、'));

			String tip = String.format(
					ResManager.loadKDString(
							"保存失败。业务信息中第%1$s行%2$s所选的来源数据已经被成本中心（%3$s） 引用，请重新选择。",
							"CostCenterFormPlugin_5", "bd-assistant-formplugin", new Object[0]),
					i + 1, curRow.getString("sourcetype.name"), sg.substring(0, sg.length() - 1));

			this.getView().showTipNotification(tip);
			break;
		}

	}
	
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		// Adds addtype with the literal value "execl" to the incoming import data before it is
		// processed.
		sourceData.put("addtype", "execl");
	}

}
