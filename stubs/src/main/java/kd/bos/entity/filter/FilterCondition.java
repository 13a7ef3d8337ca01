// Stand-in for the host's FilterCondition: the rows a filter grid holds.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() { return filterRow; }

    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow; }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (SimpleFilterRow r : filterRow) {
            s.append(s.length() == 0 ? "" : " " + r.getLogic() + " ").append(r.getFieldName()).append(' ').append(r.getCompareType());
            if (!r.getValue().isEmpty()) {
                s.append(' ').append(String.join(",", r.getValue()));
            }
        }
        return "[" + s + "]";
    }
}
