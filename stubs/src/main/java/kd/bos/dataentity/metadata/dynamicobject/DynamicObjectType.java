// Stand-in for the host's DynamicObjectType: a named property bag layout, with "id" as primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getExtendName() { return name; }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public LocaleString getDisplayName() { return displayName != null ? displayName : new LocaleString(name); }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    public IDataEntityType getParent() { return parent; }

    public void setParent(IDataEntityType parent) { this.parent = parent; }

    public DataEntityPropertyCollection getProperties() { return properties; }

    public IDataEntityProperty getProperty(String name) { return properties.get(name); }

    public IDataEntityProperty getPrimaryKey() { return properties.get("id"); }

    public <P extends IDataEntityProperty> P addProperty(P p) {
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setOrdinal(properties.size());
            ((DynamicProperty) p).setParent(this);
        }
        properties.add(p);
        return p;
    }

    public Object createInstance() { return new kd.bos.dataentity.entity.DynamicObject(this); }

    /**
     * The readOnly argument is ignored in this stub, so every registered property stays writable,
     * unlike the host's registerProperty, which takes the flag.
     */
    public DynamicProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean readOnly) {
        return addProperty(new DynamicProperty(name, type, defaultValue));
    }

    @Override
    public String toString() { return name; }
}
