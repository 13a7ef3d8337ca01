/*
 * Keeps cost-center source links consistent on save. For batches whose addtype is "execl", a
 * validator fills each entry row's source type from its sourcetypeobj string. It then requires a
 * parent for every cost center except id 100000, and rejects source data already linked to another
 * cost center, either in the stored bos_costcentersource table or earlier in the same batch. After
 * the save transaction, each saved cost center's rows in bos_costcentersource are deleted and
 * rebuilt from its entryentity rows. Source rows are matched by source type id plus data id, and
 * addSrcType must run before checkUsedData so the filled sourcetype is there to read.
 */
package kd.bos.orgview.costcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operation plugin with two hooks: a validator that runs before saving, and a link rebuild that
 * runs after the save transaction.
 */
public class CostCenterSavePlugin extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(CostCenterSavePlugin.class);
	
	public static final String SOURCE = "source";
	public static final String BOS_COSTCENTER_SOURCE = "bos_costcentersource";
	public static final String DATA = "data";
	public static final String SOURCE_TYPE = "sourcetype";
    public static final String SOURCE_TYPE_OBJ = "sourcetypeobj";
	public static final String COSTCENTER = "costcenter";
	//新增类型
    public static final String ADD_TYPE = "addtype";

	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                // 成本中心集合
                Set<String> costCenterNumSet = getCostCenterNumSet(dataEntities);
                // 成本中心关联来源缓存
                Map<String, DynamicObject> costCenterSourceMap = getCostCenterSource(costCenterNumSet);
                // 成本中心内部关联来源缓存
                Map<String, Set<String>> cacheDataIdMap = new HashMap<>(16);
                // 新增方式
                String addType = dataEntities[0].getDataEntity().getString(ADD_TYPE);
                // execl数据校验
                if("execl".equals(addType)){
                    //获取来源对象类型
                    Map<String, DynamicObject> srcTypeMap = getsSrcTypesMap();
                    // The three steps run in this order per entity, because sourcetype must be
                    // filled before checkUsedData reads it. cacheDataIdMap accumulates across
                    // entities, so later entities see the links of earlier ones.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        //赋值来源类型
                        addSrcType(dataEntity, srcTypeMap);
                        //校验上级成员为必填
                        checkIsPreData(dataEntity);
                        //成本中心内部集合引用校验
                        checkUsedData(dataEntity, costCenterSourceMap, cacheDataIdMap);
                    }
                }
               
            }

            /**
             *  获取数据库来源类型集合,map结构为（编码：类型）
             * @return
             */
            private Map<String,DynamicObject> getsSrcTypesMap() {
                // Loads every source type with no filter. Types with no bizobject are skipped, and
                // if two types share a bizobject number, the one loaded later takes the map slot.
                DynamicObject[] srcTypes = BusinessDataServiceHelper.load("bos_costcentersourcetype","id, number, name, bizobject",null);
                Map<String,DynamicObject> srcTypeMap = new HashMap<>(16);
                for (int i = 0; i < srcTypes.length; i++) {
                    if(srcTypes[i].getDynamicObject("bizobject") != null){
                        srcTypeMap.put(srcTypes[i].getDynamicObject("bizobject").getString("number"), srcTypes[i]);
                    }
                }
                return srcTypeMap;
            }

            /**
             * 新增来源类型
             * @param dataEntity
             * @param srcTypeMap
             */
            private void addSrcType(ExtendedDataEntity dataEntity,Map<String,DynamicObject> srcTypeMap){
                DynamicObject costCenter = dataEntity.getDataEntity();
                for (DynamicObject row : costCenter.getDynamicObjectCollection("entryentity")) {
                    // sourcetypeobj holds a bizobject number. A number with no matching type sets
                    // sourcetype to null, which makes both checkUsedData and the save step skip
                    // that row.
                    String sourceTypeObj = row.getString("sourcetypeobj");
                    if (StringUtils.isEmpty(sourceTypeObj)) {
                        continue;
                    }
                    //获取来源类型
                    row.set(SOURCE_TYPE,srcTypeMap.get(sourceTypeObj));
                }
            }

            private void checkUsedData(ExtendedDataEntity dataEntity, Map<String, DynamicObject> costCenterSourceMap, Map<String, Set<String>> cacheDataIdMap) {
                DynamicObject costCenter = dataEntity.getDataEntity();
                // A cost center with an empty number is not checked, since its number is the key
                // in cacheDataIdMap.
                if (StringUtils.isEmpty(costCenter.getString("number"))) {
                    return;
                }
                for (DynamicObject row : costCenter.getDynamicObjectCollection("entryentity")) {
                    DynamicObject data = row.getDynamicObject(DATA);
                    if (data == null) {
                        continue;
                    }
                    DynamicObject sourceTypeObj = row.getDynamicObject(SOURCE_TYPE);
                    if (sourceTypeObj == null) {
                        continue;
                    }
                    String dataId = data.getString("id");
                    // The key is the source type id, '@', then the data id; for example, type 7
                    // and data 42 give "7@42", the same form built in getCostCenterSource.
                    String rowDataKey = sourceTypeObj.getString("id") + '@' + dataId;
                    DynamicObject sysCostCenter = costCenterSourceMap.get(rowDataKey);
                    // A stored link counts as a conflict only when it belongs to a different cost
                    // center id, so re-saving a cost center with its own links passes.
                    if (sysCostCenter != null && costCenter.getLong("id") != sysCostCenter.getLong("costCenterId")) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("所选的来源数据已经被成本中心（%s） 引用，请重新选择。",
                                "CostCenterSavePlugin_0", "bd-assistant-formplugin"), sysCostCenter.getString("costCenterNum")));
                        // Only the first conflict per entity is reported; its remaining rows are
                        // neither checked nor cached.
                        return;
                    }
                    // 校验对象内部多行是否引用同一行
                    for (Map.Entry<String, Set<String>> cacheDataIdEntry : cacheDataIdMap.entrySet()) {
                        // The entity's own set is skipped, so one cost center listing the same
                        // source twice is not flagged here; the save step drops such duplicates
                        // instead.
                        if (costCenter.getString("number").equals(cacheDataIdEntry.getKey())) {
                            continue;
                        }
                        if (!cacheDataIdEntry.getValue().contains(rowDataKey)) {
                            continue;
                        }
                        addMessage(dataEntity, String.format(ResManager.loadKDString("所选的来源数据已经被成本中心（%s） 引用，请重新选择。",
                                "CostCenterSavePlugin_0", "bd-assistant-formplugin"), cacheDataIdEntry.getKey()));
                        return;
                    }
                    // The key is cached only after both checks pass, filed under the cost center
                    // number. Two entities with the same number share one set, so they do not flag
                    // each other.
                    cacheDataIdMap.computeIfAbsent(costCenter.getString("number"), s -> new HashSet<>()).add(rowDataKey);
                }
            }


            /**
             * 查询成本中心来源表中全量的对应关系
             * @param costCenterNumSet
             */
            private Map<String, DynamicObject> getCostCenterSource(Set<String> costCenterNumSet) {
                // The aliases let checkUsedData read the rows as costCenterNum, costCenterId,
                // sourceTypeId and dataId.
                final String fields = "costcenter.number AS costCenterNum" +
                        ",costcenter.id AS costCenterId" +
                        ",sourcetype.id AS sourceTypeId" +
                        ",data AS dataId";
                // The whole source table is queried with no filter, so the map holds the links of
                // every cost center.
                DynamicObjectCollection costCenterSources = QueryServiceHelper
                        .query(BOS_COSTCENTER_SOURCE, fields, null);
                Map<String, DynamicObject> costCenterSourceMap = new HashMap<>(16);
                costCenterSources.forEach(row -> {
                    // If two stored rows produce the same key, the later row replaces the earlier
                    // one.
                    costCenterSourceMap.put(row.getString("sourceTypeId") + '@' +
                            row.getString("dataId"), row);
                });
                return costCenterSourceMap;
            }

            /**
             * 获取成本中心编码集合
             * @param dataEntities
             */
            private Set<String> getCostCenterNumSet(ExtendedDataEntity[] dataEntities) {
                Set<String> costCenterNumSet = new HashSet<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject costCenter = dataEntity.getDataEntity();
                    costCenterNumSet.add(costCenter.getString("number"));
                }
                return costCenterNumSet;
            }

            /**
             * 非根节点数据，上级成员为必录项
             * @param dataEntity
             */
            private void checkIsPreData(ExtendedDataEntity dataEntity) {
                DynamicObject costCenter = dataEntity.getDataEntity();
                long costCenterId = costCenter.getLong("id");
                // Only the cost center with id 100000 may have no parent; every other cost center
                // without a parent gets an error.
                DynamicObject parent = costCenter.getDynamicObject("parent");
                // 成本中心初始化时增加较验是否根节点成员(成本中心ID==100000),不为根节点时，上级成员为必录项，提示没有上级成员
                if (costCenterId != 100000 && parent == null) {
                    addMessage(dataEntity, ResManager.loadKDString("非根节点数据，上级为必录项。",
                            "CostCenterSavePlugin_1", "bd-assistant-formplugin"));
                }
            }
        });
    }

    /**
	 *  保存成本中心的同时，维护成本中心来源。
	 * @param e
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		
		// There is nothing to rebuild when the operation produced no entities.
		if(e.getDataEntities() == null || e.getDataEntities().length <= 0) {
			return;
		}
		List<DynamicObject> successObjs = new ArrayList<>();
        List<String> dataIds = null;
		for (DynamicObject dataEntity : e.getDataEntities()) {
			try {
			    // The primary key is cast straight to long and becomes the costcenter value of
			    // every new link.
			    long costcenterID = (long) dataEntity.getPkValue();
                //先删除成本中心对应的所有来源信息
                DeleteServiceHelper.delete(BOS_COSTCENTER_SOURCE,
                        new QFilter[] {
                                new QFilter(COSTCENTER, "=", costcenterID)
                        });
                // The entity is recorded as handled once its old links are deleted, even if it has
                // no entries and gets no new links.
                successObjs.add(dataEntity);
                DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
                // With no entries, the cost center ends up with no links at all.
                if(col == null || col.isEmpty()) {
                    continue;
                }

                int count = col.size(), seq = 1;
                List<DynamicObject> array = new ArrayList<>(count);
                //再新增成本中心对应的来源信息
                dataIds = new ArrayList<>(col.size());
                // dataIds is rebuilt for each cost center, so duplicates are dropped only within
                // one cost center; duplicates across cost centers are left to the validator.
                for (DynamicObject obj : col) {
                    DynamicObject data = obj.getDynamicObject(DATA);
                    if (data == null) {
                        continue;
                    }
                    DynamicObject sourceTypeObj = obj.getDynamicObject(SOURCE_TYPE);
                    if (sourceTypeObj == null) {
                        continue;
                    }
                    String dataId = data.getString("id");
                    // This dedup key is the data id, '_', then the source type id, for example
                    // "42_7"; only the first row with that pair is saved.
                    String rowDataKey = dataId + "_" + sourceTypeObj.getString("id");
                    if (dataIds.contains(rowDataKey)) {
                        continue;
                    }
                    dataIds.add(rowDataKey);

                    DynamicObject costcenterSource = BusinessDataServiceHelper.newDynamicObject(BOS_COSTCENTER_SOURCE);
                    // Each link reuses its entry row's entryid as its own id. fseq counts only the
                    // rows actually saved, starting at 1, so skipped rows leave no gaps.
                    costcenterSource.set("id", obj.getLong("entryid"));
                    costcenterSource.set("fseq", seq++);
                    costcenterSource.set(DATA, dataId);
                    costcenterSource.set(SOURCE_TYPE, obj.get(SOURCE_TYPE));
                    costcenterSource.set(COSTCENTER, costcenterID);

                    array.add(costcenterSource);
                }

                if(!array.isEmpty()) {
                    // All links of one cost center are saved in a single call.
                    SaveServiceHelper.save(array.toArray(new DynamicObject[0]));
                }
			} catch (KDBizException exp) {
				// Only KDBizException is caught. The error is added to the operation result and
				// logged, then rethrown wrapped in a new KDBizException, which ends the loop so
				// later entities are not processed.
				ValidationErrorInfo errorInfo = buildErrMessage(dataEntity, exp);
				operationResult.addErrorInfo(errorInfo);
				
				logger.error(errorInfo.getMessage(), exp);
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("保存成本中心来源数据失败：%s",
										"CostCenterSavePlugin_2", "bd-assistant-formplugin"),
								errorInfo.getMessage()));
			}
		}
		// The cost center entities themselves are saved again once every link rebuild has
		// finished.
		SaveServiceHelper.save(e.getDataEntities());

		// Every entity whose links were rewritten stays in the operation's entity array.
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
	}
	
	/**
	 * Builds an error tied to the entity's primary key, with data and row index 0, the exception's
	 * error code and message, and Error level.
	 */
	private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp) {
		// 使用ValidationErrorInfo类来提示错误
		Object pkId = obj.getPkValue();
		int dataIndex = 0;
		int rowIndex = 0;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = exp.getMessage();

		// 生成错误对象
		return new ValidationErrorInfo("", pkId, dataIndex, rowIndex,
				exp.getErrorCode().getCode(),
				ResManager.loadKDString("成本中心保存业务信息",
						"CostCenterSavePlugin_3", "bd-assistant-formplugin"),
				msg, errorLevel);
	}

}
