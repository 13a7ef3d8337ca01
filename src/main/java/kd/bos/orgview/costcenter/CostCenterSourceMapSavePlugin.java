/*
 * Validates and post-processes saves of cost-center source mapping bills. A validator added in
 * onAddValidators checks each bill for duplicate rows, for source data already mapped by another
 * cost center on the effective date, and for an effective date that clashes with the latest other
 * bill or with business already recorded. Before the transaction, rows lacking source type or
 * source data are dropped. After it, the other bill of the same cost center with the latest expiry
 * date is either deleted or cut off at this bill's effective date. This bill then gets its long
 * number, parent and a far-future expiry, and the cache entries of the source data are removed.
 * getMaxExpDateBill is shared by the validation and post-save steps.
 */
package kd.bos.orgview.costcenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本中心映射-保存
 *
 */
public class CostCenterSourceMapSavePlugin  extends AbstractOperationServicePlugIn  {

    /** 日志 */
    private static Log logger = LogFactory.getLog(CostCenterSourceMapSavePlugin.class);

    /**
     * 日期yyyy-MM-dd HH:mm:ss
     */
    private static final String DATE_TO_STRING_DETAIAL_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Entity key of the mapping bill, used for every query, load and delete below.
     */
    private static final String ENTITY_COSTCENTERSOURCE_MAP = "bos_costcentersourcemap";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each bill runs all three checks independently, so one bill can collect several error
        // messages.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // An empty batch has nothing to check.
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                for (ExtendedDataEntity data : dataEntities) {
                    // 检查是否存在重复数据
                    checkRepeatData(data);

                    // 检查来源数据是否已被其他成本中心引用
                    checkSourceTypeData(data);

                    // 检查生效日期的数据合法性
                    checkEffectDate(data);
                }
            }

            /**
             * 检查是否存在重复数据
             * @param data 单据数据
             */
            private void checkRepeatData(ExtendedDataEntity data) {
                DynamicObject dataEntity = data.getDataEntity();
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                if (entryEntity == null) {
                    return;
                }
                // Key is source type plus "@" plus source data id, and the value is the 1-based
                // row numbers. Example: rows 1 and 3 both bos_org with id 100 give key
                // "bos_org@100" mapped to ["1","3"].
                Map<String, List<String>> entryMapIndex = new HashMap<String, List<String>>(16);
                int indexRow = 1;
                for (DynamicObject entry : entryEntity) {
                    String entryKey = entry.getString("sourcetype") + "@" + entry.getLong("sourcedata.id");
                    entryMapIndex.computeIfAbsent(entryKey, s -> new ArrayList<>()).add(String.valueOf(indexRow));
                    indexRow++;
                }

                // Appends the row numbers of every key seen more than once, each followed by a
                // full-width comma, e.g. "1，3，". The trailing comma is cut off when the message is
                // built.
                StringBuffer sb = new StringBuffer();
                if(entryMapIndex.size() > 0){
                    Iterator<List<String>> iterator = entryMapIndex.values().iterator();
                    while (iterator.hasNext()) {
                        List<String> indexList = iterator.next();
                        if (indexList.size() > 1) {
                            indexList.forEach(s -> sb.append(s).append("，"));
                        }
                    }
                }

                // Non-blank only when at least one key has two or more rows.
                if (StringUtils.isNotBlank(sb.toString())) {
                    addErrorMessage(data, String.format(
                            ResManager.loadKDString("保存失败。明细信息中第 %s 行数据重复，请重新选择。",
                                    "CostCenterSourceMapSavePlugin_0", "bd-assistant-formplugin", new Object[] {}), sb.substring(0, sb.length() - 1)));
                }
            }

            /**
             * 检查来源数据是否已被其他成本中心引用
             * @param data 单据数据
             */
            private void checkSourceTypeData(ExtendedDataEntity data){
                DynamicObject dataEntity = data.getDataEntity();
                // 选中的成本中心
                DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                if (costCenter == null){
                    return;
                }
                long costCenterId = costCenter.getLong("id");
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                
                // 明细中选择的来源数据ID
                Set<Long> sourceDataIds = new HashSet<>(16);
                // The set removes repeated ids, so the query below lists each id once whatever its
                // source type.
                entryEntity.forEach(p -> sourceDataIds.add(p.getLong("sourcedata.id")));
                if (sourceDataIds.size() == 0){
                    return;
                }
                // Together the filters match bills of other cost centers that are valid on the
                // effective date (effectdate <= date < expdate) and contain any chosen id. When
                // the bill has no effective date, the current time is used.
                QFilter qfCostCenter = new QFilter("costcenter", "!=", costCenterId);
                QFilter qfDataId = new QFilter("entryentity.sourcedata", "in", sourceDataIds.toArray());
                Date effectDate = dataEntity.getDate("effectdate");
                if (effectDate == null){
                    effectDate = new Date();
                }
                qfCostCenter.and("effectdate", "<=", effectDate);
                qfCostCenter.and("expdate", ">", effectDate);
                // Aliases flatten the entry fields, so each result row stands for one entry row of
                // a matching bill.
                String selectProp = "costcenter.name,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata";
                DynamicObjectCollection centerSource = QueryServiceHelper.query(ENTITY_COSTCENTERSOURCE_MAP, selectProp, new QFilter[]{qfCostCenter, qfDataId});
                if (centerSource == null || centerSource.size() == 0 ){
                    return;
                }
                StringBuilder sg = new StringBuilder();
                // Rows are scanned in order. The first row whose type and id both match a result
                // raises the error, and break stops the scan, so a bill gets at most one such
                // message. Type must be compared here because the query filtered by id alone. The
                // message names every matching cost center, joined by 、 with the last one trimmed.
                for(int i = 0; i < entryEntity.size(); i++){
                    DynamicObject curRow = entryEntity.get(i);
                    if (centerSource.stream().filter(p -> p.getString("sourcetype").equals(curRow.getString("sourcetype")) && p.getLong("sourcedata") == curRow.getLong("sourcedata.id")).count() != 0){
                        centerSource.stream().filter(p -> p.getString("sourcetype").equals(curRow.getString("sourcetype")) && p.getLong("sourcedata") == curRow.getLong("sourcedata.id"))
                                .forEach(p -> sg.append(p.getString("costcenter.name")).append('、'));
                        // Turns the source type key into its display label for the message.
                        String sourceTypeName = getSourceTypeName(curRow.getString("sourcetype"));
                        String tip = String.format(ResManager.loadKDString("保存失败。明细信息中第%1$s行%2$s所选的来源数据已经被成本中心（%3$s） 引用，请重新选择。",
                                "CostCenterSourceMapSavePlugin_1", "bd-assistant-formplugin", new Object[] {}), i + 1, sourceTypeName, sg.substring(0,sg.length()-1));
                        addErrorMessage(data, tip);
                        break;
                    }
                }
            }

            /**
             * 检查生效日期的数据合法性
             * 生效日期必填；当成本中心已有其他单据且生效日期早于今天时：
             * 1.生效日期不得早于或等于上一张单的生效日期
             * 2.成本中心在生效日期之后不得已发生业务
             * @param data 单据数据
             */
            private void checkEffectDate(ExtendedDataEntity data){
                DynamicObject dataEntity = data.getDataEntity();
                DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                if (costCenter == null){
                    return;
                }
                // The effective date is required; a missing one adds this error and ends the
                // check.
                Date effectDate = dataEntity.getDate("effectdate");
                if (effectDate == null){
                    addErrorMessage(data, String.format(
                            ResManager.loadKDString("保存失败，请填写生效日期。",
                                    "CostCenterSourceMapSavePlugin_2", "bd-assistant-formplugin", new Object[] {})));
                    return;
                }
                // Looks for any other bill of the same cost center, excluding the bill being saved
                // by its id.
                QFilter qFilter = new QFilter("costcenter", "=", costCenter.getLong("id"));
                qFilter.and("id", "!=", dataEntity.getLong("id"));
                boolean exists = QueryServiceHelper.exists(ENTITY_COSTCENTERSOURCE_MAP, qFilter.toArray());
                // The rest runs only if the cost center has another bill and the effective date is
                // before today's local midnight. Example: today is 10 May; 10 May 09:00 is
                // skipped, while 9 May goes on to the checks below.
                if (!exists || effectDate.getTime() >= getDayStartTime(new Date()).getTime()){
                    return;
                }
                long costCenterId = costCenter.getLong("id");
                // The effective date must be strictly later than that of the other bill with the
                // latest expiry.
                DynamicObject maxExpDateBill = getMaxExpDateBill(dataEntity.getLong("id"), costCenterId);
                if (maxExpDateBill !=null && maxExpDateBill.getDate("effectdate").getTime() >= effectDate.getTime()){
                    addErrorMessage(data, String.format(ResManager.loadKDString("保存失败，当前变更单据的生效日期小于上一张单【%s】的生效日期，请调整生效日期。",
                            "CostCenterSourceMapSavePlugin_7", "bd-assistant-formplugin", new Object[] {}), maxExpDateBill.getString("number")));
                    return;
                }
                // Business counts as recorded when it is booked (or, for planned output, dated) on
                // or after the effective date. The cost-center field path differs between the
                // target entities.
                QFilter costCenterQFilter = new QFilter("entry.ecostcenter", "=", costCenterId);
                QFilter bookDateQFilter = new QFilter("bookdate", ">=", effectDate);
                QFilter bizDateQFilter = new QFilter("bizdate", ">=", effectDate);
                // 根据参数判断是否校验成本记录
                boolean isExistCostRecord = false;
                // Cost records are checked only when this parameter is "1"; its default "0" skips
                // them.
                String checkCostRecordReference = CostCenterTreeUtils.getCadBgParamForString("checkCostRecordReference", "0");
                if("1".equals(checkCostRecordReference)) {
                    isExistCostRecord = QueryServiceHelper.exists("cal_costrecord_subentity", new QFilter[]{costCenterQFilter, bookDateQFilter});
                }
                // 修正金额
                costCenterQFilter = new QFilter("entryentity.ecostcenter", "=", costCenterId);
                boolean isExistCostAdjust = QueryServiceHelper.exists("cal_costadjust_subentity", new QFilter[]{costCenterQFilter, bookDateQFilter});
                // 成本视图
                costCenterQFilter = new QFilter("costcenter", "=", costCenterId);
                boolean isExistCostObject = QueryServiceHelper.exists("cad_costobject", new QFilter[]{costCenterQFilter, bookDateQFilter});
                // 计划产量
                boolean isExistPlan = QueryServiceHelper.exists("cad_plannedoutputbill", new QFilter[]{costCenterQFilter, bizDateQFilter});
                // 实际投产
                boolean isExistFact = QueryServiceHelper.exists("cad_factnedoutputbill", new QFilter[]{costCenterQFilter, bookDateQFilter});
                // 工时耗用
                boolean isExistResource = QueryServiceHelper.exists("sca_resourceuse", new QFilter[]{costCenterQFilter, bookDateQFilter});
                // 物料消耗
                boolean isExistMat = QueryServiceHelper.exists("aca_matusecollect", new QFilter[]{costCenterQFilter, bookDateQFilter});
                // Any single hit produces one combined error.
                if (isExistCostRecord || isExistCostAdjust
                        || isExistCostObject || isExistPlan
                        || isExistFact || isExistResource
                        || isExistMat ){
                    addErrorMessage(data, ResManager.loadKDString("保存失败，变更单据的成本中心在当前生效时间段已经发生业务，请调整生效日期。", "CostCenterSourceMapSavePlugin_8", "bd-assistant-formplugin", new Object[] {}));
                }
            }
        });
    }

    /**
     * 获取某天的开始时间
     * @param d 日期
     */
    private Date getDayStartTime(Date d){
        // Uses the default time zone; zeroing the hour, minute, second and millisecond fields
        // gives 00:00:00.000 of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0,0,0);
        calendar.set(Calendar.MILLISECOND, 0) ;
        return calendar.getTime();
    }

    /**
     * Returns an empty label for a null, empty or unlisted key; both work-centre keys share one
     * label.
     */
    private String getSourceTypeName(String sourceType){
        if (StringUtils.isEmpty(sourceType)){
            return "";
        }
        String sourceTypeName = "";
        switch (sourceType){
            case "bos_adminorg":
                sourceTypeName = ResManager.loadKDString("行政组织","CostCenterSourceMapSavePlugin_4", "bd-assistant-formplugin", new Object[] {});
                break;
            case "bos_org":
                sourceTypeName = ResManager.loadKDString("业务单元","CostCenterSourceMapSavePlugin_5", "bd-assistant-formplugin", new Object[] {});
                break;
            case "mpdm_workcentre":
            case "fmm_workcentre":
                sourceTypeName = ResManager.loadKDString("工作中心","CostCenterSourceMapSavePlugin_6", "bd-assistant-formplugin", new Object[] {});
                break;
            default:
                break;
        }
        return sourceTypeName;
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Removes incomplete rows so they are not stored.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // Rows are gathered first and removed afterwards, so the collection is not changed
            // while it is being iterated.
            Set<DynamicObject> nullRow = new HashSet<>(2);
            for (DynamicObject entry : entryEntity)
                if (entry.get("sourcetype") == null || entry.get("sourcedata") == null)
                    nullRow.add(entry);
            if (nullRow.size() > 0) {
                entryEntity.removeAll(nullRow);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // An empty batch is skipped.
        if (e.getDataEntities() == null || e.getDataEntities().length <= 0)
            return;
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // changeSourceBillDate runs first, while this bill's id and effective date are used to
            // find and cut off the earlier bill.
            DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
            // 修改日期
            changeSourceBillDate(dataEntity, costCenter);
            // 赋值长编码和父节点
            dataEntity.set("longnumber", costCenter.getString("longnumber"));
            dataEntity.set("parent", costCenter.get("parent"));
            // 失效日期给默认值
            dataEntity.set("expdate", getDeFaultExpDate());
            
            clearCacheData(dataEntity);
        }
        // 修改日期等字段落库
        SaveServiceHelper.update(e.getDataEntities());
    }
    
    /**
     * Removes cache entries keyed "costcenter:" plus source data id, "@" and source type. This
     * id-first order differs from the key used for the duplicate check.
     */
    private void clearCacheData(DynamicObject dataEntity) {
    	DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        if (entryEntity == null)
            return;
        // 清除各来源数据对应的成本中心缓存
        String cacheKey = "";
        for (DynamicObject entry : entryEntity) {
			// Failures are caught per row and logged, so the remaining rows are still cleared.
			try {
				Long sourceDataId = (Long) entry.get("sourcedata.id");
				String sourceType = (String) entry.get("sourcetype");
				cacheKey = sourceDataId + "@" + sourceType;
	            AppCache.get("macc").remove("costcenter:" + cacheKey);
			}catch (Exception e1) {
				logger.error("cacheKey：{} 清空缓存失败：{}，", cacheKey, e1.getMessage());
			}
		}
    }

    /**
     * 修改失效和生效日期
     * @param dataEntity 当前单据数据包
     * @param costCenter 成本中心
     */
    private void changeSourceBillDate(DynamicObject dataEntity, DynamicObject costCenter){
        // 获取同一个成本中心中另一张单，失效日期最大的
        DynamicObject maxExpDateBill = getMaxExpDateBill(dataEntity.getLong("id"), costCenter.getLong("id"));
        // Without an earlier bill there is nothing to chain to.
        if (maxExpDateBill == null){
            return;
        }
        // 判断上一张单是否为变更单
        if (maxExpDateBill.get("changer") != null){
            // 判断是否已经生效
            boolean isEffected = isEffectDate(maxExpDateBill.getDate("effectdate"));
            // A change bill (changer set) whose effective date has not yet passed is replaced
            // outright. Its cache is cleared, it is deleted, and the next bill with the latest
            // expiry is fetched instead. A null effective date counts as not yet effective.
            if (!isEffected){
                // 旧的变更单还没有生效，则删除该单
                QFilter idFilter = new QFilter("id", "=", maxExpDateBill.getLong("id"));
                clearCacheData(maxExpDateBill);
                DeleteServiceHelper.delete(ENTITY_COSTCENTERSOURCE_MAP, idFilter.toArray());
                // 重新获取动态对象
                maxExpDateBill = getMaxExpDateBill(dataEntity.getLong("id"), costCenter.getLong("id"));
            }
        }
        // 本次变更单的生效日期就是前一张变更单的失效日期
        Date effectDate = dataEntity.getDate("effectdate");
        // The deletion may have left no other bill.
        if (maxExpDateBill == null){
            return;
        }
        // The previous bill now expires exactly when this one takes effect, so the periods meet
        // end to start. Example: a previous expiry of 2999-12-31 23:59:59 and an effective date of
        // 1 June give a previous expiry of 1 June. The bill is saved only if the date actually
        // changes.
        Date expDate = maxExpDateBill.getDate("expdate");
        if (expDate.compareTo(effectDate) != 0){
            maxExpDateBill.set("expdate", effectDate);
            SaveServiceHelper.update(maxExpDateBill);
        }
        // 清空前一张单的缓存
        clearCacheData(maxExpDateBill);
    }

    /**
     * 判断生效日期是否已经生效
     * 规则：生效日期，小于当前的时间，即立即生效；否则未生效
     * @param effectDate 生效日期
     */
    private boolean isEffectDate(Date effectDate){
        // The current time from TimeServiceHelper is formatted to seconds and parsed back, which
        // drops the milliseconds before the comparison.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TO_STRING_DETAIAL_PATTERN);
        String date = sdf.format(TimeServiceHelper.now());
        Date nowDate = parseDate(date);
        // A null date, or a failed parse, counts as not effective.
        if (effectDate == null || nowDate == null){
            return false;
        }
        boolean result;
        // Effective only when the effective date is strictly before now; equal to now is still
        // pending.
        if (effectDate.compareTo(nowDate) >= 0){
            // 未生效
            result = false;
        }else{
            // 已经生效
            result = true;
        }
        return result;
    }

    /**
     * 获取同一个成本中心中另一张单，失效日期最大的
     * @param id id
     * @param costCenterId 成本中心Id
     */
    private DynamicObject getMaxExpDateBill(long id, long costCenterId){
        // Loads every other bill of the cost center, excluding the given id, with the fields that
        // callers read.
        QFilter qFilter = new QFilter("costcenter", "=", costCenterId);
        qFilter.and("id", "!=", id);
        DynamicObject[] sourceDataArr = BusinessDataServiceHelper.load(ENTITY_COSTCENTERSOURCE_MAP,
                "id,number,effectdate,expdate,changer,entryentity.sourcetype,entryentity.sourcedata", qFilter.toArray());
        DynamicObject maxExpDateBill = null;
        // Bills without an expiry date are ignored, and on equal expiry dates the first one loaded
        // is kept. Returns null when no bill has an expiry date.
        for (DynamicObject source : sourceDataArr){
            Date expDate = source.getDate("expdate");
            if (expDate == null){
                continue;
            }
            if (maxExpDateBill == null) {
                maxExpDateBill = source;
            } else {
                Date maxExpDate = maxExpDateBill.getDate("expdate");
                if (expDate.compareTo(maxExpDate) > 0){
                    maxExpDateBill = source;
                }
            }

        }
        return maxExpDateBill;
    }
    /**
     * 获取默认失效日期：2999-12-31
     *
     * @return java.util.Date
     */
    private static Date getDeFaultExpDate() {
        // Parsed in the default time zone; if parsing fails, parseDate logs the error and returns
        // null.
        return parseDate("2999-12-31 23:59:59");
    }

    /**
     * 根据规定格式将日期字符串解析成Date对象
     *
     * @param dateStr 日期字符串
     * @return 指定日期字符串的Date对象
     */
    public static Date parseDate(String dateStr) {

        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // this method is static and public.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TO_STRING_DETAIAL_PATTERN);
        Date date = null;
        try {
            // On a ParseException the error is logged and null is returned, so callers must allow
            // for null.
            date = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            logger.error(e);
        }
        return date;
    }
}
