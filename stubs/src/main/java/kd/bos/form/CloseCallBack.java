// Stand-in for the host's CloseCallBack: whose closedCallBack hears a shown form close, under which action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public Object getPlugin() { return plugin; }

    public String getActionId() { return actionId; }
}
