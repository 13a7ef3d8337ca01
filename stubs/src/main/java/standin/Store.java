// The stand-in host's in-memory entity store. It keeps each record in raw form (references as pks, entries as raw
// rows) and hands out copies, whose references load from the store when first read.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class Store {
    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private long lastId = 1_000_000L;

    public Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public DynamicObject find(String entity, Object pk) {
        DynamicObject raw = table(entity).get(Values.pk(pk));
        return raw == null ? null : copy(raw, null);
    }

    public List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        table(entity).values().forEach(raw -> list.add(copy(raw, null)));
        return list;
    }

    public long genId() {
        lastId++;
        while (isTaken(lastId)) {
            lastId++;
        }
        return lastId;
    }

    private boolean isTaken(long id) {
        return tables.values().stream().anyMatch(t -> t.containsKey(id));
    }

    /** Stores the object (new ids are set on it too): the properties it holds overwrite those stored. */
    public Object save(DynamicObject o) {
        assignIds(o);
        giveLongNumber(o);
        DynamicObject raw = copy(o, null);
        Map<Object, DynamicObject> table = table(o.getDynamicObjectType().getName());
        Object pk = Values.pk(o.getPkValue());
        DynamicObject old = table.get(pk);
        if (old == null) {
            table.put(pk, raw);
        } else {
            old.values().putAll(raw.values());
        }
        o.getDataEntityState().setFromDatabase(true);
        return pk;
    }

    /** A tree record (its parent of its own entity) is saved with its long number: its parent's, "!" and its number. */
    private static void giveLongNumber(DynamicObject o) {
        IDataEntityProperty parentProp = o.getDynamicObjectType().getProperty("parent");
        if (parentProp instanceof BasedataProp && o.getDynamicObjectType().getName().equals(((BasedataProp) parentProp).getBaseEntityId())
                && o.containsProperty("longnumber")) {
            DynamicObject parent = o.getDynamicObject("parent");
            o.set("longnumber", (parent == null ? "" : parent.getString("longnumber") + "!") + o.getString("number"));
        }
    }

    public boolean delete(String entity, Object pk) {
        return table(entity).remove(Values.pk(pk)) != null;
    }

    private void assignIds(DynamicObject o) {
        DynamicObjectType type = o.getDynamicObjectType();
        if (type.getPrimaryKey() != null && !(o.getPkValue() instanceof String && !((String) o.getPkValue()).isEmpty())
                && Values.toLong(Values.pk(o.getPkValue())) == 0) {
            o.set(type.getPrimaryKey(), genId());
        }
        if (type.getParent() == null && type.getProperty("masterid") != null && o.values().get("masterid") == null) {
            o.set("masterid", o.getPkValue());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.containsProperty("seq")) {
                        row.set("seq", i + 1);
                    }
                    if (row.containsProperty("pkid") && Values.toLong(row.get("pkid")) == 0) {
                        row.set("pkid", genId());
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A copy that the store keeps or hands out: references as their pk, dates and entry rows copied. */
    static DynamicObject copy(DynamicObject o, Object parent) {
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        c.setParent(parent);
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, c));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = Values.pk(((DynamicObject) v).getPkValue());
            } else if (v instanceof java.util.Date) {
                v = ((java.util.Date) v).clone();
            }
            c.values().put(e.getKey(), v);
        }
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }

    /** The property of an entity type that a DB column (fid, fnumber, or a declared one) stands for. */
    public static IDataEntityProperty byColumn(DynamicObjectType type, String column) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (column.equalsIgnoreCase(p.getAlias())) {
                return p;
            }
        }
        return null;
    }
}
