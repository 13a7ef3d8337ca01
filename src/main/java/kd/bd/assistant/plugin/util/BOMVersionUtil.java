/*
 * Chooses and creates BOM version records of the bd_bomversion_new entity for a material.
 * getAutoVersion reads the version entries of a version rule, asks checkIsQuoteVersion which of
 * them the material already uses, and returns the first free one in entry order.
 * autoCreateBOMVersion checks its inputs, fills default dates, takes a number from getAutoNumber
 * and a version from getAutoVersion, sets the fields and runs the save operation, turning any
 * failure into a KDBizException. Numbers come from a static AtomicLong counter shared by all
 * callers in the JVM.
 */
package kd.bd.assistant.plugin.util;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * BOM版本判断
 */
public class BOMVersionUtil {
    private static final Log logger = LogFactory.getLog(BOMVersionUtil.class);

    /**
     * parseDate tries these in this order, and the first pattern that fits the text wins.
     */
    static String[] parsePatterns = {
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm",
            "yyyyMMdd"};
    
    private static final String KEY_VERSION = "version";
    private static final String KEY_ENTITY_RULE = "bd_bomversionrule_new";
    private static final String KEY_MATERIAL = "material";
    private static final String KEY_MATERIALGROUP="materialgroup";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_BOMVERSIONRULE = "bomversionrule";

    private static final String KEY_ENTITY_VERSION = "bd_bomversion_new";

    /** The number last handed out by getAutoNumber; the next one is always greater. */
    private static final AtomicLong LAST_AUTO_NUMBER = new AtomicLong();


    /**
     * 获取某个物料第一个未被使用的BOM版本号
     *
     * @param materId
     * @param ruleId
     * @param type BOM类型
     * @return 无可用版本号时返回null
     */
    public static String getAutoVersion(Object orgId, Object materId, Object ruleId, String type) {
        //获取版本规则
        QFilter qFilter = new QFilter("id", "=", ruleId);
        // Each row is one entry of the rule, so the version column lists the rule's versions in
        // the order the query returns them; an unknown rule id gives no rows and null.
        DynamicObjectCollection rules = QueryServiceHelper.query(KEY_ENTITY_RULE,
                "entryentity.version version", new QFilter[]{qFilter});
        if (rules == null || rules.isEmpty()) {
            return null;
        } else {
            // The set drops repeated versions before they go into the in filter.
            Set<String> versionSet = rules.stream().map(item -> item.getString(KEY_VERSION)).collect(Collectors.toSet());
            //判断此物料已经使用的版本号
            Set<String> existsSet = checkIsQuoteVersion(orgId, materId, versionSet, type);
            for (int i = 0; i < rules.size(); i++) {
                String version = rules.get(i).getString(KEY_VERSION);
                // Keys have the form material_version, as built in checkIsQuoteVersion. With
                // versions V1, V2 and V3, and V1 already used by material 100, the set is
                // {"100_V1"} and V2 is returned. If every version is used, the loop ends and null
                // is returned.
                if (!existsSet.contains(String.valueOf(materId) + "_" + version))
                    return version;
            }
        }
        return null;
    }

    /**
     * 获取是否已经被引用
     *
     * @param orgId
     * @param materId
     * @param version
     * @return true：已经被使用；false：可用
     */
    public static Boolean isQuoteVersion(Object orgId, Object materId, String version, String type) {
        // Missing input counts as used, so callers never treat it as a free version. The org id is
        // only checked here and is not part of the filter.
        if (orgId == null || materId == null || StringUtils.isBlank(version))
            return true;
        //判断此物料的此版本号是否已经被使用
        QFilter materialFilter = new QFilter(KEY_MATERIAL, "=", materId);
        QFilter nameFilter = new QFilter(KEY_NAME, "=", version);
        QFilter typeFilter = new QFilter(KEY_TYPE, "=", type);
        return QueryServiceHelper.exists(KEY_ENTITY_VERSION, new QFilter[]{materialFilter,nameFilter,typeFilter});
    }

    public static Set<String> checkIsQuoteVersion(Object orgId, Object materId, Set<String> versions, String type) {
        Set<String> isExistsSet = new HashSet<>(16);
        // Missing input gives an empty set, which marks every version as free.
        if (orgId == null || materId == null || versions == null || versions.isEmpty())
            return isExistsSet;
        QFilter materialFilter = new QFilter(KEY_MATERIAL, "=", materId);
        QFilter nameFilter = new QFilter(KEY_NAME, "in", versions);
        QFilter typeFilter = new QFilter(KEY_TYPE, "=", type);
        DynamicObjectCollection coll = QueryServiceHelper.query(KEY_ENTITY_VERSION,
                "material,createorg,name", new QFilter[]{materialFilter,nameFilter,typeFilter});
        for (DynamicObject version : coll) {
            // The key joins the stored material id, read as a long, to the version name with an
            // underscore, e.g. 100_V1.
            isExistsSet.add(version.getLong(KEY_MATERIAL) + "_" + version.getString(KEY_NAME));
        }
        return isExistsSet;
    }

    public static Boolean isQuoteVersion(Object materId, Object materialgroupId, String version, long rulePkId, String type) {
        // As in the four-argument form, a null material or blank version counts as used; here the
        // material group and rule must match too.
        if (materId==null || StringUtils.isBlank(version))
            return true;
        //判断此物料的此版本号是否已经被使用
        QFilter materialFilter = new QFilter(KEY_MATERIAL, "=", materId);
        QFilter groupFilter= new QFilter(KEY_MATERIALGROUP, "=", materialgroupId);
        QFilter nameFilter = new QFilter(KEY_NAME, "=", version);
        QFilter ruleFilter = new QFilter(KEY_BOMVERSIONRULE, "=", rulePkId);
        QFilter typeFilter = new QFilter(KEY_TYPE, "=", type);
        return QueryServiceHelper.exists(KEY_ENTITY_VERSION, new QFilter[]{materialFilter,groupFilter,nameFilter,ruleFilter,typeFilter});

    }

    /**
     * 自动创建BOM版本
     *
     * @param createorg
     * @param material
     * @param rule
     */
    public static void autoCreateBOMVersion(DynamicObject createorg, DynamicObject material, DynamicObject rule, Date validdate, Date invaliddate) {
        if (createorg == null) {
            ErrorCode ec = new ErrorCode("createorg", ResManager.loadKDString("创建组织为空，不允许创建BOM版本！", "BOMVersionUtil_0", "bd-assistant-formplugin", new Object[0]));
            throw new KDBizException(ec, new Object[0]);
        }
        if (material == null) {
            ErrorCode ec = new ErrorCode("material", ResManager.loadKDString("物料为空，不允许创建BOM版本！", "BOMVersionUtil_1", "bd-assistant-formplugin", new Object[0]));
            throw new KDBizException(ec, new Object[0]);
        }
        if (rule == null) {
            ErrorCode ec = new ErrorCode("rule", ResManager.loadKDString("版本规则为空，不允许创建BOM版本！", "BOMVersionUtil_2", "bd-assistant-formplugin", new Object[0]));
            throw new KDBizException(ec, new Object[0]);
        }
        //生效日期为空取系统当前日期
        if (validdate == null)
            validdate = new Date();
        //失效日期为空取系统2999-12-31
        if (invaliddate == null) {
            try {
                // If this fails, the error is only logged and the invalid date stays null.
                invaliddate = parseDate("2999-12-31");
            } catch (ParseException e) {
                logger.info("日期转换错误：" + e.toString());
            }
        }
        DynamicObject bomversion = ORM.create().newDynamicObject(KEY_ENTITY_VERSION);
        // The number is "Item-" plus the current milliseconds, moved past the last number given,
        // so two calls in the same millisecond get different numbers.
        String number = getAutoNumber(bomversion, createorg.getPkValue().toString(), KEY_ENTITY_VERSION);
        bomversion.set("number", number);
        // The type is fixed to A both when finding a free version and on the saved record, so
        // versions are counted among type A records only.
        String version = getAutoVersion(createorg.getPkValue(), material.getPkValue(), rule.getPkValue(), "A");
        if (version == null) {
            ErrorCode ec = new ErrorCode("version", ResManager.loadKDString("不存在可用版本号，不允许创建BOM版本！", "BOMVersionUtil_3", "bd-assistant-formplugin", new Object[0]));
            throw new KDBizException(ec, new Object[0]);
        }
        bomversion.set(KEY_NAME, version);
        bomversion.set(KEY_BOMVERSIONRULE, rule);
        bomversion.set(KEY_MATERIAL, material);
        bomversion.set("createorg", createorg);
        bomversion.set(KEY_TYPE, "A");
        bomversion.set("effectdate", validdate);
        bomversion.set("invaliddate", invaliddate);
        bomversion.set("ctrlstrategy","5");
        bomversion.set("enable","1");
        bomversion.set("status","C");

        // This runs the entity's save operation, including its validations. On failure, each error
        // and validation message goes on its own line, and the result's own message is used only
        // when there are none.
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", KEY_ENTITY_VERSION, new DynamicObject[]{bomversion}, OperateOption.create());
        if (!operateResult.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo info : operateResult.getAllErrorOrValidateInfo()) {
                sb.append(info.getMessage()).append('\n');
            }
            if (sb.length() <= 0) {
                sb.append(operateResult.getMessage());
            }
            ErrorCode ec = new ErrorCode("save", sb.toString());
            throw new KDBizException(ec, new Object[0]);
        }

    }

    /**
     * 将日期字符串解析成Date对象
     *
     * @param dateText
     * @return
     * @throws ParseException
     */
    public static Date parseDate(String dateText) throws ParseException {
        // Null text gives null; text matching no pattern makes DateUtils throw ParseException.
        if (dateText == null) {
            return null;
        }
        return org.apache.commons.lang.time.DateUtils.parseDate(dateText, parsePatterns);
    }

    public static String getAutoNumber(DynamicObject entityObj, String orgID, String entityName) {
        long now = System.currentTimeMillis();
        // updateAndGet retries until it stores a value above the last one: last 1000 and now 1000
        // give 1001, while last 1000 and now 1005 give 1005.
        return "Item-" + LAST_AUTO_NUMBER.updateAndGet(last -> Math.max(last + 1, now));
    }

    /**
     * 根据bom版本规则、物料、物料组、BOM类型 获取某个物料某个BOM版本的最大顺序号
     *
     * @param materId
     * @param type
     * @return
     */
    public static int getMaxSeq(Long materId,Long materialGroupId, long rulePkId,  String type) {
        QFilter matQ = new QFilter(KEY_MATERIAL, "=", materId);
        QFilter matGroupQ = new QFilter(KEY_MATERIALGROUP, "=", materialGroupId);
        QFilter ruleQ = new QFilter(KEY_BOMVERSIONRULE, "=", rulePkId);
        QFilter typeQ = new QFilter(KEY_TYPE, "=", type);
        DynamicObjectCollection verRuleCol = QueryServiceHelper.query(KEY_ENTITY_VERSION,
                "versionname.entrySeq seq", new QFilter[]{matQ,matGroupQ,ruleQ,typeQ}, "versionname.entrySeq desc");
        // Rows come sorted by entry seq in descending order, so the first row holds the largest:
        // seqs 1, 3 and 2 give 3. No matching version gives 0.
        return verRuleCol.isEmpty() ? 0 : verRuleCol.get(0).getInt("seq");
    }

}
