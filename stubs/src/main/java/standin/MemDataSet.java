// The stand-in host's DataSet: rows held in memory, read once; the operations make new in-memory DataSets.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class MemDataSet implements DataSet {
    private final List<String> names;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    public MemDataSet(DynamicObjectCollection rows) {
        this.names = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        this.rows = new ArrayList<>();
        for (DynamicObject o : rows) {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = o.get(names.get(i));
            }
            this.rows.add(r);
        }
    }

    private int index(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet has no field " + name + " (fields: " + names + ")");
    }

    public RowMeta getRowMeta() {
        return new RowMeta() {
            public String[] getFieldNames() { return names.toArray(new String[0]); }

            public int getFieldCount() { return names.size(); }

            public int getFieldIndex(String name) { return index(name); }
        };
    }

    public boolean hasNext() { return pos < rows.size(); }

    public Row next() { return new MemRow(rows.get(pos++)); }

    public Iterator<Row> iterator() { return this; }

    public boolean isEmpty() { return rows.isEmpty(); }

    public DataSet copy() { return new MemDataSet(names, new ArrayList<>(rows)); }

    /**
     * Close does nothing in this stub, whereas the host's DataSet frees the resources behind it
     * when closed.
     */
    public void close() {
    }

    public DataSet filter(String expression) { return filter(expression, null); }

    public DataSet filter(String expression, Map<String, Object> params) {
        QFilter f = Filters.parse(expression);
        DynamicObjectType type = new DynamicObjectType("dataset");
        names.forEach(n -> type.addProperty(new DynamicProperty(n, Object.class, null)));
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < r.length; i++) {
                o.values().put(names.get(i), r[i]);
            }
            if (Filters.test(f, o, null)) {
                kept.add(r);
            }
        }
        return new MemDataSet(names, kept);
    }

    public DataSet select(String fields) {
        List<String> outNames = new ArrayList<>();
        List<Integer> from = new ArrayList<>();
        for (Query.Sel s : Query.parseFields(fields)) {
            outNames.add(s.name);
            from.add(index(s.path));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            out.add(from.stream().map(i -> r[i]).toArray());
        }
        return new MemDataSet(outNames, out);
    }

    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows);
        java.util.Comparator<Object[]> c = (a, b) -> 0;
        for (String f : fields) {
            String[] w = f.trim().split("\\s+");
            int i = index(w[0]);
            java.util.Comparator<Object[]> one = (a, b) -> Query.compare(a[i], b[i]);
            c = c.thenComparing(w.length > 1 && w[1].equalsIgnoreCase("desc") ? one.reversed() : one);
        }
        sorted.sort(c);
        return new MemDataSet(names, sorted);
    }

    public DataSet top(int n) { return new MemDataSet(names, new ArrayList<>(rows.subList(0, Math.min(n, rows.size())))); }

    public DataSet distinct() {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (out.stream().noneMatch(x -> Arrays.equals(x, r))) {
                out.add(r);
            }
        }
        return new MemDataSet(names, out);
    }

    public DataSet union(DataSet other) { return union(new DataSet[] {other}); }

    public DataSet union(DataSet[] others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            out.addAll(((MemDataSet) o).rows.subList(((MemDataSet) o).pos, ((MemDataSet) o).rows.size()));
        }
        return new MemDataSet(names, out);
    }

    public int count(String field, boolean distinct) {
        int i = index(field);
        return (int) (distinct ? rows.stream().map(r -> r[i]).filter(Objects::nonNull).distinct().count()
                : rows.stream().filter(r -> r[i] != null).count());
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields);
    }

    public JoinDataSet leftJoin(DataSet right) { return new Joining((MemDataSet) right, true); }

    public JoinDataSet join(DataSet right) { return new Joining((MemDataSet) right, false); }

    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String[]> aggs = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys == null ? new String[0] : keys;
        }

        public GroupbyDataSet count() { return count("count"); }

        public GroupbyDataSet count(String alias) {
            aggs.add(new String[] {"count", null, alias});
            return this;
        }

        public GroupbyDataSet sum(String field) { return sum(field, field); }

        public GroupbyDataSet sum(String field, String alias) {
            aggs.add(new String[] {"sum", field, alias});
            return this;
        }

        public GroupbyDataSet max(String field) {
            aggs.add(new String[] {"max", field, field});
            return this;
        }

        public GroupbyDataSet min(String field) {
            aggs.add(new String[] {"min", field, field});
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(r[index(k)]);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            List<String> outNames = new ArrayList<>(Arrays.asList(keys));
            aggs.forEach(a -> outNames.add(a[2]));
            List<Object[]> out = new ArrayList<>();
            groups.forEach((key, members) -> {
                List<Object> r = new ArrayList<>(key);
                for (String[] a : aggs) {
                    if (a[0].equals("count")) {
                        r.add(members.size());
                    } else {
                        int i = index(a[1]);
                        Object acc = null;
                        for (Object[] m : members) {
                            Object v = m[i];
                            if (a[0].equals("sum")) {
                                BigDecimal d = Values.toDecimal(v);
                                acc = d == null ? acc : acc == null ? d : ((BigDecimal) acc).add(d);
                            } else if (v != null && (acc == null || Query.compare(v, acc) * (a[0].equals("max") ? 1 : -1) > 0)) {
                                acc = v;
                            }
                        }
                        r.add(acc);
                    }
                }
                out.add(r.toArray());
            });
            return new MemDataSet(outNames, out);
        }
    }

    private final class Joining implements JoinDataSet {
        private final MemDataSet right;
        private final boolean left;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields = new String[0];

        Joining(MemDataSet right, boolean left) {
            this.right = right;
            this.left = left;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields == null ? new String[0] : rightFields;
            return this;
        }

        public JoinDataSet select(String[] leftFields) { return select(leftFields, null); }

        public DataSet finish() {
            String[] lf = leftFields != null ? leftFields : names.toArray(new String[0]);
            List<String> outNames = new ArrayList<>();
            List<Integer> li = new ArrayList<>();
            List<Integer> ri = new ArrayList<>();
            for (String f : lf) {
                Query.Sel s = Query.parseFields(f).get(0);
                outNames.add(s.name);
                li.add(index(s.path));
            }
            for (String f : rightFields) {
                Query.Sel s = Query.parseFields(f).get(0);
                outNames.add(s.name);
                ri.add(right.index(s.path));
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rows) {
                boolean matched = false;
                for (Object[] r : right.rows) {
                    boolean all = true;
                    for (String[] o : on) {
                        all &= Values.eq(l[index(o[0])], r[right.index(o[1])]) && l[index(o[0])] != null;
                    }
                    if (all) {
                        matched = true;
                        out.add(joined(l, r, li, ri));
                    }
                }
                if (!matched && left) {
                    out.add(joined(l, null, li, ri));
                }
            }
            return new MemDataSet(outNames, out);
        }

        private Object[] joined(Object[] l, Object[] r, List<Integer> li, List<Integer> ri) {
            List<Object> v = new ArrayList<>();
            li.forEach(i -> v.add(l[i]));
            ri.forEach(i -> v.add(r == null ? null : r[i]));
            return v.toArray();
        }
    }

    private final class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        public Object get(String field) { return values[index(field)]; }

        public Object get(int index) { return values[index]; }

        public String getString(String field) { return str(get(field)); }

        public String getString(int index) { return str(get(index)); }

        private String str(Object v) { return v == null ? null : v instanceof BigDecimal ? Values.format(v) : v.toString(); }

        public Long getLong(String field) { return get(field) == null ? null : Values.toLong(get(field)); }

        public Long getLong(int index) { return get(index) == null ? null : Values.toLong(get(index)); }

        public Integer getInteger(String field) { return get(field) == null ? null : (int) Values.toLong(get(field)); }

        public Integer getInteger(int index) { return get(index) == null ? null : (int) Values.toLong(get(index)); }

        public BigDecimal getBigDecimal(String field) { return Values.toDecimal(get(field)); }

        public Date getDate(String field) { return Values.toDate(get(field)); }

        public Boolean getBoolean(String field) { return get(field) == null ? null : Values.toBool(get(field)); }
    }
}
