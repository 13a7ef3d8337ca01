// Stand-in for the host's search-click event of a filter panel: the values chosen in each filter.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    /** The chosen values by kind ("customfilter", "schemefilter", ...); each item has "FieldName" and "Value". */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }

    /** The common filter the search was started from: its "FieldName" and "Value" lists. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        List<Map<String, List<Object>>> list = filterValues.get("customfilter");
        return list == null || list.isEmpty() ? new LinkedHashMap<>() : list.get(0);
    }

    /** The chosen values of a field, across the common filters; those of an id field ("id", "x.id") as pks. */
    public Object getFilterValue(String fieldName) {
        List<Object> values = new ArrayList<>();
        boolean id = fieldName.equals("id") || fieldName.endsWith(".id");
        for (Map<String, List<Object>> f : filterValues.getOrDefault("customfilter", new ArrayList<>())) {
            if (f.getOrDefault("FieldName", new ArrayList<>()).contains(fieldName)) {
                f.getOrDefault("Value", new ArrayList<>()).forEach(v -> values.add(id ? standin.Values.pk(v) : v));
            }
        }
        return values.isEmpty() ? null : values.size() == 1 ? values.get(0) : values;
    }
}
