// Stand-in for the host's EntityType: an entity type whose fields may sit in its entries too.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** A property of this type or of any entry below it. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : getProperties()) {
            if (q instanceof EntryProp) {
                IDataEntityProperty found = ((EntryProp) q).getItemType().findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every field of this type and its entries, by name; a name that comes again (an entry's id, seq) keeps the first. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty q : getProperties()) {
            if (q instanceof EntryProp) {
                ((EntryProp) q).getItemType().getAllFields().forEach(all::putIfAbsent);
            } else {
                all.put(q.getName(), q);
            }
        }
        return all;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    /** The entries below this type (this type itself under its own name), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty q : getProperties()) {
            if (q instanceof EntryProp) {
                all.putAll(((EntryProp) q).getItemType().getAllEntities());
            }
        }
        return all;
    }
}
