// Stand-in for the host platform's class of this name: JSON through fastjson. Maps come back as LinkedHashMap;
// whole numbers inside a collection come back as Long (ids).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        if (Map.class.isAssignableFrom(cls) && cls.isInterface()) {
            return (T) JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
        }
        T value = JSON.parseObject(json, cls);
        if (value instanceof Collection) {
            Collection<Object> c = (Collection<Object>) value;
            List<Object> items = new ArrayList<>(c);
            c.clear();
            for (Object o : items) {
                c.add(o instanceof Integer ? Long.valueOf((Integer) o) : o);
            }
        }
        return value;
    }
}
