// Stand-in for the host's SystemParamServiceHelper: parameters from the world's "params" section: public ones by key,
// bill ones under the form id, app ones under "app:APPID" then the org id.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import standin.Facts;

public class SystemParamServiceHelper {
    public static Object getPublicParameter(String key) { return Facts.param(key); }

    public static Object getBillParameter(String formId, String key) {
        Object form = Facts.param(formId);
        return form instanceof JSONObject ? ((JSONObject) form).get(key) : null;
    }

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam param, List<Long> orgIds) {
        Object app = Facts.param("app:" + param.getAppId());
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Long org : orgIds) {
            JSONObject values = app instanceof JSONObject ? ((JSONObject) app).getJSONObject(String.valueOf(org)) : null;
            map.put(String.valueOf(org), values == null ? new LinkedHashMap<>() : values);
        }
        return map;
    }
}
