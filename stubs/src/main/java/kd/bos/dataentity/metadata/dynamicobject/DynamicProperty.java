// Stand-in for the host's DynamicProperty: the base of every property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected int ordinal;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected Class<?> propertyType = Object.class;
    protected Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public int getOrdinal() { return ordinal; }

    public void setOrdinal(int ordinal) { this.ordinal = ordinal; }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public LocaleString getDisplayName() { return displayName != null ? displayName : new LocaleString(name); }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    public IDataEntityType getParent() { return parent; }

    public void setParent(IDataEntityType parent) { this.parent = parent; }

    public Class<?> getPropertyType() { return propertyType; }

    public Object getDefaultValue() { return defaultValue; }

    public Object getValue(Object dataEntity) { return ((DynamicObject) dataEntity).get(this); }

    public void setValue(Object dataEntity, Object value) { ((DynamicObject) dataEntity).set(this, value); }

    @Override
    public String toString() { return name; }
}
