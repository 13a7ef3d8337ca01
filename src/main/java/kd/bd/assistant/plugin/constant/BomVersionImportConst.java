/*
 * Caches, in two static maps, the version rules met while importing BOM versions and the entry pks
 * of their versions. A rule found by number "R01" is stored under "R01_number", and its versions
 * "V1" and "V2" under "R01:V1" and "R01:V2".
 */
package kd.bd.assistant.plugin.constant;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM版本导入：按编码或名称找到的版本规则（键“编码_number”或“名称_name”），及规则的版本内码（键“编码或名称:版本号”）。
 */
public class BomVersionImportConst {
    public static final Map<String, Object> bomVersionRuleIDMap = new HashMap<>(16);
    public static final Map<String, Object> bomVersionIDMap = new HashMap<>(16);

    /** 按导入行的“版本规则”（{number, name}）读入规则及其版本：有编码按编码，否则按名称。 */
    public static void loadRule(Object bomVersionRule) {
        // Values other than a JSON object are ignored and leave both maps unchanged.
        if (bomVersionRule instanceof JSONObject) {
            String number = ((JSONObject) bomVersionRule).getString("number");
            // Called even with an empty number, which returns at once; the name is only tried when
            // no number is given.
            loadRule(number, "number");
            if (StringUtils.isEmpty(number)) {
                loadRule(((JSONObject) bomVersionRule).getString("name"), "name");
            }
        }
    }

    private static void loadRule(String value, String field) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bd_bomversionrule_new", "number,name,multype,entryentity.version",
                new QFilter[] {new QFilter(field, "=", value)});
        // Old entries for this value are removed before reloading, so a rule that no longer
        // matches leaves nothing behind.
        bomVersionRuleIDMap.remove(value + "_" + field);
        bomVersionIDMap.keySet().removeIf(key -> key.startsWith(value + ":"));
        if (rule != null) {
            bomVersionRuleIDMap.put(value + "_" + field, rule);
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                bomVersionIDMap.put(value + ":" + entry.getString("version"), entry.getPkValue());
            }
        }
    }
}
