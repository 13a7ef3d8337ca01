// Stand-in for the host's ColumnDesc: a column of a list.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() { return key; }

    public String getFieldKey() { return key; }
}
