/*
 * Looks up the ids of cost centers whose accounting org is the given org, optionally narrowed to a
 * set of org duties, and returns them in query order.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost center lookups.
 */
public class CostCenterHelper {

    /** Ids of the org's cost centers (accounting org) whose duty is one of the given kinds (e.g. 4, basic production). */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        // Null or empty duties leave the duty condition out, so every cost center of the org is
        // returned.
        if (orgDuties != null && orgDuties.length > 0) {
            filter.and("orgduty", "in", orgDuties);
        }
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
