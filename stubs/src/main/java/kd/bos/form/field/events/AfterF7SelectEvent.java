// Stand-in for the host's AfterF7SelectEvent: a value was picked in an F7.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
