// Stand-in for the host's ClientCallBackEvent: the client called the form back.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    public ClientCallBackEvent(Object source) {
        super(source);
    }
}
