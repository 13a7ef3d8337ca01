// Stand-in for the host's BooleanColumnDesc: a check-box column of a list.
package kd.bos.entity.list.column;

public class BooleanColumnDesc extends ColumnDesc {
    public BooleanColumnDesc(String key) {
        super(key);
    }
}
