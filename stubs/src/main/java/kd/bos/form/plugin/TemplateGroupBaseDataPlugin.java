// Stand-in for the host's TemplateGroupBaseDataPlugin: the platform's plug-in of grouped base-data lists.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {
    @Override
    protected boolean asksControllers() { return true; }
}
