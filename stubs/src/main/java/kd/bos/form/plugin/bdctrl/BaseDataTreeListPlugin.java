// Stand-in for the host's BaseDataTreeListPlugin: the platform's plug-in of base-data tree lists.
package kd.bos.form.plugin.bdctrl;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class BaseDataTreeListPlugin extends StandardTreeListPlugin {
    @Override
    protected boolean asksControllers() { return true; }
}
