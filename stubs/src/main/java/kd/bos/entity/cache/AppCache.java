// Stand-in for the host's AppCache: an application's shared cache. Removals go to the log ("appcache APP remove: KEY").
package kd.bos.entity.cache;

import standin.Host;

public final class AppCache {
    private final String app;

    private AppCache(String app) {
        this.app = app;
    }

    public static AppCache get(String app) { return new AppCache(app); }

    /**
     * This stub only logs the removal. The host's AppCache removes the key from the shared cache.
     */
    public void remove(String key) { Host.get().log("appcache " + app + " remove: " + key); }
}
