// Stand-in for the host's FlexProp (a field type of the world file).
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
    public FlexProp() {
        propertyType = Long.class;
        defaultValue = 0L;
    }
}
