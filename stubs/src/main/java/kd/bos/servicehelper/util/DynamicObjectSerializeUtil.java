// Stand-in for the host's DynamicObjectSerializeUtil: objects of a type read back from a JSON array (or object) of
// their property values.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class DynamicObjectSerializeUtil {
    public static Object[] deserialize(String json, MainEntityType type) {
        Object parsed = JSON.parse(json);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            rows.add(parsed);
        }
        Object[] out = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject o = new DynamicObject(type);
            rows.getJSONObject(i).forEach(o::set);
            out[i] = o;
        }
        return out;
    }
}
