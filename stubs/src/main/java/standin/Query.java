// The stand-in host's queries over the store: field lists ("a.b alias", "'x' alias"), one flat row per entry row
// where entry fields are selected, references returned as their pk, ordering and top.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One selected item: a path (or a quoted literal) and the name its column gets. */
    public static final class Sel {
        public final String path;
        public final String name;
        public final Object literal;

        Sel(String path, String name, Object literal) {
            this.path = path;
            this.name = name;
            this.literal = literal;
        }
    }

    public static List<Sel> parseFields(String fields) {
        List<Sel> sels = new ArrayList<>();
        if (fields == null) {
            return sels;
        }
        for (String item : fields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            String alias = words.length > 1 ? words[words.length - 1] : null;
            if (words[0].startsWith("'")) {
                String lit = s.substring(1, s.lastIndexOf('\''));
                sels.add(new Sel(null, alias == null || alias.endsWith("'") ? lit : alias, lit));
            } else {
                sels.add(new Sel(words[0], alias == null ? words[0] : alias, null));
            }
        }
        return sels;
    }

    /** Whole records (copies) that pass the filters, in store order or the given order. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : Host.get().store().all(entity)) {
            if (Filters.test(filters, o, null)) {
                list.add(o);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            list.sort(order(orderBy, (o, path) -> flat(Filters.values(o, path, null))));
        }
        return list;
    }

    /** Flat rows of the records that pass the filters; an empty reference reads as 0, as its column holds. */
    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Host.get().world().type(entity);
        List<Sel> sels = parseFields(fields);
        List<String> prefixes = collectionPrefixes(type, sels);
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject o : Host.get().store().all(entity)) {
            for (Map<String, DynamicObject> b : bindings(o, prefixes)) {
                if (Filters.test(filters, o, b)) {
                    found.add(new Object[] {o, b});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(order(orderBy, (f, path) -> flat(Filters.values((DynamicObject) f[0], path, binding(f)))));
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (Sel s : sels) {
            if (rowType.getProperty(s.name) == null) {
                rowType.addProperty(new DynamicProperty(s.name, Object.class, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] f : found) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (Sel s : sels) {
                Object v = s.literal != null ? s.literal : flat(Filters.values((DynamicObject) f[0], s.path, binding(f)));
                row.values().put(s.name, v == null && s.path != null && isReference(type, s.path) ? (Object) 0L : v);
            }
            result.add(row);
        }
        return result;
    }

    private static boolean isReference(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            IDataEntityProperty p = type.getProperty(segs[i]);
            if (i == segs.length - 1 || p == null) {
                return p instanceof BasedataProp;
            }
            if (p instanceof BasedataProp && i == segs.length - 2 && segs[i + 1].equals("id")) {
                return true;
            }
            if (p instanceof EntryProp) {
                type = Values.itemType(p);
            } else if (p instanceof BasedataProp && Host.get().world().has(((BasedataProp) p).getBaseEntityId())) {
                type = Host.get().world().type(((BasedataProp) p).getBaseEntityId());
            } else {
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> binding(Object[] f) { return (Map<String, DynamicObject>) f[1]; }

    private static Object flat(List<Object> values) {
        Object v = values.isEmpty() ? null : values.get(0);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /** The entry (and multi-base-data) paths the selected fields run through, parents first. */
    private static List<String> collectionPrefixes(MainEntityType type, List<Sel> sels) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (Sel s : sels) {
            if (s.path == null) {
                continue;
            }
            DynamicObjectType t = type;
            String prefix = "";
            String[] segs = s.path.split("\\.");
            for (int i = 0; i < segs.length; i++) {
                IDataEntityProperty p = t.getProperty(segs[i]);
                boolean entry = p instanceof EntryProp && i < segs.length - 1;
                if (!entry && !(p instanceof MulBasedataProp)) {
                    break;
                }
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                prefixes.add(prefix);
                if (!entry) {
                    break;
                }
                t = Values.itemType(p);
            }
        }
        List<String> list = new ArrayList<>(prefixes);
        list.sort(Comparator.comparingInt(String::length));
        return list;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject o, List<String> prefixes) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String prefix : prefixes) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = prefix.lastIndexOf('.');
            for (Map<String, DynamicObject> b : result) {
                DynamicObject owner = dot < 0 ? o : b.get(prefix.substring(0, dot));
                DynamicObjectCollection rows = owner == null ? null
                        : owner.getDynamicObjectCollection(prefix.substring(dot + 1));
                if (rows == null || rows.isEmpty()) {
                    next.add(Filters.bind(b, prefix, null));
                } else {
                    for (DynamicObject row : rows) {
                        next.add(Filters.bind(b, prefix, row));
                    }
                }
            }
            result = next;
        }
        return result;
    }

    /** The order "path [desc], ...", each path's value of an item read by value. */
    private static <T> Comparator<T> order(String orderBy, BiFunction<T, String, Object> value) {
        Comparator<T> c = (x, y) -> 0;
        for (String term : orderBy.split(",")) {
            String[] w = term.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            boolean desc = w.length > 1 && w[1].equalsIgnoreCase("desc");
            Comparator<T> one = (x, y) -> compare(value.apply(x, w[0]), value.apply(y, w[0]));
            c = c.thenComparing(desc ? one.reversed() : one);
        }
        return c;
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = Values.cmp(a, b);
        return c == null ? 0 : c;
    }
}
