// Stand-in for the host's ControlFilters: the values chosen in a list's filter panel, by field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();
    private String current;

    public List<Object> getFilter(String fieldName) { return filters.getOrDefault(fieldName, new ArrayList<>()); }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
        current = fieldName;
    }

    public Map<String, List<Object>> getFilters() { return filters; }

    public ControlFilter getCurrentControlFilter() {
        return current == null ? null : new ControlFilter(current, filters.get(current));
    }
}
