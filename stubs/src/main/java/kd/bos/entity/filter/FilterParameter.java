// Stand-in for the host's FilterParameter: what a list query is built from (its selected fields).
package kd.bos.entity.filter;

public class FilterParameter {
    private final String selectFields;

    public FilterParameter(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getSelectFields() { return selectFields; }
}
