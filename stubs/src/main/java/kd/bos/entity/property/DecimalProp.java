// Stand-in for the host's DecimalProp (a field type of the world file).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        propertyType = java.math.BigDecimal.class;
        defaultValue = java.math.BigDecimal.ZERO;
    }
}
