// Stand-in for the host's LongProp (a field type of the world file).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
        defaultValue = 0L;
    }
}
