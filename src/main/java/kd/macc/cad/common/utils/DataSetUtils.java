/*
 * Builds unions of two DataSets whose column lists need not match. Both methods read the first
 * side's column names and compare them case-insensitively with the second side's. They then either
 * select the second side onto the first side's columns or fall back to a plain union.
 */
package kd.macc.cad.common.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Unions of DataSets whose second side may list its columns in another order or carry other
 * columns. The result always has the columns of the first side.
 */
public class DataSetUtils {

    /**
     * Union of two data sets. When the second side has every column of the first, it is projected
     * onto the first side's columns by name; otherwise the rows are united by position. A null
     * side gives the other side.
     */
    public static DataSet union(DataSet ds1, DataSet ds2) {
        if (ds1 == null) {
            return ds2;
        }
        if (ds2 == null) {
            return ds1;
        }
        String[] fields = ds1.getRowMeta().getFieldNames();
        Set<String> fields2 = lowerNames(ds2);
        for (String field : fields) {
            // Names are matched in lower case, so ID on the second side satisfies id on the first.
            // A single missing column drops the name-based projection for the whole union.
            if (!fields2.contains(field.toLowerCase(Locale.ROOT))) {
                return ds1.union(ds2);
            }
        }
        // Example: with first [id, qty] and second [qty, id, note], id and qty are selected from
        // the second side, which leaves out note and fixes the order.
        return ds1.union(ds2.select(fields));
    }

    /**
     * Union of two data sets with different columns: the second side is reshaped to the first
     * side's columns, columns it lacks become null and its extra columns are dropped. A null side
     * gives the other side; an empty second side gives the first.
     */
    public static DataSet unionIfRowDiff(DataSet ds1, DataSet ds2) {
        if (ds1 == null || ds2 == null) {
            return ds1 == null ? ds2 : ds1;
        }
        if (ds2.isEmpty()) {
            return ds1;
        }
        String[] fields = ds1.getRowMeta().getFieldNames();
        Set<String> fields2 = lowerNames(ds2);
        String[] selects = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Example: with first [a, b, c] and second [b, d], the selections are "null as a", "b"
            // and "null as c".
            selects[i] = fields2.contains(fields[i].toLowerCase(Locale.ROOT)) ? fields[i] : "null as " + fields[i];
        }
        return ds1.union(ds2.select(selects));
    }

    private static Set<String> lowerNames(DataSet ds) {
        Set<String> names = new HashSet<>();
        for (String name : ds.getRowMeta().getFieldNames()) {
            names.add(name.toLowerCase(Locale.ROOT));
        }
        return names;
    }
}
