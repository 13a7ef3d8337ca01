// Stand-in for the host's FilterGrid: a filter grid over an entity; the condition the user entered (runner command
// "filterrow") is its state. Columns, entity and values set by plug-ins go to the log.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) { log("filtergrid " + key + " entity = " + entityNumber); }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        log("filtergrid " + key + " columns = " + columns.stream().map(c -> c.get("fieldName") + " " + c.get("fieldCaption")
                + " " + c.get("compareTypes")).collect(Collectors.joining("; ")));
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        log("filtergrid " + key + " = " + condition);
    }

    public FilterGridState getFilterGridState() { return state; }

    /** What the grid holds. */
    public static class FilterGridState {
        private FilterCondition condition;

        public FilterCondition getFilterCondition() { return condition; }

        /** The runner: the user entered the condition. */
        public void setFilterCondition(FilterCondition condition) { this.condition = condition; }
    }
}
