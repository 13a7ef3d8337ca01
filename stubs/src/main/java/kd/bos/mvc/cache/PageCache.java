// Stand-in for the host's PageCache: the page cache of a page id, kept by the runner for the whole run.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import standin.Host;

public class PageCache implements IPageCache {
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = Host.get().pageCache(pageId);
    }

    public String get(String key) { return values.get(key); }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void put(Map<String, String> map) { map.forEach(this::put); }

    public void remove(String key) { values.remove(key); }

    public Map<String, String> getAll() { return new LinkedHashMap<>(values); }
}
