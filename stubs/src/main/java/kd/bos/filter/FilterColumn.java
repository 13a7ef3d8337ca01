// Stand-in for the host's FilterColumn: a column of a list's filter panel, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName, List<Object> defaultValues) {
        this.fieldName = fieldName;
        this.defaultValues = defaultValues;
    }

    public String getFieldName() { return fieldName; }

    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    public List<Object> getDefaultValues() { return defaultValues; }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            defaultValues.add(value);
        }
    }

    @Override
    public String toString() { return fieldName + "=" + defaultValues; }
}
