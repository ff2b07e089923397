/*
 * Fills the material number and name into rows already fetched from a source bill, using one
 * bd_material query for all rows.
 */
package kd.macc.cad.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 源单取数行的物料属性
 */
public class MaterialPropHelper {

    /** 取数字段含物料编码、名称占位列时，按行上的物料填入 bd_material 的编码、名称 */
    public static void queryMaterialPropAndSet(DynamicObjectCollection rows, String selectFields) {
        // Only the presence of materialNumber in the field list is checked, and both
        // materialNumber and materialName are then written.
        if (rows == null || rows.isEmpty() || selectFields == null || !selectFields.contains("materialNumber")) {
            return;
        }
        // A set, so a material that appears on many rows is queried only once.
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            materialIds.add(row.getLong("material"));
        }
        Map<Long, DynamicObject> materials = new HashMap<>(16);
        for (DynamicObject mat : QueryServiceHelper.query("bd_material", "id,number,name",
                new QFilter[]{new QFilter("id", "in", materialIds)})) {
            materials.put(mat.getLong("id"), mat);
        }
        for (DynamicObject row : rows) {
            DynamicObject mat = materials.get(row.getLong("material"));
            // Rows whose material is not found keep their values.
            if (mat != null) {
                row.set("materialNumber", mat.getString("number"));
                row.set("materialName", mat.getString("name"));
            }
        }
    }
}
