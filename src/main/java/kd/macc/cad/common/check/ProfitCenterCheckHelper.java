/*
 * Compares the profit center of the cost objects that planned output is collected onto with those
 * of its source production order entries, using stateless static queries. `getPlanOutputBillsMap`
 * yields two maps keyed by cost object, and the order ids among its values fit
 * `getProBillProfitCenterMap`. That method gives entry to profit centers and fills entry to order
 * number. Those three maps fit `validateProfitCenterExistInPlanOutputBill`, whose result, with the
 * order numbers, fits `getErrorMessage` to produce messages keyed by planned output bill number.
 * `validateCostObjectExistProfitCenter` separately reports cost objects that have no profit center
 * at all.
 */
package kd.macc.cad.common.check;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;

/**
 * Profit centers of planned output (cad_plannedoutputbill): the cost object a planned output is
 * collected onto carries the counter profit center (cad_costobject.profitcenter); the production
 * order entries it comes from (pom_mftorder treeentryentity.profitcenter) carry the source's.
 */
public class ProfitCenterCheckHelper {

    private static final String PLAN_BILL = "cad_plannedoutputbill";
    private static final String ORDER = "pom_mftorder";

    /**
     * Audited planned output bills of the cost account dated in [start, end]: key cost object ->
     * production order; value cost object -> the order entries collected onto it.
     */
    public static Pair<Map<Long, Long>, Map<Long, Set<Long>>> getPlanOutputBillsMap(Long costAccountId, Date start, Date end) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("billstatus", "=", "C");
        filter.and("bizdate", ">=", start);
        filter.and("bizdate", "<=", end);
        Map<Long, Long> costObject2Bill = new HashMap<>(16);
        Map<Long, Set<Long>> costObject2Entries = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PLAN_BILL, "costobject,sourcebill,sourcebillentry", filter.toArray())) {
            long costObject = row.getLong("costobject");
            // A row with no cost object reads as 0 and is skipped, so it appears in neither map.
            if (costObject == 0L) {
                continue;
            }
            // Several rows on one cost object overwrite each other here, so the key keeps the
            // order of the last row read. Every row's entry is still kept in the set.
            costObject2Bill.put(costObject, row.getLong("sourcebill"));
            costObject2Entries.computeIfAbsent(costObject, k -> new HashSet<>()).add(row.getLong("sourcebillentry"));
        }
        return new Pair<>(costObject2Bill, costObject2Entries);
    }

    /**
     * Order entry -> its profit centers, for the entries of the given orders; fills entry id ->
     * order number. Orders are not bound to the period, so start and end do not narrow them.
     */
    public static Map<Long, Set<Long>> getProBillProfitCenterMap(Set<Long> proBills, Date start, Date end, Map<Long, String> entryId2BillNo) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (proBills == null || proBills.isEmpty()) {
            return result;
        }
        // The entry fields flatten the query to one row per order entry, each repeating its
        // order's bill number.
        for (DynamicObject row : QueryServiceHelper.query(ORDER, "billno,treeentryentity.id entryid,treeentryentity.profitcenter profitcenter",
                new QFilter("id", "in", proBills).toArray())) {
            long entryId = row.getLong("entryid");
            entryId2BillNo.put(entryId, row.getString("billno"));
            // The entry is registered before its profit center is tested, so an entry without one
            // maps to an empty set rather than being absent.
            Set<Long> profitCenters = result.computeIfAbsent(entryId, k -> new HashSet<>());
            if (row.getLong("profitcenter") != 0L) {
                profitCenters.add(row.getLong("profitcenter"));
            }
        }
        return result;
    }

    /**
     * Cost object -> the source entries whose profit centers do not include the cost object's
     * profit center. Cost objects without a profit center and entries without one are left out.
     */
    public static Map<Long, Set<Long>> validateProfitCenterExistInPlanOutputBill(Map<Long, Long> costObject2Bill,
            Map<Long, Set<Long>> costObject2Entries, Map<Long, Set<Long>> src2ProfitCenter) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Cost objects not found in `cad_costobject` are missing from this map and so are never
        // compared.
        for (Map.Entry<Long, Long> profitCenter : getCostObjectProfitCenter(costObject2Bill.keySet()).entrySet()) {
            // A cost object without its own profit center has nothing to compare against;
            // `validateCostObjectExistProfitCenter` reports those instead.
            if (profitCenter.getValue() == 0L) {
                continue;
            }
            for (Long entryId : costObject2Entries.getOrDefault(profitCenter.getKey(), Collections.emptySet())) {
                Set<Long> srcProfitCenters = src2ProfitCenter.get(entryId);
                // Example with cost-object profit center 7: entry centers {5, 7} pass, {5} is
                // flagged, and an empty or unknown set is skipped.
                if (srcProfitCenters != null && !srcProfitCenters.isEmpty() && !srcProfitCenters.contains(profitCenter.getValue())) {
                    result.computeIfAbsent(profitCenter.getKey(), k -> new HashSet<>()).add(entryId);
                }
            }
        }
        return result;
    }

    /** Planned output bill number -> (its cost center, source order number) for the differing entries. */
    public static Map<String, Tuple<Long, String>> getErrorMessage(Map<Long, Set<Long>> notExistBillMap, Map<Long, Long> costObject2Bill,
            Map<Long, Set<Long>> costObject2Entries, Map<Long, String> entryId2BillNo) {
        Map<String, Tuple<Long, String>> result = new LinkedHashMap<>(16);
        if (notExistBillMap == null || notExistBillMap.isEmpty()) {
            return result;
        }
        // The bills are found again by cost object, with the same status condition as
        // `getPlanOutputBillsMap`, and sorted by bill number; the `LinkedHashMap` keeps that
        // order.
        QFilter filter = new QFilter("costobject", "in", notExistBillMap.keySet());
        filter.and("billstatus", "=", "C");
        for (DynamicObject row : QueryServiceHelper.query(PLAN_BILL, "billno,costcenter,costobject,sourcebillentry", filter.toArray(), "billno")) {
            Set<Long> entries = notExistBillMap.get(row.getLong("costobject"));
            // Only rows whose own source entry was flagged for that cost object are reported, so
            // other bills on the same cost object are left out.
            if (entries != null && entries.contains(row.getLong("sourcebillentry"))) {
                // An entry missing from `entryId2BillNo` gives a null order number. Rows sharing
                // one bill number overwrite each other, keeping the last.
                result.put(row.getString("billno"), new Tuple<>(row.getLong("costcenter"), entryId2BillNo.get(row.getLong("sourcebillentry"))));
            }
        }
        return result;
    }

    /** Cost objects without a profit center -> (cost center, cost object number). */
    public static Map<Long, Tuple<Long, String>> validateCostObjectExistProfitCenter(Set<Long> costObjectIds) {
        Map<Long, Tuple<Long, String>> result = new LinkedHashMap<>(16);
        if (costObjectIds == null || costObjectIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id,billno,costcenter,profitcenter",
                new QFilter("id", "in", costObjectIds).toArray(), "billno")) {
            // Ids not found in `cad_costobject` are not reported either, since only returned rows
            // are examined.
            if (row.getLong("profitcenter") == 0L) {
                result.put(row.getLong("id"), new Tuple<>(row.getLong("costcenter"), row.getString("billno")));
            }
        }
        return result;
    }

    private static Map<Long, Long> getCostObjectProfitCenter(Set<Long> costObjectIds) {
        Map<Long, Long> result = new HashMap<>(16);
        // The set must not be null, as it is read before any check. An empty set returns before
        // any query is made.
        if (costObjectIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id,profitcenter", new QFilter("id", "in", costObjectIds).toArray())) {
            result.put(row.getLong("id"), row.getLong("profitcenter"));
        }
        return result;
    }
}
