// Stand-in for the host's BeforeDoOperationEventArgs: an operation about to run; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public String getCancelMessage() { return cancelMessage; }

    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }

    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
}
