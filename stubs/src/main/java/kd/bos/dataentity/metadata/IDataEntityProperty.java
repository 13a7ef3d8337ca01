// Stand-in for the host's IDataEntityProperty: one property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
