// Stand-in for the host's SqlParameter: a named, typed statement parameter (bound by position).
package kd.bos.db;

import java.io.Serializable;

public class SqlParameter implements Serializable {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public String getName() { return name; }

    public Object getValue() { return value; }
}
