// Stand-in for the host's BeforeF7SelectEvent: an F7 about to open, with the list parameter a listener may filter.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private ListShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() { return property; }

    public int getRow() { return row; }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    public void setFormShowParameter(ListShowParameter p) { this.formShowParameter = p; }

    public List<QFilter> getCustomQFilters() { return customQFilters; }

    public void setCustomQFilters(List<QFilter> filters) { this.customQFilters = filters; }

    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
