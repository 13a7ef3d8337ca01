// Stand-in for the host's OrmUtils: the data entity type of a Java class (named by the class's full name).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> type) { return new DynamicObjectType(type.getName()); }
}
