// The stand-in host's filter machinery: reads dotted property paths (through references, entries and multi-base-data
// rows), evaluates QFilters in memory, and parses the expressions QFilter.of is given.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Filters {
    private Filters() {
    }

    /** A QFilter value that names a DB column of the same record (QFilter.sqlExpress). */
    public static final class Column {
        private final String column;

        public Column(String column) { this.column = column.trim(); }

        @Override
        public String toString() { return column; }
    }

    /** A QFilter value that names another property of the same record ("id == masterid"). */
    public static final class Field {
        private final String path;

        public Field(String path) { this.path = path.trim(); }

        @Override
        public String toString() { return path; }
    }

    /**
     * The ids of a base-data entity that some orgs may use, read as the platform's use-range subquery
     * ("SELECT fdataid FROM T_X_U WHERE fuseorgid in (...)").
     */
    public static final class UseRange extends ArrayList<Object> {
        private final String table;
        private final List<Long> orgs;

        public UseRange(String table, List<Long> orgs, java.util.Collection<Object> ids) {
            super(ids);
            this.table = table;
            this.orgs = orgs;
        }

        @Override
        public String toString() {
            return "SELECT fdataid FROM " + table + " WHERE fuseorgid " + (orgs.size() == 1 ? "= " + orgs.get(0)
                    : "in (" + orgs.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",")) + ")");
        }
    }

    // ---- paths

    /** What a path through an entry without rows reaches: like SQL's NULL, only "is null" matches it. */
    private static final Object NO_ROW = new Object();

    /** Every value a path reaches from the object; collections bound in binding give only their bound row. */
    public static List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> binding) {
        List<Object> out = reached(o, path, binding);
        out.replaceAll(v -> v == NO_ROW ? null : v);
        return out;
    }

    private static List<Object> reached(DynamicObject o, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        if (o.containsProperty(path.trim())) {
            out.add(o.get(path.trim()));
            return out;
        }
        collect(o, path.trim().split("\\."), 0, "", binding == null ? Map.of() : binding, out);
        return out;
    }

    private static void collect(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> binding, List<Object> out) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        String seg = segs[i];
        IDataEntityProperty p = d.getDynamicObjectType().getProperty(seg);
        if (p == null) {
            if (d.containsProperty("fbasedataid")) {
                collect(d.get("fbasedataid"), segs, i, prefix, binding, out);
                return;
            }
            if (i == segs.length - 1) {
                out.add(d.get(seg));
                return;
            }
            throw new IllegalArgumentException(d.getDynamicObjectType().getName() + " has no property " + String.join(".", segs));
        }
        Object v = d.get(p);
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            String key = prefix.isEmpty() ? seg : prefix + "." + seg;
            if (binding.containsKey(key)) {
                DynamicObject row = binding.get(key);
                boolean last = i == segs.length - 1 && p instanceof MulBasedataProp;
                if (row == null) {
                    out.add(NO_ROW);
                } else {
                    collect(last ? row.get("fbasedataid") : row, segs, i + 1, key, binding, out);
                }
            } else if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(NO_ROW);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (i == segs.length - 1 && p instanceof MulBasedataProp) {
                        out.add(row.get("fbasedataid"));
                    } else {
                        collect(row, segs, i + 1, key, binding, out);
                    }
                }
            }
            return;
        }
        if (i == segs.length - 1) {
            out.add(v);
        } else if (p instanceof BasedataProp) {
            collect(v, segs, i + 1, prefix, binding, out);
        } else {
            throw new IllegalArgumentException(d.getDynamicObjectType().getName() + " has no property " + String.join(".", segs));
        }
    }

    // ---- evaluating

    public static boolean test(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> binding) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, o, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, DynamicObject o, Map<String, DynamicObject> binding) {
        boolean r = condition(f, o, binding);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            r = n.isAnd() ? r && test(n.getFilter(), o, binding) : r || test(n.getFilter(), o, binding);
        }
        return r;
    }

    private static boolean isLiteral(String property) {
        return property.matches("-?\\d+(\\.\\d+)?") || property.startsWith("'");
    }

    private static boolean condition(QFilter f, DynamicObject o, Map<String, DynamicObject> binding) {
        String prop = f.getProperty();
        List<Object> lhs = new ArrayList<>();
        if (isLiteral(prop)) {
            lhs.add(prop.startsWith("'") ? prop.substring(1, prop.length() - 1) : prop);
        } else {
            lhs.addAll(reached(o, prop, binding));
        }
        Object rhs = f.getValue();
        if (rhs instanceof Field) {
            List<Object> r = values(o, rhs.toString(), binding);
            rhs = r.isEmpty() ? null : r.get(0);
        } else if (rhs instanceof Column) {
            IDataEntityProperty p = Store.byColumn(o.getDynamicObjectType(), rhs.toString());
            if (p == null) {
                throw new IllegalArgumentException(o.getDynamicObjectType().getName() + " has no column " + rhs);
            }
            rhs = o.get(p);
        }
        String cp = f.getCP();
        for (Object x : lhs) {
            if (matches(cp, x, rhs)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String cp, Object x, Object rhs) {
        if (x == NO_ROW) {
            return cp.equals("is null");
        }
        switch (cp) {
            case "=":
            case "==":
                return Values.eq(x, rhs);
            case "!=":
            case "<>":
                return !Values.eq(x, rhs);
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Integer c = Values.cmp(x, rhs);
                if (c == null) {
                    return false;
                }
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0;
            }
            case "in":
                return Values.asList(rhs).stream().anyMatch(v -> Values.eq(x, v));
            case "not in":
                return Values.asList(rhs).stream().noneMatch(v -> Values.eq(x, v));
            case "like":
            case "ftlike":
                return x != null && like(text(x), text(rhs));
            case "not like":
                // A null value passes "not like" here, whereas in SQL a NULL tested with NOT LIKE
                // is unknown and the row is left out.
                return x == null || !like(text(x), text(rhs));
            case "is null":
                return x == null || (x instanceof DynamicObjectCollection && ((DynamicObjectCollection) x).isEmpty());
            case "is not null":
                return x != null && !(x instanceof DynamicObjectCollection && ((DynamicObjectCollection) x).isEmpty());
            default:
                throw new IllegalArgumentException("compare operator not supported by the stand-in: " + cp);
        }
    }

    private static String text(Object v) {
        return v instanceof LocaleString ? v.toString() : String.valueOf(Values.norm(v) instanceof java.math.BigDecimal
                ? Values.format(Values.norm(v)) : v);
    }

    public static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    // ---- parsing QFilter.of expressions

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(==|!=|<>|>=|<=|=|>|<|\\(|\\)|,|\\?|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*)");

    public static QFilter parse(String expression, Object... params) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        int pos = 0;
        while (pos < expression.length() && m.find(pos) && m.start() == pos) {
            tokens.add(m.group(1));
            pos = m.end();
            while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
                pos++;
            }
        }
        if (expression.substring(pos).trim().length() > 0) {
            throw new IllegalArgumentException("cannot parse filter: " + expression);
        }
        Parser p = new Parser(tokens, params);
        QFilter f = p.expr();
        if (p.i != tokens.size()) {
            throw new IllegalArgumentException("cannot parse filter: " + expression);
        }
        return f;
    }

    private static final class Parser {
        private final List<String> t;
        private final Object[] params;
        private int i;
        private int param;

        Parser(List<String> tokens, Object[] params) {
            this.t = tokens;
            this.params = params == null ? new Object[0] : params;
        }

        private String peek() { return i < t.size() ? t.get(i) : ""; }

        private boolean word(String w) {
            if (peek().equalsIgnoreCase(w)) {
                i++;
                return true;
            }
            return false;
        }

        QFilter expr() {
            QFilter f = term();
            while (true) {
                if (word("and")) {
                    f.and(term());
                } else if (word("or")) {
                    f.or(term());
                } else {
                    return f;
                }
            }
        }

        private QFilter term() {
            if (word("(")) {
                QFilter f = expr();
                word(")");
                return f;
            }
            String left = t.get(i++);
            if (word("is")) {
                boolean not = word("not");
                word("null");
                return new QFilter(left, not ? "is not null" : "is null", null);
            }
            boolean not = word("not");
            if (word("in")) {
                word("(");
                List<Object> list = new ArrayList<>();
                while (!word(")")) {
                    if (!word(",")) {
                        list.add(value());
                    }
                }
                return new QFilter(left, not ? "not in" : "in", list.size() == 1 && Values.asList(list.get(0)).size() > 1 ? list.get(0) : list);
            }
            if (word("like")) {
                return new QFilter(left, not ? "not like" : "like", value());
            }
            String op = t.get(i++);
            if (left.equals("?")) {
                left = String.valueOf(params[param++]);
            }
            return new QFilter(left, op.equals("==") ? "=" : op, value());
        }

        private Object value() {
            String v = t.get(i++);
            if (v.equals("?")) {
                return params[param++];
            }
            if (v.startsWith("'")) {
                return v.substring(1, v.length() - 1).replace("''", "'");
            }
            if (v.matches("-?\\d+")) {
                return Long.parseLong(v);
            }
            if (v.matches("-?\\d+\\.\\d+")) {
                return new java.math.BigDecimal(v);
            }
            if (v.equalsIgnoreCase("null")) {
                return null;
            }
            return new Field(v);
        }
    }

    static Map<String, DynamicObject> bind(Map<String, DynamicObject> b, String key, DynamicObject row) {
        Map<String, DynamicObject> n = new HashMap<>(b);
        n.put(key, row);
        return n;
    }
}
