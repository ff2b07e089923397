/*
 * Answers org questions for costing from three sources: the cad_sysparam switch, the
 * cad_centermanuorg mappings from an accounting org to its production orgs and cost centers, and
 * the platform org-function service. Both mapping lookups build their filter with
 * getCenterManuOrgFilter, so they see only the same audited mappings of one app that are in force
 * at the moment of the call. Inventory and accounting orgs are resolved through
 * OrgUnitServiceHelper with the function codes held in the constants. All lookups are stateless
 * reads.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Org lookups of the costing module: the multi-factory switch of an accounting org (cad_sysparam
 * enablemulfactory), the production orgs and cost centers mapped to it (cad_centermanuorg), and
 * the inventory and accounting orgs related to a production org (org functions: "04"
 * production, "05" inventory, "10" accounting).
 */
public class OrgHelper {

    /**
     * Org function codes passed to OrgUnitServiceHelper; production is the source function when
     * delegated inventory orgs are looked up.
     */
    private static final String FUNC_PRODUCE = "04";
    private static final String FUNC_INVENTORY = "05";
    private static final String FUNC_ACCOUNT = "10";

    /** Whether the accounting org costs per factory (production org). */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        // Null or 0 means no org, so no query runs and multi-factory counts as off.
        if (orgId == null || orgId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("enablemulfactory", "=", Boolean.TRUE));
        // Any sysparam row of the org with the switch on is enough; an org with no row reads as
        // false.
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /** Cost centers mapped, now and audited, to these production orgs of the accounting org. */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appnum) {
        // Insertion-ordered set, so cost centers keep query order and one named by several
        // mappings or production orgs appears once.
        Set<Long> ids = new LinkedHashSet<>();
        if (manuOrgIds == null || manuOrgIds.isEmpty()) {
            return ids;
        }
        QFilter filter = getCenterManuOrgFilter(orgId, appnum);
        filter.and(new QFilter("manuorg", "in", manuOrgIds));
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter", filter.toArray())) {
            // A 0 cost center is an entry row with no center filled in and is left out.
            if (row.getLong("costcenter") != 0L) {
                ids.add(row.getLong("costcenter"));
            }
        }
        return ids;
    }

    /**
     * Production orgs of the accounting org for an app: those its cost-center mappings name. The
     * entity is the bill the orgs are wanted for; every mapped org is taken as permitted for it.
     */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entity, String appnum) {
        // The set drops production orgs named by several mappings; the returned list keeps
        // first-seen order.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "manuorg", getCenterManuOrgFilter(orgId, appnum).toArray())) {
            if (row.getLong("manuorg") != 0L) {
                ids.add(row.getLong("manuorg"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The inventory org of a production org: itself when it keeps stock, else its first delegate. */
    public static Long getInvOrgIdByProduce(Long manuOrgId) {
        if (manuOrgId == null || manuOrgId == 0L) {
            return null;
        }
        // An org with the inventory function is its own inventory org, and no delegation is looked
        // up.
        if (Boolean.TRUE.equals(OrgUnitServiceHelper.checkOrgFunction(manuOrgId, FUNC_INVENTORY))) {
            return manuOrgId;
        }
        // Inventory orgs linked from the production org through the production-to-inventory
        // relation; the first one returned is taken, and none gives null.
        List<Long> invOrgs = OrgUnitServiceHelper.getFromOrgs(FUNC_PRODUCE, manuOrgId, FUNC_INVENTORY, false);
        return invOrgs == null || invOrgs.isEmpty() ? null : invOrgs.get(0);
    }

    /**
     * org -> the accounting org of the company the org belongs to (bos_org company id, the org
     * itself when it has none); empty when that company has no org with the accounting function.
     */
    public static Map<Long, Long> getCompanyByOrgAndCorporation(Long orgId) {
        Map<Long, Long> result = new HashMap<>(2);
        if (orgId == null || orgId == 0L) {
            return result;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,company", new QFilter("id", "=", orgId).toArray());
        // A missing org record or an empty company falls back to the org itself; e.g. org 100 with
        // company 0 is checked as company 100.
        long companyId = org == null || org.getLong("company") == 0L ? orgId : org.getLong("company");
        // When the company org itself has the accounting function it is the answer, and its member
        // orgs are not scanned.
        if (Boolean.TRUE.equals(OrgUnitServiceHelper.checkOrgFunction(companyId, FUNC_ACCOUNT))) {
            result.put(orgId, companyId);
            return result;
        }
        // Otherwise the first org under the company that has the accounting function, in the order
        // the query returns them, is taken.
        for (DynamicObject member : QueryServiceHelper.query("bos_org", "id", new QFilter("company", "=", companyId).toArray())) {
            if (Boolean.TRUE.equals(OrgUnitServiceHelper.checkOrgFunction(member.getLong("id"), FUNC_ACCOUNT))) {
                result.put(orgId, member.getLong("id"));
                break;
            }
        }
        return result;
    }

    private static QFilter getCenterManuOrgFilter(Long orgId, String appnum) {
        Date now = new Date();
        QFilter filter = new QFilter("org", "=", orgId);
        // Only mappings in bill status C are used.
        filter.and(new QFilter("billstatus", "=", "C"));
        // The validity window is half-open: in force from effectdate inclusive to expdate
        // exclusive, both compared with the same instant.
        filter.and(new QFilter("effectdate", "<=", now));
        filter.and(new QFilter("expdate", ">", now));
        // A null or empty app number falls back to sca.
        filter.and(new QFilter("appnum", "=", appnum == null || appnum.isEmpty() ? "sca" : appnum));
        return filter;
    }
}
