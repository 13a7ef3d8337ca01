// Stand-in for the host's DateTimeProp (a field type of the world file).
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        propertyType = java.util.Date.class;
        defaultValue = null;
    }
}
