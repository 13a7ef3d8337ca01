// Finds a stored record that refers to a given record through a base-data field.
package standin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public final class Refs {
    private Refs() {
    }

    /** "entity.field" of the first record referring to entity/pk (entities in ignore skipped), or null. */
    public static String referrer(String entity, Object pk, List<String> ignore) {
        for (String name : Host.get().world().entityNames()) {
            if (ignore.contains(name)) {
                continue;
            }
            for (DynamicObject raw : Host.get().store().table(name).values()) {
                String field = refers(raw, entity, pk);
                if (field != null) {
                    return name + "." + field;
                }
            }
        }
        return null;
    }

    private static String refers(DynamicObject raw, String entity, Object pk) {
        for (IDataEntityProperty p : raw.getDynamicObjectType().getProperties()) {
            Object v = raw.values().get(p.getName());
            if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId()) && v != null
                    && Values.eq(v, pk) && !(raw.getDynamicObjectType().getName().equals(entity) && Values.eq(raw.getPkValue(), pk))) {
                return p.getName();
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    String f = refers(row, entity, pk);
                    if (f != null) {
                        return p.getName() + "." + f;
                    }
                }
            }
        }
        return null;
    }
}
