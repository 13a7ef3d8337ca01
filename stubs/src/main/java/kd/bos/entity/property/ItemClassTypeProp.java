// Stand-in for the host's ItemClassTypeProp: a field naming which entity an item-class field refers to.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends FieldProp {
    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();
    private MainEntityType itemType;

    public ItemClassTypeProp() {
        propertyType = String.class;
        defaultValue = "";
    }

    public Map<String, DynamicObjectType> getItemTypes() { return itemTypes; }

    public void setItemType(MainEntityType itemType) { this.itemType = itemType; }

    public MainEntityType getItemType() { return itemType; }
}
