// Stand-in for the host's ParameterReader: a form's bill parameters from the world's "params" section.
package kd.bos.param;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Facts;

public class ParameterReader {
    public static DynamicObject getBillParameter(String formId) {
        Object p = Facts.param(formId);
        JSONObject values = p instanceof JSONObject ? (JSONObject) p : new JSONObject();
        DynamicObjectType type = new DynamicObjectType(formId);
        DynamicObject o = new DynamicObject(type);
        values.forEach((k, v) -> {
            type.addProperty(new DynamicProperty(k, Object.class, null));
            o.set(k, v);
        });
        return o;
    }
}
