// Stand-in for the host's DynamicObject: a property bag over a DynamicObjectType. Reference properties hold the
// referenced DynamicObject, loaded from the stand-in's store when first read; "x_id" reads a reference's pk and
// "a.b" walks references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Values;

public class DynamicObject extends DataEntityBase implements Serializable {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey(), pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    @Override
    public DynamicObjectType getDataEntityType() { return type; }

    @Override
    public DataEntityState getDataEntityState() { return state; }

    public Object getParent() { return parent; }

    public void setParent(Object parent) { this.parent = parent; }

    /** The raw values held, by property name (the stand-in's store reads and writes them). */
    public Map<String, Object> values() { return values; }

    public boolean containsProperty(String name) { return type.getProperty(name) != null; }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        return p != null ? get(p) : Values.readPath(this, name);
    }

    public Object get(int ordinal) { return get(type.getProperties().get(ordinal)); }

    public Object get(IDataEntityProperty p) {
        return Values.read(this, p);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
        } else {
            Values.writePath(this, name, value);
        }
    }

    public void set(int ordinal, Object value) { set(type.getProperties().get(ordinal), value); }

    public void set(IDataEntityProperty p, Object value) {
        values.put(p.getName(), Values.coerce(p, value, this));
    }

    @Override
    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) { return Values.toLong(get(name)); }

    public int getInt(String name) { return (int) Values.toLong(get(name)); }

    public boolean getBoolean(String name) { return Values.toBool(get(name)); }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) { return Values.toDate(get(name)); }

    public DynamicObject getDynamicObject(String name) { return (DynamicObject) get(name); }

    public DynamicObjectCollection getDynamicObjectCollection(String name) { return (DynamicObjectCollection) get(name); }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + values;
    }
}
