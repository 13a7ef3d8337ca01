// Stand-in for the host's BillClosedCallBackEvent: a record's form opened from a list closed.
package kd.bos.list.events;

import java.util.EventObject;

public class BillClosedCallBackEvent extends EventObject {
    private final Object returnData;

    public BillClosedCallBackEvent(Object source, Object returnData) {
        super(source);
        this.returnData = returnData;
    }

    public Object getReturnData() { return returnData; }
}
