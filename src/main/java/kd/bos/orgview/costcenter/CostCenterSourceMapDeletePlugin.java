/*
 * Guards and cleans up the deletion of cost-center source map records. The validator rejects a
 * record whose cost center already appears in cost records, cost adjustments, cost objects,
 * planned or actual output bills, resource use or material use dated on or after the record's
 * effectdate. Inside the delete transaction, the records' bos_costcentersourcemap rows are deleted
 * by id, and the cached entry for each entry row's source is removed from the "macc" app cache.
 * onPreparePropertys requests the fields that both steps read.
 */
package kd.bos.orgview.costcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 成本中心删除插件
 *
 */
public class CostCenterSourceMapDeletePlugin extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(CostCenterSourceMapDeletePlugin.class);
	private static final String ENTITY_COSTCENTERSOURCE_MAP = "bos_costcentersourcemap";
	
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                for (ExtendedDataEntity data : dataEntities) {
                    checkUseData(data);
                }
            }

			private void checkUseData(ExtendedDataEntity data) {
				DynamicObject dataEntity = data.getDataEntity();
				DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
				// A record with no cost center passes this check.
				if (costCenter == null) {
					return;
				}

				Date effectDate = dataEntity.getDate("effectdate");

				long costCenterId = costCenter.getLong("id");

				QFilter costCenterQFilter = new QFilter("entry.ecostcenter", "=", costCenterId);
				// Most checks compare bookdate with effectdate; only the planned output bill check
				// uses bizdate.
				QFilter bookDateQFilter = new QFilter("bookdate", ">=", effectDate);
				QFilter bizDateQFilter = new QFilter("bizdate", ">=", effectDate);
                boolean isExistCostRecord = false;
                // The cost record check runs only when the checkCostRecordReference parameter
                // reads "1"; with the default "0" it counts as no reference.
                if ("1".equals(CostCenterTreeUtils
                        .getCadBgParamForString("checkCostRecordReference", "0"))) {
                    isExistCostRecord = QueryServiceHelper
                            .exists("cal_costrecord_subentity", new QFilter[] {costCenterQFilter, bookDateQFilter});
                }
				// Each entity stores the cost center under a different field path, so the filter
				// is rebuilt before each group of checks.
				costCenterQFilter = new QFilter("entryentity.ecostcenter", "=", costCenterId);
				boolean isExistCostAdjust = QueryServiceHelper.exists("cal_costadjust_subentity",
						new QFilter[] { costCenterQFilter, bookDateQFilter });

				costCenterQFilter = new QFilter("costcenter", "=", costCenterId);
				boolean isExistCostObject = QueryServiceHelper.exists("cad_costobject",
						new QFilter[] { costCenterQFilter, bookDateQFilter });
				boolean isExistPlan = QueryServiceHelper.exists("cad_plannedoutputbill",
						new QFilter[] { costCenterQFilter, bizDateQFilter });
				boolean isExistFact = QueryServiceHelper.exists("cad_factnedoutputbill",
						new QFilter[] { costCenterQFilter, bookDateQFilter });

				boolean isExistResource = QueryServiceHelper.exists("sca_resourceuse",
						new QFilter[] { costCenterQFilter, bookDateQFilter });

				boolean isExistMat = QueryServiceHelper.exists("aca_matusecollect",
						new QFilter[] { costCenterQFilter, bookDateQFilter });

				// Any single hit blocks the deletion; all the queries have already run by this
				// point.
				if (isExistCostRecord || isExistCostAdjust || isExistCostObject || isExistPlan || isExistFact
						|| isExistResource || isExistMat) {
					addErrorMessage(data, String.format(
							ResManager.loadKDString("单据对应的成本中心已发生业务，不允许删除。",
									"CostCenterSourceMapDeletePlugin_0", "bd-assistant-formplugin")));
				}

			}

        });
    }
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// These fields are loaded so that clearCacheData can read the entries and the validator
		// can read costcenter and effectdate.
		fieldKeys.add("entryentity");
		fieldKeys.add("sourcetype");
		fieldKeys.add("sourcedata");
		fieldKeys.add("costcenter");
		fieldKeys.add("effectdate");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		ArrayList<Long> idList = new ArrayList<>();
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null) {
			return;
		}
		for (DynamicObject dataEntity : dataEntities) {
			long id = dataEntity.getLong("id");
			idList.add(id);
			// Each entity's cache entries are cleared before the single database delete below.
			clearCacheData(dataEntity);
		}
		// The delete runs once for all collected ids, and only when there is at least one.
		if (idList.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", idList);
			DeleteServiceHelper.delete(ENTITY_COSTCENTERSOURCE_MAP, new QFilter[] { qFilter });
		}

	}

	private void clearCacheData(DynamicObject dataEntity) {
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		if (entryEntity == null) {
			return;
		}
		// cacheKey is declared outside the loop so the log line can show it. If a failure occurs
		// before it is set for the current entry, the log shows the previous entry's key.
		String cacheKey = "";
		for (DynamicObject entry : entryEntity) {
			// 清空来源数据缓存
			try { 
				// Any exception while reading or removing one entry is logged, and the loop moves
				// on to the next entry.
				Long sourceDataId = (Long) entry.get("sourcedata.id");
				String sourceType = (String) entry.get("sourcetype"); 
				// The cache key is "costcenter:" plus the source data id, '@' and the source type;
				// for example, data 42 gives "costcenter:42@" followed by the type value.
				cacheKey = sourceDataId + "@" + sourceType;
				AppCache.get("macc").remove("costcenter:" + cacheKey); 
			} catch (Exception ex) {
				logger.error("cacheKey：{} 清空缓存失败：{}，", cacheKey, ex.getMessage());
			}
		}
	}
}
