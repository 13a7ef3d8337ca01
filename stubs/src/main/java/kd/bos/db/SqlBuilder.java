// Stand-in for the host's SqlBuilder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** " field IN (?,?)" with the values as parameters. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i > 0 ? "," : "").append('?');
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) { return appendIn(field, values.toArray()); }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public String getSQL() { return sql.toString(); }

    public Object[] getParams() { return params.toArray(); }

    @Override
    public String toString() { return sql.toString(); }
}
