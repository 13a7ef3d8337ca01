// Stand-in for the host's SimpleFilterRow: one row of a filter grid (field, compare type, values, and how it joins
// the rows before it: "and" or "or").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<String> value = new ArrayList<>();
    private String logic = "and";

    public String getFieldName() { return fieldName; }

    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    public String getCompareType() { return compareType; }

    public void setCompareType(String compareType) { this.compareType = compareType; }

    public List<String> getValue() { return value; }

    public void setValue(List<String> value) { this.value = value; }

    public String getLogic() { return logic; }

    public void setLogic(String logic) { this.logic = logic; }
}
