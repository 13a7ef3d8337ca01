// Stand-in for the host's MulBasedataProp: several references, held as rows whose "fbasedataid" is the record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp() {
        propertyType = DynamicObjectCollection.class;
    }

    public String getBaseEntityId() { return baseEntityId; }

    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            itemType.setParent(getParent());
            LongProp pkid = new LongProp();
            pkid.setName("pkid");
            itemType.addProperty(pkid);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            itemType.addProperty(ref);
        }
        return itemType;
    }
}
