/*
 * Picks the default element and sub-element for each material from cad_matsubelement, preferring
 * the org's own setting over the shared one.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost element lookups.
 */
public class ElementHelper {

    /**
     * material -> {element, sub-element} set for the material (cad_matsubelement); a setting of the
     * org wins over a shared one (org 0). Only enabled settings count unless withDisabled.
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds, boolean withDisabled) {
        Map<Long, Long[]> result = new HashMap<>(16);
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("material", "in", materialIds);
        // A null org is matched as 0, so only shared settings are found.
        filter.and("org", "in", new Long[] {0L, orgId == null ? 0L : orgId});
        if (!withDisabled) {
            filter.and("enable", "=", Boolean.TRUE);
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_matsubelement", "org,material,element,subelement", filter.toArray())) {
            Long material = row.getLong("material");
            // An org row always overwrites and a shared row only fills a gap, so row order does
            // not matter. Example: shared {1, 2} and org {1, 5} for one material give {1, 5}.
            if (row.getLong("org") != 0L || !result.containsKey(material)) {
                result.put(material, new Long[] {row.getLong("element"), row.getLong("subelement")});
            }
        }
        return result;
    }
}
