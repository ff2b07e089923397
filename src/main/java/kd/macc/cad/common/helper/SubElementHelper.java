/*
 * Both public methods call getDefaults, which reads every enabled default sub-element, optionally
 * of one type, and builds type -> id. Shared defaults and the org's own are kept apart until the
 * end so the org's own replace shared ones of the same type.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Default sub-elements: per element type (cad_subelement.type, the same code as the element's
 * type) one enabled sub-element is flagged isdefault. A default created by the org (createorg)
 * wins over a shared one (createorg 0).
 */
public class SubElementHelper {

    /** The org's default sub-element of the type; null when there is none. */
    public static Long getDefSubElementId(Long orgId, String type) {
        return getDefaults(orgId, type).get(type);
    }

    /** The org's default sub-elements of every type. */
    public static Set<Long> getDefSubElementIds(Long orgId) {
        return new LinkedHashSet<>(getDefaults(orgId, null).values());
    }

    private static Map<String, Long> getDefaults(Long orgId, String type) {
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        if (type != null) {
            filter.and(new QFilter("type", "=", type));
        }
        Map<String, Long> shared = new LinkedHashMap<>();
        Map<String, Long> own = new LinkedHashMap<>();
        // A null org is treated as 0, so only shared defaults match it.
        long org = orgId == null ? 0L : orgId;
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id,type,createorg", filter.toArray())) {
            long createOrg = row.getLong("createorg");
            if (createOrg == 0L) {
                // putIfAbsent keeps the first row of each type, in query order, when a group holds
                // several defaults of it.
                shared.putIfAbsent(row.getString("type"), row.getLong("id"));
            } else if (createOrg == org) {
                own.putIfAbsent(row.getString("type"), row.getLong("id"));
            }
        }
        // Own defaults overwrite shared ones per type; e.g. shared {A=1} and own {A=2} give A=2.
        shared.putAll(own);
        return shared;
    }
}
