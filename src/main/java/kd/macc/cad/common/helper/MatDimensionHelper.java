/*
 * Finds, for one cost type, the enabled material-dimension row that applies to each requested
 * material. Both public methods use one loader, which loads every enabled row of the cost type,
 * keeps the rows of the requested materials and remembers the catch-all row. Only
 * getActDimensionByMatIds fills the gaps with that catch-all row.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Costing dimensions of materials per cost type: enabled cad_matdimension rows (costtype,
 * material, dimension ",f1,f2,", entryentity.field). A row with material 0 is the cost type's
 * setting for every material without its own row.
 */
public class MatDimensionHelper {

    /** material -> its own dimension row under the cost type. */
    public static Map<Long, DynamicObject> getDimensionByMatIds(long costTypeId, Set<Long> materialIds) {
        return getDimensions(costTypeId, materialIds, false);
    }

    /** material -> the dimension row in force: its own, else the cost type's setting for all. */
    public static Map<Long, DynamicObject> getActDimensionByMatIds(Long costTypeId, Set<Long> materialIds) {
        // A null cost type becomes 0, which the loader answers with an empty map.
        return getDimensions(costTypeId == null ? 0L : costTypeId, materialIds, true);
    }

    private static Map<Long, DynamicObject> getDimensions(long costTypeId, Set<Long> materialIds, boolean withDefault) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Returns an empty map without querying when the cost type is 0 or there are no materials.
        if (costTypeId == 0L || materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject defaultRow = null;
        // Rows are loaded as full objects, so callers also get the entryentity field collection.
        for (DynamicObject row : BusinessDataServiceHelper.load("cad_matdimension", "id,costtype,material,dimension,entryentity.field", filter.toArray())) {
            long material = row.getLong("material");
            // If several rows have material 0, the last one loaded is kept.
            if (material == 0L) {
                defaultRow = row;
            } else if (materialIds.contains(material)) {
                result.put(material, row);
            }
        }
        // With materials {7,8} and an own row only for 7, the result is 7 -> its row and 8 -> the
        // default row. Without a default row, 8 is absent from the result.
        if (withDefault && defaultRow != null) {
            for (Long materialId : materialIds) {
                result.putIfAbsent(materialId, defaultRow);
            }
        }
        return result;
    }
}
