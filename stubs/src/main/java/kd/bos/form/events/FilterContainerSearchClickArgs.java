// Stand-in for the host's FilterContainerSearchClickArgs: the user searched with the filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.mvc.list.ListView;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        super(source);
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }

    public Map<String, List<Object>> getCurrentCommonFilter() { return searchClickEvent.getCurrentCommonFilter(); }

    /** The chosen values by kind ("customfilter", ...): lists of maps with "FieldName" and "Value". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, Object> getFilterValues() { return (Map) searchClickEvent.getFilterValues(); }

    public FilterParameter getFilterParameter() { return new FilterParameter(((ListView) getSource()).fields()); }

    public Object getFilterValue(String fieldName) { return searchClickEvent.getFilterValue(fieldName); }
}
