// Stand-in for the host's OrgManagerUtils: fills the common fields of an org-view record the type declares (a new
// one is enabled and gets its creator; every save gets its modifier and time).
package kd.bos.org.service.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgManagerUtils {
    public static void genCommonField(DynamicObject obj, boolean isNew) {
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        if (isNew) {
            setIfDeclared(obj, "enable", "1");
            setIfDeclared(obj, "creator", user);
            setIfDeclared(obj, "createtime", now);
        }
        setIfDeclared(obj, "modifier", user);
        setIfDeclared(obj, "modifytime", now);
    }

    private static void setIfDeclared(DynamicObject obj, String field, Object value) {
        if (obj.getDynamicObjectType().getProperty(field) != null) {
            obj.set(field, value);
        }
    }
}
