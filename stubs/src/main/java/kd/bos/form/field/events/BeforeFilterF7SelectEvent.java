// Stand-in for the host's BeforeFilterF7SelectEvent: the F7 of a filter-panel column about to open.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private List<QFilter> qfilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }

    public List<QFilter> getQfilters() { return qfilters; }

    public void addCustomQFilter(QFilter filter) { qfilters.add(filter); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
