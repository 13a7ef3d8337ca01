// Stand-in for the host's EntryProp: an entry (rows of an EntryType) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private EntryType itemType;

    public EntryProp() {
        propertyType = DynamicObjectCollection.class;
    }

    public EntryType getItemType() { return itemType; }

    public void setItemType(EntryType itemType) { this.itemType = itemType; }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }
}
