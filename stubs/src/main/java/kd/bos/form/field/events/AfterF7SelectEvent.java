// Stand-in for the host's AfterF7SelectEvent: a value was picked in an F7.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private final Object inputData;

    public AfterF7SelectEvent(Object source, Object inputData) {
        super(source);
        this.inputData = inputData;
    }

    public Object getInputData() { return inputData; }
}
