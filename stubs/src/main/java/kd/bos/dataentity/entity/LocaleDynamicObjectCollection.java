// Stand-in for the host's LocaleDynamicObjectCollection: rows of a multi-language text, one per locale.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection() {
    }

    public LocaleDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType, parent);
    }
}
