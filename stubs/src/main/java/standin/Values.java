// The stand-in host's value rules: how DynamicObject properties read, coerce and compare values, and how the log
// prints them.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class Values {
    private Values() {
    }

    // ---- reading and writing DynamicObject properties

    public static Object read(DynamicObject o, IDataEntityProperty p) {
        Map<String, Object> values = o.values();
        String name = p.getName();
        if (!values.containsKey(name)) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType(p), o);
                values.put(name, rows);
                return rows;
            }
            return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
        }
        Object v = values.get(name);
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            String entity = baseEntity(p, o);
            DynamicObject ref = entity == null || entity.isEmpty() ? null : Host.get().store().find(entity, v);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        return v;
    }

    /** The entity a reference field of the owner refers to (an item-class field: the one its type field names). */
    public static String baseEntity(IDataEntityProperty p, DynamicObject owner) {
        if (p instanceof kd.bos.entity.property.ItemClassProp && ((kd.bos.entity.property.ItemClassProp) p).getTypePropName() != null) {
            return owner.getString(((kd.bos.entity.property.ItemClassProp) p).getTypePropName());
        }
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getBaseEntityId();
    }

    public static DynamicObjectType itemType(IDataEntityProperty p) {
        return p instanceof EntryProp ? ((EntryProp) p).getItemType()
                : ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
    }

    /** "x_id" gives the pk a reference holds (0 when empty); "a.b" walks references. */
    public static Object readPath(DynamicObject o, String path) {
        if (path.endsWith("_id")) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(path.substring(0, path.length() - 3));
            if (p instanceof BasedataProp) {
                Object raw = o.values().get(p.getName());
                Object pk = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
                return pk == null ? 0L : pk;
            }
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(path.substring(0, dot));
            if (p instanceof BasedataProp) {
                DynamicObject ref = (DynamicObject) o.get(p);
                return ref == null ? null : ref.get(path.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException(o.getDynamicObjectType().getName() + " has no property " + path);
    }

    public static void writePath(DynamicObject o, String path, Object value) {
        if (path.endsWith("_id")) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(path.substring(0, path.length() - 3));
            if (p instanceof BasedataProp) {
                o.set(p, value);
                return;
            }
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(path.substring(0, dot));
            if (p instanceof BasedataProp && o.get(p) != null) {
                ((DynamicObject) o.get(p)).set(path.substring(dot + 1), value);
                return;
            }
        }
        throw new IllegalArgumentException(o.getDynamicObjectType().getName() + " has no property " + path);
    }

    /** The value a property holds once v is set: references keep a DynamicObject or the raw pk. */
    public static Object coerce(IDataEntityProperty p, Object v, DynamicObject owner) {
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType(p), owner);
            if (v instanceof Collection) {
                for (Object row : (Collection<?>) v) {
                    rows.add((DynamicObject) row);
                }
            }
            return rows;
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType(p), owner);
            for (Object item : asList(v)) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    rows.add((DynamicObject) item);
                } else if (!isEmptyRef(item)) {
                    rows.addNew().set("fbasedataid", item);
                }
            }
            return rows;
        }
        if (p instanceof BasedataProp) {
            if (isEmptyRef(v)) {
                return null;
            }
            return v instanceof DynamicObject ? v : pk(v);
        }
        if (p instanceof BooleanProp) {
            return toBool(v);
        }
        if (p instanceof IntegerProp) {
            return (int) toLong(v);
        }
        if (p instanceof LongProp) {
            return toLong(v);
        }
        if (p instanceof DecimalProp) {
            BigDecimal d = toDecimal(v);
            return d == null ? BigDecimal.ZERO : d;
        }
        if (p instanceof DateTimeProp) {
            return toDate(v);
        }
        if (p instanceof TextProp) {
            if (v == null) {
                return null;
            }
            if (((TextProp) p).isLocalized()) {
                return v instanceof LocaleString ? v : new LocaleString(v.toString());
            }
            return v.toString();
        }
        if (p instanceof ComboProp) {
            return v == null ? null : v.toString();
        }
        return v;
    }

    private static boolean isEmptyRef(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof DynamicObject) {
            return false;
        }
        String s = v.toString().trim();
        return s.isEmpty() || s.equals("0");
    }

    /** A pk as the store keeps it: whole numbers as Long, other values as they are. */
    public static Object pk(Object v) {
        if (v instanceof DynamicObject) {
            return pk(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal && ((BigDecimal) v).stripTrailingZeros().scale() <= 0) {
            return ((BigDecimal) v).longValue();
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d{1,18}")) {
            return Long.parseLong(((String) v).trim());
        }
        return v;
    }

    public static List<Object> asList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v == null) {
            return list;
        }
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            list.addAll(java.util.Arrays.asList((Object[]) v));
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    // ---- conversions

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                if (s.length() == pattern.length()) {
                    return f.parse(s);
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    // ---- comparing

    /** A value reduced for comparing: references to their pk, texts to String, numbers to BigDecimal. */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof LocaleString || v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        return v;
    }

    private static boolean emptyValue(Object v) {
        return v == null || "".equals(v) || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0);
    }

    /** Loose equality, as filters compare: "1" equals 1 and true, a reference equals its pk, null equals 0 and "". */
    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return emptyValue(a) && emptyValue(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBool(a) == toBool(b);
        }
        Integer c = cmp(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Ordering of two values, or null where they don't compare. */
    public static Integer cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /** Whether setting a model value changed it. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return format(a).equals(format(b));
        }
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Objects.equals(norm(a), norm(b));
        }
        return Objects.equals(norm(a), norm(b));
    }

    // ---- printing

    public static String format(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDynamicObjectType().getPrimaryKey() != null) {
                return format(o.getPkValue());
            }
            return format(o.values());
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream()
                    .map(r -> r.containsProperty("fbasedataid") ? format(r.get("fbasedataid")) : format(r.values()))
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).entrySet().stream().map(e -> e.getKey() + "=" + format(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            return asList(v).stream().map(Values::format).collect(Collectors.joining(", ", "[", "]"));
        }
        return v.toString();
    }
}
