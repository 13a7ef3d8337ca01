// Stand-in for the host's SerializationUtils: JSON (whole numbers read back as Long) and Base64 of Java
// serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type) || type == Object.class) {
            Object v = longs(JSON.parse(json, Feature.OrderedField));
            if (Set.class.isAssignableFrom(type)) {
                return (T) new LinkedHashSet<>((Collection<?>) v);
            }
            return (T) v;
        }
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (type == Object.class || type == Long.class) {
            @SuppressWarnings("unchecked")
            List<T> list = (List<T>) longs(JSON.parseArray(json));
            return list;
        }
        return JSON.parseArray(json, type);
    }

    private static Object longs(Object v) {
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof JSONObject || v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), longs(x)));
            return m;
        }
        if (v instanceof JSONArray || v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(longs(x)));
            return l;
        }
        return v;
    }

    public static String serializeToBase64(Object o) {
        try (ByteArrayOutputStream b = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(b)) {
            out.writeObject((Serializable) o);
            out.flush();
            return Base64.getEncoder().encodeToString(b.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
