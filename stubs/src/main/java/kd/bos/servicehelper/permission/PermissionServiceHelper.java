// Stand-in for the host's PermissionServiceHelper: answered from the world's "permissions", "superusers" and
// "datarules" sections (see standin.Facts).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Facts;
import standin.Values;

public class PermissionServiceHelper {
    /** The permission item of "new", as the project's own create checks name it. */
    private static final String NEW_ITEM = "47150e89000000ac";

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        boolean all = false;
        Set<Long> orgs = new LinkedHashSet<>();
        for (JSONObject g : Facts.grants(userId, entityNum, permItemId)) {
            if ("*".equals(g.getString("org"))) {
                all = true;
            } else {
                orgs.add(g.getLong("org"));
            }
        }
        return new HasPermOrgResult(all, new ArrayList<>(orgs));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    public static boolean hasPermission(long userId, String entityNum, String permItemId) {
        return isSuperUser(userId) || !Facts.grants(userId, entityNum, permItemId).isEmpty();
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return hasPermission(userId, entityNum, permItemId);
    }

    /** 1 when the user holds the item on the org, else 0. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        for (JSONObject g : Facts.grants(userId, entityNum, permItemId)) {
            if ("*".equals(g.getString("org")) || g.getLongValue("org") == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static boolean hasNewPermission(long userId, String appId, String entityNum) {
        return hasPermission(userId, entityNum, NEW_ITEM);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return hasPermission(userId, entityNum, permItemId);
    }

    public static boolean isSuperUser(long userId) { return Facts.isSuperUser(userId); }

    /** The data rule of the user on the entity: the world's "datarules" filter, or null. */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        QFilter rule = null;
        for (Object o : Facts.datarules()) {
            JSONObject r = (JSONObject) o;
            if (Values.toLong(r.get("user")) == userId && entityNum.equals(r.getString("entity"))) {
                QFilter f = QFilter.of(r.getString("filter"));
                rule = rule == null ? f : rule.and(f);
            }
        }
        return rule;
    }
}
