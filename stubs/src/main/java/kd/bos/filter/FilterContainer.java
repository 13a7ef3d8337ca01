// Stand-in for the host's FilterContainer: the filter panel of a list.
package kd.bos.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;

public class FilterContainer extends Control {
    public Context getContext() { return new Context(); }

    /** The panel's state: the values chosen in its columns. */
    public class Context {
        public Map<String, ControlFilter> getControlFiltersMap() {
            Map<String, ControlFilter> map = new LinkedHashMap<>();
            ((IListView) view).getControlFilters().getFilters().forEach((field, values) -> map.put(field, new ControlFilter(field, values)));
            return map;
        }
    }
}
