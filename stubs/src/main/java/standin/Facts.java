// The facts the stand-in's org, permission and base-data helpers answer from, read from the world file:
//   "orgs": {"root": 100, "views": {"VIEW": {"ORG": PARENT, ...}}, "functions": {"ORG": ["10", ...]},
//            "companies": {"ORG": COMPANY}, "adminrelations": {"ORG": [related admin orgs]}}
//            (a view not in "views" is read from the bos_org_structure records: org, parent, view)
//   "permissions": [{"user": 1, "org": 100 or "*", "entity": "bd_project" or "*", "item": "47150e89000000ac" or "*"}]
//   "superusers": [1]
//   "datarules": [{"user": 1, "entity": "bd_project", "filter": "number like 'P%'"}]
//   "bdctrl": {"ENTITY": {"ORG": [ids usable by the org]}}   (an entity not listed: every record is usable)
//   "params": {"KEY": value, "FORMID": {"KEY": value}}
//   "locks": {"ENTITY": [pks of records being edited elsewhere]}          (DataMutex)
//   "ctrlstrategies": {"ENTITY": {"ORG": "5"}}   (BaseDataServiceHelper.getBdCtrlStrgy: the entity's strategy in the org)
//   "blackfeatures": {"APP": ["FEATURE"]}   (ProductSettingServiceHelper)
//   "attachments": [{"panel": KEY, "entityNum": FORMID, "billPkId": PK, "uid": UID}]   (AttachmentPanel)
//   "locks": {"dlock": [keys of distributed locks another server holds]}   (kd.bos.dlock.DLock)
//   "bebankserver": [bank branches]   (standin.BeBankServer)
//   "clouds": {"CLOUDID": "name"}, "apps": {"NUMBER": "APPID" or {"id", "name", "cloud", "master": master app id}}
//            (AppMetadataCache, BizAppServiceHelp: the runtime cloud/app tree and all apps)
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Facts {
    private Facts() {
    }

    private static World world() { return Host.get().world(); }

    public static JSONObject orgs() { return world().section("orgs"); }

    /** A view key as the world file writes it: "01" and 1 are the same view. */
    public static String viewKey(Object view) {
        String s = String.valueOf(view).trim();
        return s.matches("\\d+") ? String.valueOf(Long.parseLong(s)) : s;
    }

    /** The view's child → parent map. */
    public static JSONObject view(Object view) {
        JSONObject views = orgs().getJSONObject("views");
        if (views != null) {
            for (String k : views.keySet()) {
                if (viewKey(k).equals(viewKey(view))) {
                    return views.getJSONObject(k);
                }
            }
        }
        JSONObject tree = new JSONObject(true);
        if (world().has("bos_org_structure")) {
            for (kd.bos.dataentity.entity.DynamicObject s : Host.get().store().table("bos_org_structure").values()) {
                if (viewKey(Values.pk(s.values().get("view"))).equals(viewKey(view))) {
                    tree.put(String.valueOf(Values.pk(s.values().get("org"))), Values.pk(s.values().get("parent")));
                }
            }
        }
        return tree;
    }

    public static List<Long> children(Object view, long org) {
        List<Long> list = new ArrayList<>();
        view(view).forEach((child, parent) -> {
            if (parent != null && Values.toLong(parent) == org) {
                list.add(Long.parseLong(child));
            }
        });
        return list;
    }

    public static List<Long> subordinates(Object view, List<Long> orgs, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        for (Long org : orgs) {
            if (includeSelf) {
                out.add(org);
            }
            List<Long> todo = new ArrayList<>(children(view, org));
            while (!todo.isEmpty()) {
                Long c = todo.remove(0);
                if (out.add(c)) {
                    todo.addAll(children(view, c));
                }
            }
        }
        return new ArrayList<>(out);
    }

    private static boolean matches(Object declared, Object actual) {
        return declared == null || "*".equals(String.valueOf(declared)) || String.valueOf(declared).equals(String.valueOf(actual));
    }

    /** The permission grants of a user on an entity's permission item. */
    public static List<JSONObject> grants(long user, String entity, String item) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : world().list("permissions")) {
            JSONObject g = (JSONObject) o;
            if (matches(g.get("user"), user) && matches(g.get("entity"), entity) && matches(g.get("item"), item)) {
                list.add(g);
            }
        }
        return list;
    }

    public static boolean isSuperUser(long user) {
        return world().list("superusers").stream().anyMatch(u -> Values.toLong(u) == user);
    }

    public static JSONArray datarules() { return world().list("datarules"); }

    public static Object param(String key) { return world().section("params").get(key); }

    /** Whether the world's "locks" section lists the record as being edited elsewhere. */
    public static boolean locked(String entity, Object pk) {
        JSONArray pks = world().section("locks").getJSONArray(entity);
        return pks != null && pks.stream().anyMatch(k -> String.valueOf(k).equals(String.valueOf(pk)));
    }
}
