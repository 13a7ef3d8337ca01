// Stand-in for the host's SetFilterEvent: the filters a list (or a filter column) is about to load with.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final String fieldName;
    private List<QFilter> qFilters;
    private List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;

    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        super(source);
        this.fieldName = fieldName;
        this.qFilters = qFilters;
    }

    public String getFieldName() { return fieldName; }

    public List<QFilter> getQFilters() { return qFilters; }

    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }

    public List<QFilter> getCustomQFilters() { return customQFilters; }

    public void setCustomQFilters(List<QFilter> customQFilters) { this.customQFilters = customQFilters; }

    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }

    public QFilter getMainOrgQFilter() { return mainOrgQFilter; }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) { this.mainOrgQFilter = mainOrgQFilter; }

    public String getOrderBy() { return orderBy; }

    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
