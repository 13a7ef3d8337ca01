// Stand-in for the host's BasedataProp: a reference to a record of another entity (a world "basedata ENTITY" field).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private String displayProp = "name";

    public BasedataProp() {
        propertyType = DynamicObject.class;
    }

    public String getBaseEntityId() { return baseEntityId; }

    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    public DynamicObjectType getComplexType() { return EntityMetadataCache.getDataEntityType(baseEntityId); }

    public DynamicObjectType getDynamicComplexPropertyType() { return getComplexType(); }

    public String getDisplayProp() { return displayProp; }
}
