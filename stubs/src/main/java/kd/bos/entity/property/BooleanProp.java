// Stand-in for the host's BooleanProp (a world "boolean" field).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
        defaultValue = Boolean.FALSE;
    }

    public Object getDefValue() { return defaultValue; }
}
