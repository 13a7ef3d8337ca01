// Stand-in for the host's AttachmentProp (a field type of the world file).
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
    public AttachmentProp() {
        propertyType = Object.class;
        defaultValue = null;
    }
}
