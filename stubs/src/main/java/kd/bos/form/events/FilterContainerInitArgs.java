// Stand-in for the host's FilterContainerInitArgs: a list's filter panel is being set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.event = new FilterContainerInitEvent(commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return event; }

    public List<FilterColumn> getCommonFilterColumns() { return event.getCommonFilterColumns(); }
}
