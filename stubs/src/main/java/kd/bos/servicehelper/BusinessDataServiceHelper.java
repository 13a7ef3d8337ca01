// Stand-in for the host's BusinessDataServiceHelper: whole records from the stand-in's store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Query;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return Host.get().world().newObject(Host.get().world().type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Host.get().store().find(entityName, pk);
    }

    /**
     * The selectProperties argument is ignored here and in every overload below, so whole records
     * come back, whereas the host loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Query.objects(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * This stub keeps no cache: the FromCache methods read the store just as the plain loads do,
     * where the host serves them from its data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Query.objects(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.objects(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return java.util.Arrays.stream(pks).map(pk -> loadSingle(pk, type.getName()))
                .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, Host.get().world().type(entityName))) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Query.objects(entityName, filters, orderBy)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }
}
