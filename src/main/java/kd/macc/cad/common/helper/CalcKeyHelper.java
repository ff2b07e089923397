/*
 * Turns a set of costing dimension values into a canonical text key and, when asked, into the id
 * of a stored cad_keycol row. getCalcKey maps alias names, drops empty values and joins the rest
 * in a fixed order. getKeyColByDimension first narrows the values to the dimensions configured for
 * the material and then hands them to getCalcKey with persist on. Lookup and creation of stored
 * keys run under a class-wide lock.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * Costing dimension keys (keycol). A key names the material and the non-empty dimension values
 * in a fixed order, "field:value" joined by ";", e.g. "material:100;auxproperty:5;lot:L1", then
 * the extra columns in the given order. Stored keys are cad_keycol rows (keycol plus one field per
 * dimension).
 */
public class CalcKeyHelper {

    /**
     * This order fixes the position of every dimension in the key, so the same values always give
     * the same text whatever the order of the input map.
     */
    private static final List<String> KEY_FIELDS = Arrays.asList("material", "matvers", "auxproperty",
            "configuredcode", "tracknumber", "project", "wbs", "lot");

    /**
     * The key of the values (dimension names as in KEY_FIELDS; "assist"/"auxpty" and
     * "mversion"/"matversion" are accepted too). With persist the cad_keycol row is found or
     * created and its id returned; without, the id is null.
     */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> extCols, boolean persist) {
        Map<String, Object> keyValues = new LinkedHashMap<>();
        for (String field : KEY_FIELDS) {
            // getValue also matches aliases, so an input {"assist": 5} ends up under auxproperty.
            Object value = getValue(values, field);
            // Zero numbers and blank text are left out, so material 0 or lot "" never appear in
            // the key.
            if (!isEmptyValue(value)) {
                keyValues.put(field, value);
            }
        }
        if (extCols != null) {
            for (String col : extCols) {
                // Extra columns are read by their exact name, with no alias mapping. If a column
                // is already in keyValues, put replaces its value but keeps its earlier position.
                Object value = values.get(col);
                if (!isEmptyValue(value)) {
                    keyValues.put(col, value);
                }
            }
        }
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
            if (key.length() > 0) {
                key.append(';');
            }
            // For example, material 100, auxproperty 5, lot "L1" and extCols ["stock"] with stock
            // 7 give "material:100;auxproperty:5;lot:L1;stock:7".
            key.append(entry.getKey()).append(':').append(entry.getValue());
        }
        String keycol = key.toString();
        // Without persist the database is not touched at all.
        return new Keycol(persist ? getOrCreateKeycolId(keycol, keyValues) : null, keycol);
    }

    /**
     * The stored key of the values restricted to the dimensions configured for the material: the
     * dimension row of the material in the map, else a row not tied to a material (a setting
     * for all materials). Its "dimension" text (",f1,f2," or the cost account's "[f1,f2]") and
     * entryentity.field name the dimensions; without a row the key has the material alone.
     */
    public static Keycol getKeyColByDimension(Map<Long, DynamicObject> dimensionIdMap, Map<String, Object> values) {
        Object material = values.get("material");
        Map<String, Object> keyValues = new LinkedHashMap<>();
        // The material is put even when it is null or 0; getCalcKey then drops it as empty.
        keyValues.put("material", material);
        DynamicObject dimension = getDimensionRow(dimensionIdMap, material);
        if (dimension != null) {
            for (String field : getDimensionFields(dimension)) {
                // Configured names may be aliases; canonical converts them so the key uses the
                // KEY_FIELDS name.
                String keyField = canonical(field);
                // The exact configured name is tried first, then any alias of the canonical name.
                Object value = values.get(field) != null ? values.get(field) : getValue(values, keyField);
                // The material is skipped here because it was already taken from values above.
                if (!"material".equals(keyField) && !isEmptyValue(value)) {
                    keyValues.put(keyField, value);
                }
            }
        }
        // Because extCols is empty, any configured dimension that is not in KEY_FIELDS drops out
        // of the key. The remaining dimensions are reordered to the KEY_FIELDS order.
        return getCalcKey(keyValues, new ArrayList<>(), true);
    }

    private static DynamicObject getDimensionRow(Map<Long, DynamicObject> dimensionIdMap, Object material) {
        if (dimensionIdMap == null || dimensionIdMap.isEmpty()) {
            return null;
        }
        // The map is keyed by material id, so a numeric material is looked up by its long value.
        if (material instanceof Number && dimensionIdMap.get(((Number) material).longValue()) != null) {
            return dimensionIdMap.get(((Number) material).longValue());
        }
        // Fallback: the first row with no material property or with material 0, in the map's
        // iteration order.
        for (DynamicObject row : dimensionIdMap.values()) {
            if (row != null && (!row.containsProperty("material") || row.getLong("material") == 0L)) {
                return row;
            }
        }
        return null;
    }

    private static Set<String> getDimensionFields(DynamicObject dimension) {
        Set<String> fields = new LinkedHashSet<>();
        String text = dimension.getString("dimension");
        if (text != null) {
            // Brackets are removed so that ",f1,f2," and "[f1,f2]" split the same way; "[lot,wbs]"
            // gives lot and wbs.
            for (String field : text.replace("[", "").replace("]", "").split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        // Entry fields come after the text ones; the set drops duplicates and keeps each name at
        // its first position.
        if (dimension.containsProperty("entryentity")) {
            for (DynamicObject row : dimension.getDynamicObjectCollection("entryentity")) {
                String field = row.getString("field");
                if (field != null && !field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    /**
     * The class lock serializes lookup and insert within this process, so two concurrent calls do
     * not both create the same key there.
     */
    private static synchronized Long getOrCreateKeycolId(String keycol, Map<String, Object> keyValues) {
        // Rows are matched on the full key text. An existing row is returned as it is, and its
        // dimension columns are not updated.
        DynamicObject stored = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter("keycol", "=", keycol).toArray());
        if (stored != null) {
            return stored.getLong("id");
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        row.set("keycol", keycol);
        // Only KEY_FIELDS dimensions become columns; extra columns exist only inside the keycol
        // text.
        for (String field : KEY_FIELDS) {
            if (keyValues.containsKey(field)) {
                row.set(field, keyValues.get(field));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    private static Object getValue(Map<String, Object> values, String keyField) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // The first entry in the map's order that has a non-null value wins, so when both
            // "assist" and "auxproperty" are present the map order decides.
            if (keyField.equals(canonical(entry.getKey())) && entry.getValue() != null) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String canonical(String field) {
        switch (field) {
            case "assist":
            case "auxpty":
                return "auxproperty";
            case "mversion":
            case "matversion":
                return "matvers";
            default:
                return field;
        }
    }

    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        // Numbers are compared after longValue, so 0.5 truncates to 0 and counts as empty.
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return value.toString().trim().isEmpty();
    }
}
