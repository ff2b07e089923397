// Stand-in for the host platform's class of this name: the field list of a DataSet (names case-insensitive).
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fields sit in a copied array plus a lower-cased name-to-position map; with duplicate names,
 * putIfAbsent keeps the first position.
 */
public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public String[] getFieldNames() {
        String[] n = new String[fields.length];
        for (int i = 0; i < n.length; i++) n[i] = fields[i].getName();
        return n;
    }

    /** Index of the field (case-insensitive), -1 when absent. */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    int indexOrFail(String name) {
        int i = getFieldIndex(name);
        if (i < 0) throw new IllegalArgumentException("field '" + name + "' not found in " + String.join(",", getFieldNames()));
        return i;
    }

    @Override
    public String toString() {
        return String.join(",", getFieldNames());
    }
}
