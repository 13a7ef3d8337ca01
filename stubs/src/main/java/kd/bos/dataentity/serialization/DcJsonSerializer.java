// Stand-in for the host's DcJsonSerializer: a bean to a map of its properties with "_Type_" (the class's simple
// name) on it and on each bean it holds, and back; reading back knows only the types it was given.
package kd.bos.dataentity.serialization;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
    private static final String TYPE = "_Type_";
    private final List<String> types = new ArrayList<>();

    /**
     * The binder is ignored in this stub, so a serializer made this way knows no types, and
     * deserializeFromMap throws for every map it is given.
     */
    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public DcJsonSerializer(List<IDataEntityType> types) {
        types.forEach(t -> this.types.add(t.getName()));
    }

    public Map<String, Object> serializeToMap(Object bean, Object option) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, bean.getClass().getSimpleName());
        try {
            for (PropertyDescriptor d : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                if (d.getReadMethod() != null && d.getWriteMethod() != null) {
                    map.put(d.getName(), toMap(d.getReadMethod().invoke(bean)));
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    private Object toMap(Object v) {
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(toMap(x)));
            return list;
        }
        boolean plain = v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Map;
        return plain ? v : serializeToMap(v, null);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        String name = String.valueOf(map.get(TYPE));
        String type = types.stream().filter(t -> t.equals(name) || t.endsWith("." + name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("type " + name + " is not known to the serializer"));
        try {
            Object bean = Class.forName(type).getDeclaredConstructor().newInstance();
            for (PropertyDescriptor d : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                if (d.getWriteMethod() != null && map.containsKey(d.getName())) {
                    d.getWriteMethod().invoke(bean, fromMap(map.get(d.getName())));
                }
            }
            return bean;
        } catch (ReflectiveOperationException | IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Object fromMap(Object v) {
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(fromMap(x)));
            return list;
        }
        return v instanceof Map && ((Map<String, Object>) v).containsKey(TYPE) ? deserializeFromMap((Map<String, Object>) v, null) : v;
    }
}
