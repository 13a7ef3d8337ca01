// Stand-in for the host's BizAppServiceHelp: business clouds and apps from the world's "clouds" ({"ID": "name"})
// and "apps" ({"NUMBER": "ID"} or {"NUMBER": {"id", "name", "cloud", "master": master app id}}) sections.
package kd.bos.servicehelper.devportal;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import standin.Host;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) { return AppMetadataCache.getAppInfo(number).getId(); }

    private static JSONObject app(String number) {
        Object a = Host.get().world().section("apps").get(number);
        return a instanceof JSONObject ? (JSONObject) a : new JSONObject();
    }

    /** Root → clouds (all, or those of cloudIds) → their main apps; the middle two arguments narrow nothing here. */
    public static TreeNode getRuntimeSubsysTree(String[] cloudIds, String[] appIds, String[] skipAppIds, String filter) {
        TreeNode root = new TreeNode("", "0", "");
        JSONObject clouds = Host.get().world().section("clouds");
        for (String cloud : clouds.keySet()) {
            if (cloudIds != null && !Arrays.asList(cloudIds).contains(cloud)) {
                continue;
            }
            TreeNode c = new TreeNode(root.getId(), cloud, clouds.getString(cloud));
            for (String number : Host.get().world().section("apps").keySet()) {
                JSONObject a = app(number);
                if (cloud.equals(a.getString("cloud")) && a.getString("master") == null) {
                    c.addChild(new TreeNode(cloud, getAppIdByAppNumber(number), a.getString("name") == null ? number : a.getString("name")));
                }
            }
            root.addChild(c);
        }
        return root;
    }

    /** Rows id, number, type ("0" a main app, "1" an extension of another) and masterid. */
    public static DynamicObjectCollection getAllBizApps() {
        DynamicObjectType t = new DynamicObjectType("bizapp");
        for (String f : new String[] {"id", "number", "type", "masterid"}) {
            t.registerProperty(f, String.class, null, false);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(t, null);
        for (String number : Host.get().world().section("apps").keySet()) {
            DynamicObject r = new DynamicObject(t);
            String master = app(number).getString("master");
            r.set("id", getAppIdByAppNumber(number));
            r.set("number", number);
            r.set("type", master == null ? "0" : "1");
            r.set("masterid", master);
            rows.add(r);
        }
        return rows;
    }
}
