// Stand-in for the host's CommonFilterColumn: a common (always shown) filter column.
package kd.bos.filter;

import java.util.List;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName, List<Object> defaultValues) {
        super(fieldName, defaultValues);
    }
}
