// Stand-in for the host's HyperLinkClickArgs: a hyperlink of a list row was clicked; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, HyperLinkClickEvent event) {
        super(source);
        this.hyperLinkClickEvent = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() { return hyperLinkClickEvent; }

    public String getFieldName() { return hyperLinkClickEvent.getFieldName(); }

    public int getRowIndex() { return hyperLinkClickEvent.getRowIndex(); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
