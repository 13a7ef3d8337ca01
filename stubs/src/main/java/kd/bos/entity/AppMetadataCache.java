// Stand-in for the host's AppMetadataCache: app ids by app number from the world's "apps" section
// ({"NUMBER": "ID"} or {"NUMBER": {"id": "ID", ...}}); an app not listed has its number as id.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String number) {
        Object a = Host.get().world().section("apps").get(number);
        String id = a instanceof JSONObject ? ((JSONObject) a).getString("id") : a == null ? null : a.toString();
        return new AppInfo(id == null ? number : id, number);
    }
}
