// Stand-in for the host's IntegerProp (a field type of the world file).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
        defaultValue = 0;
    }
}
