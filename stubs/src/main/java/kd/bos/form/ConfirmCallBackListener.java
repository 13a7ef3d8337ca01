// Stand-in for the host's ConfirmCallBackListener: the callback id of a confirm box and who hears the answer.
package kd.bos.form;

import java.io.Serializable;

public class ConfirmCallBackListener implements Serializable {
    private final String callBackId;
    private final transient IConfirmCallBack plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() { return callBackId; }

    public IConfirmCallBack getPlugin() { return plugin; }
}
