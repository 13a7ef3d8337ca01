// Stand-in for the host's imptapi RowMapper: an imported row and its source data.
package kd.bos.form.operate.imptapi;

import java.util.Map;

public class RowMapper {
    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public Map<String, Object> getSourceObj() { return sourceObj; }

    /** The mapper of the row an entry row belongs to; the stand-in imports header rows, which have none. */
    public RowMapper getParent() { return null; }
}
