/*
 * A single isEmpty test for values of any type. The checks run through strings, numbers,
 * collections, maps and arrays; any other object counts as not empty.
 */
package kd.macc.cad.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Empty tests used throughout the costing code. Ids count as empty when null or 0; id text read
 * back with String.valueOf counts as empty when blank, "0" or "null"; collections, maps and
 * arrays (e.g. selected grid rows) when they have no element.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() || "0".equals(text) || "null".equalsIgnoreCase(text);
        }
        if (value instanceof Number) {
            // Both tests are needed: 0.5 has longValue 0 but doubleValue 0.5, so it is not empty,
            // while 0, 0L and 0.0 are.
            return ((Number) value).longValue() == 0L && ((Number) value).doubleValue() == 0D;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Covers primitive arrays too, which are not Object[]; Array.getLength reads any array.
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }
}
