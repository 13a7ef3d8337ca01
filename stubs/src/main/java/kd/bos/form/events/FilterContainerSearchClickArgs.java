// Stand-in for the host's FilterContainerSearchClickArgs: the user searched with the filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        super(source);
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }

    public Map<String, List<Object>> getCurrentCommonFilter() { return searchClickEvent.getCurrentCommonFilter(); }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return searchClickEvent.getFilterValues(); }

    public Object getFilterValue(String fieldName) { return searchClickEvent.getFilterValue(fieldName); }
}
