/*
 * Resolves cost types in two ways: it loads a cad_costtype by its id text, and it finds the cost
 * type that cal_bd_costtypeorg maps to an accounting org and, optionally, an inventory org.
 * Production orgs are first turned into their inventory org through OrgHelper. All mapping lookups
 * share getActiveFilter, which keeps only the rows in force at the moment of the call.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost types (cad_costtype) and the cost types the accounting side values stock with: rows of
 * cal_bd_costtypeorg (calorg, costaccount, storageorgunit, costtype) in force now (bizstatus "1",
 * effectdate <= now < invaliddate).
 */
public class CostTypeHelper {

    /** The cost type with the given id as a loaded object (reference fields readable); null if none. */
    public static DynamicObject getCostType(String costTypeId, String selectFields) {
        // Null, blank and "0" mean no cost type; any other text must parse as a long, or
        // Long.valueOf throws NumberFormatException.
        if (costTypeId == null || costTypeId.trim().isEmpty() || "0".equals(costTypeId.trim())) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", Long.valueOf(costTypeId.trim()));
        return BusinessDataServiceHelper.loadSingle("cad_costtype", selectFields, filter.toArray());
    }

    /**
     * The cost type of the accounting org and cost account for the inventory org of the production
     * org (any inventory org when none is given); null when no mapping is in force.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        QFilter filter = getActiveFilter(orgId);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        // Without a production org the inventory org is not constrained, and one matching row of
        // any inventory org is used.
        if (manuOrgId != null && manuOrgId != 0L) {
            Long invOrgId = OrgHelper.getInvOrgIdByProduce(manuOrgId);
            // A production org with no inventory org has no mapping, so null is returned without a
            // query.
            if (invOrgId == null) {
                return null;
            }
            filter.and(new QFilter("storageorgunit", "=", invOrgId));
        }
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype", filter.toArray());
        // A mapping whose cost type is 0 is treated like no mapping.
        return row == null || row.getLong("costtype") == 0L ? null : row.getLong("costtype");
    }

    /**
     * production org -> cost type of the accounting org for that org's inventory org; null when
     * none of the production orgs has one.
     */
    public static Map<Long, Long> getHsCostTypeByOrg(Long accountOrgId, Set<Long> manuOrgIds) {
        Map<Long, Long> result = new HashMap<>(8);
        // Null inputs give null, the same result as finding nothing.
        if (accountOrgId == null || manuOrgIds == null) {
            return null;
        }
        for (Long manuOrgId : manuOrgIds) {
            Long invOrgId = OrgHelper.getInvOrgIdByProduce(manuOrgId);
            if (invOrgId == null) {
                continue;
            }
            // Unlike getCostTypeIdByManuOrgIdFromCal, this lookup does not restrict the cost
            // account.
            QFilter filter = getActiveFilter(accountOrgId);
            filter.and(new QFilter("storageorgunit", "=", invOrgId));
            DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype", filter.toArray());
            if (row != null && row.getLong("costtype") != 0L) {
                result.put(manuOrgId, row.getLong("costtype"));
            }
        }
        // Callers must check for null rather than for an empty map.
        return result.isEmpty() ? null : result;
    }

    private static QFilter getActiveFilter(Long orgId) {
        Date now = new Date();
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and(new QFilter("bizstatus", "=", "1"));
        // The effective date is inclusive and the invalid date exclusive, so a row ending at time
        // T no longer applies at T.
        filter.and(new QFilter("effectdate", "<=", now));
        filter.and(new QFilter("invaliddate", ">", now));
        return filter;
    }
}
