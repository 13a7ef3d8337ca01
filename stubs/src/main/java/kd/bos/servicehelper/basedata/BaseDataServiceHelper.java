// Stand-in for the host's BaseDataServiceHelper: which records of a base-data entity an org may use comes from the
// world's "bdctrl" section (see standin.Facts); the filter reads as the use-range subquery the platform writes.
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Host;
import standin.Values;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataProFilter(entity, orgId, "id");
    }

    /** The records the orgs may use; null when no org is given (no use range can be built). */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        return new QFilter("id", "in", usable(entity, orgIds));
    }

    public static QFilter getBaseDataIdInFilter(String entity, long orgId) {
        return getBaseDataProFilter(entity, orgId, "id");
    }

    public static QFilter getBaseDataProFilter(String entity, Long orgId, String field) {
        return new QFilter(field, "in", usable(entity, List.of(orgId)));
    }

    private static Filters.UseRange usable(String entity, List<Long> orgIds) {
        JSONObject ctrl = Host.get().world().section("bdctrl").getJSONObject(entity);
        Set<Object> ids = new LinkedHashSet<>();
        if (ctrl == null) {
            Host.get().store().all(entity).forEach(o -> ids.add(o.getPkValue()));
        } else {
            for (Long org : orgIds) {
                if (ctrl.getJSONArray(String.valueOf(org)) != null) {
                    ctrl.getJSONArray(String.valueOf(org)).forEach(id -> ids.add(Values.pk(id)));
                }
            }
        }
        String table = Host.get().world().type(entity).getAlias() != null ? Host.get().world().type(entity).getAlias() : "t_" + entity;
        return new Filters.UseRange(table + "_U", orgIds, ids);
    }

    /** The entity's control strategy in the org: the world's "ctrlstrategies" section. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        JSONObject byOrg = Host.get().world().section("ctrlstrategies").getJSONObject(entity);
        return byOrg == null ? null : byOrg.getString(orgId);
    }

    public static boolean isEnableNameVersion(String entity) {
        return Host.get().world().list("nameversion").contains(entity);
    }

    public static DynamicObject getCtrlview(String entity) {
        Object view = Host.get().world().section("ctrlviews").get(entity);
        return view == null ? null : Host.get().store().find("bos_org_viewschema", view);
    }
}
