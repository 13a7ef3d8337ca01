// Stand-in for the host's PluginProxy: calls an extension point. The stand-in host loads no extension plug-ins, so
// no replacing extension is ever present and the default implementation answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
