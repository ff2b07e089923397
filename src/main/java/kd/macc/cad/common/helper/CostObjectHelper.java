/*
 * Decides per material whether its auxiliary property counts in cost accounting, and uses that map
 * to return either the auxiliary property id or 0 for a cost object.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算对象的物料与辅助属性
 */
public class CostObjectHelper {

    /** 物料 -> 辅助属性是否参与成本核算（启用辅助属性且有影响价格的辅助属性分录） */
    public static Map<Long, Boolean> getAssistMap(Set<Long> materialIds, Long calOrgId, Long costAccountId) {
        Map<Long, Boolean> assistMap = new HashMap<>(16);
        // Every requested material starts as false, so materials missing from bd_material still
        // get an entry.
        for (Long materialId : materialIds) {
            assistMap.put(materialId, Boolean.FALSE);
        }
        QFilter filter = new QFilter("id", "in", materialIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,isuseauxpty,auxptyentry.isaffectprice as isaffectprice",
                new QFilter[]{filter})) {
            // One row that affects price, on a material that uses auxiliary properties, is enough
            // to mark the material true; later rows never set it back.
            if (row.getBoolean("isuseauxpty") && row.getBoolean("isaffectprice")) {
                assistMap.put(row.getLong("id"), Boolean.TRUE);
            }
        }
        return assistMap;
    }

    public static DynamicObject getMaterialById(long materialId) {
        return BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
    }

    /** 参与成本核算的辅助属性：物料的辅助属性参与核算时取该辅助属性，否则为 0 */
    public static Long getEffectCostAuxptyNew(DynamicObject material, DynamicObject auxpty, Map<Long, Boolean> assistMap, String calmethod) {
        // Null inputs, or a material not marked true in the map, give 0, so auxiliary properties
        // that do not affect cost are collapsed.
        if (material == null || auxpty == null || !Boolean.TRUE.equals(assistMap.get(material.getLong("id")))) {
            return 0L;
        }
        return auxpty.getLong("id");
    }
}
