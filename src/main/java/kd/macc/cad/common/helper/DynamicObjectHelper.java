/*
 * Pulls one field out of every row of a query result: as long ids in row order, as a distinct id
 * set, or as raw values with references replaced by their primary keys.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Column extraction from rows.
 */
public class DynamicObjectHelper {

    /** The distinct long values of the field. */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        // Built from getIdList, so row order is lost and duplicate ids collapse into one.
        return new HashSet<>(getIdList(rows, field));
    }

    /** The long values of the field in row order. */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        // A null collection gives an empty list rather than an error.
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }

    /** The values of the field in row order (references as their ids). */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object value = row.get(field);
                // Reference fields come back as objects; their primary key is stored instead, so
                // the list holds plain ids.
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return values;
    }
}
