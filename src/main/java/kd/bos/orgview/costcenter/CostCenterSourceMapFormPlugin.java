/*
 * Maintains records that map a cost center to entry rows of source data, and controls how the form
 * behaves around them. The cost center picker excludes cost centers that already have a mapping
 * record. New records take their cost center from a custom show parameter and get a fixed default
 * effective date. Once a saved cost center is referenced by downstream documents, save, delete and
 * editing are locked and only the change operation remains. Entry rows show the source data name,
 * and for work center sources also the production organization. On import, ambiguous source data
 * matches are narrowed by the row's production organization.
 */
package kd.bos.orgview.costcenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CostCenterSourceMapFormPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(CostCenterSourceMapFormPlugin.class);
	public static final String ENTITY_COSTCENTERSOURCE_MAP = "bos_costcentersourcemap";
	public static final String DATE_TO_STRING_DETAIAL_PATTERN = "yyyy-MM-dd HH:mm:ss";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit costCenterEdit = this.getControl("costcenter");
		// Runs every time the cost center picker opens, so the exclusion list is rebuilt each time
		// from all mapping records, with no filter.
		costCenterEdit.addBeforeF7SelectListener(arg -> {
			DataSet costCenterSource = QueryServiceHelper.queryDataSet("CostCenterSourceFormPlugin.queryCostCenter",
					ENTITY_COSTCENTERSOURCE_MAP, "costcenter", null, null);
			// A set removes duplicates when several mapping records share one cost center.
			Set<Long> costCenterIds = new HashSet<>(16);
			for (Row row : costCenterSource) {
				costCenterIds.add(row.getLong("costcenter"));
			}
			// The dataset is closed once all ids have been read.
			costCenterSource.close();
			// The "not in" filter is only added when at least one id was found, so an empty
			// mapping table leaves the picker unfiltered.
			if (costCenterIds.size() > 0) {
				QFilter qFilter = new QFilter("id", "not in", costCenterIds);
				// The cast assumes the picker opens as a list, which is where the extra filter is
				// placed.
				ListShowParameter listShowParameter = (ListShowParameter) arg.getFormShowParameter();
				listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The opening view may pass a cost center under the custom parameter "costcenter", and it
		// is prefilled only when present.
		Object costCenter = formShowParameter.getCustomParam("costcenter");
		if (costCenter != null) {
			this.getModel().setValue("costcenter", costCenter);
		}
		// 默认生效日期都为启用日期
		this.getModel().setValue("effectdate", getDeFaultEffectDate());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// initForm runs before the row names are filled in, and the row-name step writes model
		// values.
		initForm();
		setSourceDataName();
		// Those writes would otherwise mark a freshly loaded record as modified.
		this.getModel().setDataChanged(false);
	}

	private void initForm() {
		OperationStatus os = this.getView().getFormShowParameter().getStatus();
		// New records skip the reference check, so they always stay fully editable.
		boolean isAddNew = OperationStatus.ADDNEW.equals(os);
		boolean hasBusiness = false;
		DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
		if (costCenter != null && !isAddNew) {
			hasBusiness = hasBusiness(costCenter.getLong("id"));
		}
		// A referenced cost center swaps save/delete for change and disables the header fields and
		// the entry grid.
		this.getView().setVisible(!hasBusiness, "bar_save", "bar_delete");
		this.getView().setVisible(hasBusiness, "bar_change");
		this.getView().setEnable(!hasBusiness, "number", "name", "costcenter", "sourcetype", "effectdate", "addrow",
				"deleterow", "entryentity");
	}

	/**
	 * The record counts as referenced if any one of several document types points at this cost
	 * center id. All the existence queries run before the OR is taken.
	 */
	private boolean hasBusiness(long costCenterId) {
		// 判断成本中心是不是被成本核算单据引用，如果被引用，则成本中心属性不能直接修改，必须要走变更
		QFilter costCenterQFilter = new QFilter("entry.ecostcenter", "=", costCenterId);
		boolean isExistCostRecord = false;
		// 参数设置是否校验成本核算单据为否，则默认没有业务数据
		if ("1".equals(CostCenterTreeUtils.getCadBgParamForString("checkCostRecordReference", "0"))) {
			isExistCostRecord = QueryServiceHelper.exists("cal_costrecord_subentity",
					new QFilter[] { costCenterQFilter });
		}

		// 判断是否被成本结转引用
		costCenterQFilter = new QFilter("entryentity.ecostcenter", "=", costCenterId);
		boolean isExistCostAdjust = QueryServiceHelper.exists("cal_costadjust_subentity",
				new QFilter[] { costCenterQFilter });

		// 判断是否被成本对象引用
		costCenterQFilter = new QFilter("costcenter", "=", costCenterId);
		// This filter on field "costcenter" is reused for the remaining four queries.
		boolean isExistCostObject = QueryServiceHelper.exists("cad_costobject",
				new QFilter[] { costCenterQFilter });

		// 判断是否被计划产出作业单引用
		boolean isExistPlan = QueryServiceHelper.exists("cad_plannedoutputbill",
				new QFilter[] { costCenterQFilter });

		// 判断是否被实际产出作业单引用
		boolean isExistFact = QueryServiceHelper.exists("cad_factnedoutputbill",
				new QFilter[] { costCenterQFilter });
		// 资源核算/物料归集单引用
		boolean isExistResource = QueryServiceHelper.exists("sca_resourceuse", new QFilter[] { costCenterQFilter });
		boolean isExistMat = QueryServiceHelper.exists("aca_matusecollect", new QFilter[] { costCenterQFilter });

		return isExistCostRecord || isExistCostAdjust || isExistCostObject || isExistPlan || isExistFact
				|| isExistResource || isExistMat;
	}

	// 设置来源数据名称，工作中心来源同时设置生产组织
	private void setSourceDataName() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (entryEntity != null) {
			// Rows are addressed by index, so each setValue writes to the matching grid row.
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject sourceData = entryEntity.get(i).getDynamicObject("sourcedata");
				if (sourceData != null) {
					this.getModel().setValue("sourcedataname", sourceData.get("name"), i);
				}
				String sourceType = entryEntity.get(i).getString("sourcetype");
				// Only rows whose source type is the work center entity, and which have source
				// data, look up a production organization.
				if (!StringUtils.isBlank(sourceType) && "mpdm_workcentre".equals(sourceType) && sourceData != null) {
					long workCenterId = sourceData.getLong("id");
					if (workCenterId != 0) {
						QFilter qFilter = new QFilter("id", "=", workCenterId);
						// Each qualifying row makes its own query, reading the work center's
						// createorg.
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("mpdm_workcentre", "createorg",
								new QFilter[] { qFilter });
						if (dynamicObject != null) {
							// The work center's creating organization is written into the row's
							// manuorg.
							this.getModel().setValue("manuorg", dynamicObject.getLong("createorg"), i);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取默认的生效日期
	 * 
	 * @return
	 */
	private static Date getDeFaultEffectDate() {
		// Parsed with the local time zone. parseDate returns null if the pattern does not match,
		// so a changed literal could leave the effective date empty.
		return parseDate("2000-01-01 00:00:00");
	}

	/**
	 * @Description 获得某一天的开始时间
	 * @param d
	 * @return
	 */
	public static Date getDayStartTime(Date d) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		// Keeps the year, month and day and sets the time to midnight.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0,
				0, 0);
		// The millisecond field is cleared separately because the set call above does not touch
		// it.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * @Description 字符串转换为时间格式
	 * @param dateStr
	 * @return
	 */
	public static Date parseDate(String dateStr) {
		// A new formatter is built on each call rather than shared, since SimpleDateFormat is not
		// thread-safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TO_STRING_DETAIAL_PATTERN);
		Date date = null;
		try {
			date = simpleDateFormat.parse(dateStr);
		} catch (ParseException e) {
			// A parse failure is only logged, and the method returns null.
			logger.error(e);
		}
		return date;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		switch (proName) {
		case "sourcedata":
			// For a source data change, only rows whose new value is null are cleared, and then
			// names and production organizations are refreshed for every row.
			clearSourceField(e, false);
			setSourceDataName();
			break;
		case "sourcetype":
			// A source type change clears the source data and name on every changed row, whatever
			// the new value is.
			clearSourceField(e, true);
			break;
		default:
			break;
		}
	}

	/**
	 * 清空sourcedata和sourcedataname
	 * 
	 * @param e
	 */
	private void clearSourceField(PropertyChangedArgs e, boolean isSourceType) {
		// The writes run between beginInit and endInit. updateView is then called per row and
		// field so the cleared cells are shown.
		this.getModel().beginInit();
		ChangeData[] changeSet = e.getChangeSet();
		int count = changeSet.length;

		for (int index = 0; index < count; ++index) {
			ChangeData changeData = changeSet[index];
			Object newValue = changeData.getNewValue();
			if (newValue == null || isSourceType) {
				int rowIndex = changeData.getRowIndex();
				this.getModel().setValue("sourcedata", null, rowIndex);
				this.getModel().setValue("sourcedataname", null, rowIndex);
				this.getView().updateView("sourcedata", rowIndex);
				this.getView().updateView("sourcedataname", rowIndex);
			}
		}
		this.getModel().endInit();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		switch (operateKey) {
		case "change":
			// 设置单据编号开始
			Object costCenter = this.getModel().getValue("costcenter");
			// 判断单据编号是否重复
			if (costCenter != null) {
				// 获取所有同成本中心的所有数据
				QFilter qFilter = new QFilter("costcenter", "=", ((DynamicObject) costCenter).getLong("id"));
				// Counts all mapping records with the same cost center, including this one.
				List<Object> costCenterMapIds = QueryServiceHelper.queryPrimaryKeys(ENTITY_COSTCENTERSOURCE_MAP,
						qFilter.toArray(), null, -1);
				Object number = this.getModel().getValue("number");
				if (number != null) {
					// The new number is the old number plus "-" and that count plus one. Example:
					// number "CC01" with two existing records gives "CC01-3".
					String changeNumber = String.format("%s-%s", number, (costCenterMapIds.size() + 1));
					QFilter numberQFilter = new QFilter("number", "=", changeNumber);
					if (QueryServiceHelper.exists(ENTITY_COSTCENTERSOURCE_MAP, numberQFilter.toArray())) {
						// If that number is taken, "-1" is appended once, giving "CC01-3-1", and
						// the result is not checked again.
						changeNumber = String.format("%s-%s", changeNumber, 1);
					}
					this.getModel().setValue("number", changeNumber);
				}
			}

			// 设置单据编号结束
			this.getModel().setValue("changer", RequestContext.get().getUserId());
			// 编码、名称、成本中心为不可编辑
			this.getView().setEnable(false, "number", "name", "costcenter");

			// 变更时，单据的生效日期默认为做变更操作的当天
			this.getModel().setValue("effectdate", getDayStartTime(new Date()));
			// 变更完成，设置单据未改变
			this.getModel().setDataChanged(false);
			break;
		case "save":
			// 单据保存后，对表单进行初始化
			initForm();
			break;
		case "new_delete":
			// 删除操作成功提示
			OperationResult operationResult = e.getOperationResult();
			// 是否操作成功
			if (operationResult.isSuccess()) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("删除成功", "CostCenterSourceMapFormPlugin_0",
								"bd-assistant-formplugin", new Object[0]));
				// The view is refreshed only when the delete succeeded.
				this.getView().invokeOperation("refresh");
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		super.queryImportBasedata(e);
		Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
		for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
			List<Object> baseData = entry.getValue();
			BasedataItem basedataItem = entry.getKey();
			// 辅助资源检索多条记录设置
			if (baseData != null && baseData.size() > 1 && "sourcedata".equals(basedataItem.getFieldKey())) {
				Object source = e.getSource();
				// The event source is cast to RowMapper to read the imported row's raw values.
				Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
				// 获取生产组织信息
				Map<String, Object> manuOrgMap = (Map<String, Object>) sourceObj.get("manuorg");
				long manuOrgId = 0L;
				if (manuOrgMap != null) {
					Object id = manuOrgMap.get("id");
					if (id != null) {
						// The id is converted through its string form, whatever type the import
						// supplied.
						manuOrgId = Long.parseLong(String.valueOf(id));
					}
					// 取编码
					if (manuOrgId == 0L) {
						String manuOrgNum = String.valueOf(manuOrgMap.get("number"));
						QFilter numberQFilter = new QFilter("number", "=", manuOrgNum);
						DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", numberQFilter.toArray());
						if (manuOrg != null) {
							manuOrgId = manuOrg.getLong("id");
						}
					}
				}
				if (manuOrgId != 0L) {
					// 根据生产组织过滤辅助资源
					List<QFilter> allQf = new ArrayList<>(2);
					// Candidates are restricted to records created by the row's production
					// organization, and to the searched number when the search key is "number".
					allQf.add(new QFilter("createorg", "=", manuOrgId));
					if ("number".equals(basedataItem.getSearchKey())) {
						allQf.add(new QFilter("number", "=", basedataItem.getSearchValue()));
					}
					DynamicObject workCenter = QueryServiceHelper.queryOne(basedataItem.getEntityNumber(), "id",
							allQf.toArray(new QFilter[0]));
					if (workCenter != null) {
						// Only the id found is kept. Example: work centers numbered W1 under two
						// organizations both match, and the row's manuorg leaves one. If nothing
						// is found, the list stays as it was.
						baseData.retainAll(Collections.singletonList((Long) workCenter.getLong("id")));
					}
				}
			}
		}
	}

}
