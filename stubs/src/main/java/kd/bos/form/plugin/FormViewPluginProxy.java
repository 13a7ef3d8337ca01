// Stand-in for the host's FormViewPluginProxy: the plug-ins of an open form.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<Object> plugins;

    public FormViewPluginProxy(List<Object> plugins) {
        this.plugins = plugins;
    }

    public List<IFormPlugin> getPlugIns() {
        List<IFormPlugin> list = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof IFormPlugin).forEach(p -> list.add((IFormPlugin) p));
        return list;
    }
}
