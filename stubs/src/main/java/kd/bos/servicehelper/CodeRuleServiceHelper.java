// Stand-in for the host's CodeRuleServiceHelper: coding rules from the world's "coderules" section
// ({"ENTITY": {"prefix": "CC", "length": 4}}); numbers are the prefix and the next free serial (none without a rule).
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

public class CodeRuleServiceHelper {
    public static boolean isExist(String entity, DynamicObject data, String orgId) { return getCodeRule(entity, data, orgId) != null; }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        JSONObject rule = Host.get().world().section("coderules").getJSONObject(entity);
        return rule == null ? null : new CodeRuleInfo(rule.getString("prefix"), rule.getIntValue("length"));
    }

    public static String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        CodeRuleInfo rule = getCodeRule(entity, data, orgId);
        if (rule == null) {
            return new String[0];
        }
        String[] numbers = new String[count];
        int serial = 0;
        for (int i = 0; i < count; i++) {
            String n;
            do {
                serial++;
                n = rule.getPrefix() + String.format("%0" + Math.max(1, rule.getLength()) + "d", serial);
            } while (QueryServiceHelper.exists(entity, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", n)}));
            numbers[i] = n;
        }
        return numbers;
    }
}
