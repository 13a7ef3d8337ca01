// Stand-in for the host's BeforeImportDataEventArgs: one imported row about to be turned into data; a plug-in may
// change its source data or cancel it with a message.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private String cancelMessage;
    private boolean fireAfterImportData = true;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() { return sourceData; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public String getCancelMessage() { return cancelMessage; }

    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }

    public void setFireAfterImportData(boolean fire) { this.fireAfterImportData = fire; }
}
