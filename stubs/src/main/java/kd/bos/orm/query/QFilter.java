// Stand-in for the host's QFilter: a condition (property, compare operator, value) with and/or nests. and/or
// change the filter in place and return it. The stand-in evaluates filters in memory (standin.Filters).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Filters;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * The ignoreCase flag is dropped in this stub, so the filter is the same as one built without
     * it, whereas the host's QFilter uses the flag to compare without regard to case.
     */
    public QFilter(String property, String cp, Object value, boolean ignoreCase) {
        this(property, cp, value);
    }

    public static QFilter of(String expression, Object... params) {
        return Filters.parse(expression, params);
    }

    public static QFilter isNull(String property) { return new QFilter(property, QCP.is_null, null); }

    /** Compares a property with a DB column of the same record. */
    public static QFilter sqlExpress(String property, String cp, String sqlExpression) {
        return new QFilter(property, cp, new Filters.Column(sqlExpression));
    }

    public String getProperty() { return property; }

    public String getCP() { return cp; }

    public Object getValue() { return value; }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, "AND"));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, "OR"));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }

    public QFilter[] toArray() { return new QFilter[] {this}; }

    /** The nests of this filter; with includeChildNests, the nests of the nested filters follow each of them. */
    public List<QFilterNest> getNests(boolean includeChildNests) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (includeChildNests) {
                list.addAll(n.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        nests.forEach(n -> c.nests.add(new QFilterNest(n.getFilter().copy(), n.getOp())));
        return c;
    }

    public static QFilter fromSerializedString(String text) { return fromJson(JSON.parseObject(text)); }

    private static QFilter fromJson(JSONObject o) {
        Object value = o.get("value");
        String ref = o.getString("ref");
        if (ref != null) {
            String text = ref.substring(ref.indexOf(':') + 1);
            value = ref.startsWith("Column") ? new Filters.Column(text) : new Filters.Field(text);
        }
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), value);
        JSONArray a = o.getJSONArray("nests");
        if (a != null) {
            for (Object n : a) {
                JSONObject j = (JSONObject) n;
                f.nests.add(new QFilterNest(fromJson(j.getJSONObject("filter")), j.getString("op")));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp);
        if (!cp.equals(QCP.is_null) && !cp.equals(QCP.is_notnull)) {
            s.append(' ').append(literal(value, cp.endsWith("in")));
        }
        for (QFilterNest n : nests) {
            String inner = n.getFilter().toString();
            s.append(' ').append(n.getOp().toLowerCase()).append(' ')
                    .append(n.getFilter().nests.isEmpty() ? inner : "(" + inner + ")");
        }
        return s.toString();
    }

    private static String literal(Object v, boolean list) {
        if (v instanceof Filters.UseRange) {
            return "(" + v + ")";
        }
        if (list && !(v instanceof String)) {
            return standin.Values.asList(v).stream().map(x -> literal(x, false)).collect(Collectors.joining(",", "(", ")"));
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof String || v instanceof Character) {
            return "'" + v + "'";
        }
        if (v instanceof java.util.Date) {
            return "'" + standin.Values.format(v) + "'";
        }
        if (v instanceof Map) {
            return JSON.toJSONString(v);
        }
        return standin.Values.format(v);
    }

    public static class QFilterNest implements Serializable {
        private final QFilter filter;
        private final String op;

        public QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() { return filter; }

        public String getOp() { return op; }

        public boolean isAnd() { return "AND".equals(op); }
    }
}
