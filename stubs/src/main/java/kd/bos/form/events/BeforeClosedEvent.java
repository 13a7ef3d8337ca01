// Stand-in for the host's BeforeClosedEvent: a form about to close; a plug-in may cancel or skip the checks.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean cancel;
    private boolean checkDataChange = true;
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public boolean isCheckDataChange() { return checkDataChange; }

    public void setCheckDataChange(boolean checkDataChange) { this.checkDataChange = checkDataChange; }

    /** Recorded: "skipNoField true" (the stand-in's forms have no controls without a field to skip). */
    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
        standin.Host.get().log((kd.bos.form.IFormView) getSource(), "skipNoField " + skipNoField);
    }
}
