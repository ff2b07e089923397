package kd.macc.cad.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Empty tests used throughout the costing code. Ids count as empty when null or 0; id text read
 * back with String.valueOf counts as empty when blank, "0" or "null".
 */
public class CadEmptyUtils {

    public static boolean isEmpty(String value) {
        if (value == null) {
            return true;
        }
        String text = value.trim();
        return text.isEmpty() || "0".equals(text) || "null".equalsIgnoreCase(text);
    }

    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(Integer value) {
        return value == null || value == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    /**
     * Any other static type: dispatches on the runtime value; arrays of primitives (e.g. selected
     * grid rows) are empty when they have no element.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return isEmpty((String) value);
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L && ((Number) value).doubleValue() == 0D;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }
}
