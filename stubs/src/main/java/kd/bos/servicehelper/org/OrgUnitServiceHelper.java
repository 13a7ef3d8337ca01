// Stand-in for the host's OrgUnitServiceHelper: answered from the world's "orgs" section (see standin.Facts) and
// its bos_org records.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Facts;
import standin.Host;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() { return Facts.orgs().getLongValue("root"); }

    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        return Facts.subordinates(viewType, orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return Facts.subordinates(viewType, orgIds, includeSelf);
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        List<Long> all = new ArrayList<>();
        Facts.view(viewId).forEach((child, parent) -> all.add(Long.parseLong(child)));
        return all;
    }

    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, List<Long> orgIds) {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (Long org : orgIds) {
            Long parent = Facts.view(viewType).getLong(String.valueOf(org));
            if (parent != null) {
                map.put(org, parent);
            }
        }
        return map;
    }

    public static boolean checkOrgFunction(long orgId, String orgFunc) {
        JSONArray funcs = Facts.orgs().getJSONObject("functions") == null ? null
                : Facts.orgs().getJSONObject("functions").getJSONArray(String.valueOf(orgId));
        return funcs != null && funcs.stream().anyMatch(f -> String.valueOf(f).equals(orgFunc));
    }

    /** The company the org belongs to ("companies" section): its id, number and name; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Map<String, Object> map = new LinkedHashMap<>();
        Long company = Facts.orgs().getJSONObject("companies") == null ? null
                : Facts.orgs().getJSONObject("companies").getLong(String.valueOf(orgId));
        if (company != null) {
            map.put("id", company);
            DynamicObject org = Host.get().world().has("bos_org") ? Host.get().store().find("bos_org", company) : null;
            if (org != null) {
                map.put("number", org.containsProperty("number") ? org.getString("number") : null);
                map.put("name", org.containsProperty("name") ? org.getString("name") : null);
            }
        }
        return map;
    }

    /** The admin orgs related to the orgs ("adminrelations" of the "orgs" section), the orgs first when includeSelf. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> list = new ArrayList<>();
        for (Long org : orgIds) {
            if (includeSelf && !list.contains(org)) {
                list.add(org);
            }
            JSONArray related = Facts.orgs().getJSONObject("adminrelations") == null ? null
                    : Facts.orgs().getJSONObject("adminrelations").getJSONArray(String.valueOf(org));
            if (related != null) {
                related.forEach(r -> list.add(((Number) r).longValue()));
            }
        }
        return list;
    }

    public static String getOrgStructureSortFields() { return "longnumber"; }
}
