// Stand-in for the host's FieldProp: the base of the field property types declared in the world file.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }

}
