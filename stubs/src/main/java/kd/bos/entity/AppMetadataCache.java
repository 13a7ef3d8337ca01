// Stand-in for the host's AppMetadataCache: app ids by app number from the world's "apps" section
// ({"NUMBER": "ID"}); an app not listed has its number as id.
package kd.bos.entity;

import standin.Host;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String number) {
        String id = Host.get().world().section("apps").getString(number);
        return new AppInfo(id == null ? number : id, number);
    }
}
