/*
 * Spreads each cost-center bill's collected fee over the cost objects of its beneficiary cost
 * center. Cost objects with driver quantities are narrowed to those that match the bill's product
 * group and allocation dimensions. The fee, summed from the source rows, is split by quantity and
 * written both to the bill's entries and to a calculation report that reuses the bill id. Bills
 * are saved first. Reports of this run then replace any stored ones with the same ids.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.CostDriverValueHelper;
import kd.macc.cad.common.helper.CostDriverValueHelper.DriverValue;

/**
 * Allocation inside a cost center: the fee of each cost-center bill (cad_mfgfeeallocco, sum of
 * srcexpentry.colamt) is spread over the cost objects of its beneficiary cost center by the
 * quantities of the bill's cost driver in the period. Cost objects must match the bill's product
 * group and the values of its allocation dimensions. Results: entryentity{costobject, material,
 * qty, amount} and one calculation report (cad_alloccalcreport, id = bill id).
 */
public class InnerAlloc {
    private static final Log logger = LogFactory.getLog(InnerAlloc.class);
    private static final String ENTITY = "cad_mfgfeeallocco";
    private static final String REPORT = "cad_alloccalcreport";

    /**
     * Returns the helper's count summary. Failed bills are saved with their entries cleared and
     * get no new report.
     */
    public String doInnerAlloc(List<Long> billIds, String appnum) {
        DynamicObject[] bills = MfgFeeAllocEngineHelper.loadBills(ENTITY, billIds);
        Map<String, List<DriverValue>> scopeValues = MfgFeeAllocEngineHelper.getDriverValues(bills, appnum);
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        List<DynamicObject> reports = new ArrayList<>(bills.length);
        int allocated = 0;
        int failed = 0;
        for (DynamicObject bill : bills) {
            Map<Long, BigDecimal> qty = CostDriverValueHelper.getCostObjectQty(scopeValues.get(MfgFeeAllocEngineHelper.scopeKey(bill)),
                    bill.getLong("costdriver_id"), bill.getLong("benefcostcenter_id"));
            Map<Long, DynamicObject> costObjects = getMatchedCostObjects(bill, qty.keySet());
            // Keeps only the cost objects that passed the product group and dimension match.
            qty.keySet().retainAll(costObjects.keySet());
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // Cleared before the check, so a failed bill is saved with no entries left from an
            // earlier run.
            entries.clear();
            if (qty.isEmpty()) {
                logger.info("成本中心内分配单{}没有成本对象的动因数据", bill.getString("billno"));
                MfgFeeAllocEngineHelper.setAllocStatus(bill, false);
                failed++;
                changed.add(bill);
                continue;
            }
            // The fee is summed from the source rows, not read from a bill amount field. For
            // example, rows of 30 and 70 give 100 to split.
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject src : bill.getDynamicObjectCollection("srcexpentry")) {
                amount = amount.add(src.getBigDecimal("colamt"));
            }
            List<Long> ids = new ArrayList<>(qty.keySet());
            List<BigDecimal> weights = new ArrayList<>(qty.values());
            List<BigDecimal> amounts = CostDriverValueHelper.split(amount, weights, MfgFeeAllocEngineHelper.getPrecision(bill));
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT);
            // Reusing the bill id lets a rerun find and replace the report of the same bill.
            report.set("id", bill.getLong("id"));
            report.set("org", bill.get("org_id"));
            report.set("costaccount", bill.get("costaccount_id"));
            report.set("period", bill.get("period_id"));
            report.set("costcenter", bill.get("benefcostcenter_id"));
            report.set("costdriver", bill.get("costdriver_id"));
            report.set("billno", bill.getString("billno"));
            report.set("amount", amount);
            DynamicObjectCollection reportEntries = report.getDynamicObjectCollection("entryentity");
            // Bill entries and report entries are written in one pass, so both hold the same cost
            // objects, quantities and amounts in the same order.
            for (int i = 0; i < ids.size(); i++) {
                DynamicObject costObject = costObjects.get(ids.get(i));
                DynamicObject entry = entries.addNew();
                entry.set("costobject", ids.get(i));
                entry.set("material", costObject.get("material"));
                entry.set("qty", weights.get(i));
                entry.set("amount", amounts.get(i));
                DynamicObject reportEntry = reportEntries.addNew();
                reportEntry.set("costobject", ids.get(i));
                reportEntry.set("qty", weights.get(i));
                reportEntry.set("amount", amounts.get(i));
            }
            reports.add(report);
            MfgFeeAllocEngineHelper.setAllocStatus(bill, true);
            allocated++;
            changed.add(bill);
        }
        MfgFeeAllocEngineHelper.save(changed);
        if (!reports.isEmpty()) {
            List<Long> reportIds = new ArrayList<>();
            reports.forEach(r -> reportIds.add(r.getLong("id")));
            // Stored reports with these ids are deleted before saving, so a bill never has two
            // reports. Only bills allocated in this run have their reports replaced.
            DeleteServiceHelper.delete(REPORT, new QFilter("id", "in", reportIds).toArray());
            MfgFeeAllocEngineHelper.save(reports);
        }
        return MfgFeeAllocEngineHelper.getResult(allocated, failed);
    }

    /** Cost objects among the candidates whose product group and allocation dimensions match the bill. */
    private Map<Long, DynamicObject> getMatchedCostObjects(DynamicObject bill, Set<Long> candidates) {
        Map<Long, DynamicObject> matched = new HashMap<>();
        if (candidates.isEmpty()) {
            return matched;
        }
        // The metadata of both entities decides which dimension names are valid to query and
        // compare.
        MainEntityType costObjectType = EntityMetadataCache.getDataEntityType("cad_costobject");
        MainEntityType billType = EntityMetadataCache.getDataEntityType(ENTITY);
        Set<String> dims = new LinkedHashSet<>();
        // String.valueOf turns a null allocdim into "null", which the check below skips.
        // profitcenter is never compared, and a dimension must be a property of both the cost
        // object and the bill.
        for (String dim : String.valueOf(bill.getString("allocdim")).split(",")) {
            String d = dim.trim();
            if (!d.isEmpty() && !"null".equals(d) && !"profitcenter".equals(d) && costObjectType.findProperty(d) != null
                    && billType.findProperty(d) != null) {
                dims.add(d);
            }
        }
        StringBuilder select = new StringBuilder("id,material,productgroup");
        dims.forEach(d -> select.append(',').append(d));
        long productGroup = bill.getLong("productgroup_id");
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", select.toString(),
                new QFilter("id", "in", candidates).toArray())) {
            // A bill product group of 0 puts no limit on product group.
            if (productGroup != 0L && productGroup != costObject.getLong("productgroup")) {
                continue;
            }
            boolean same = true;
            for (String dim : dims) {
                String billValue = value(bill.get(dim));
                // An empty value on the bill matches any cost object value, so only dimensions the
                // bill actually fills narrow the match.
                same &= billValue.isEmpty() || billValue.equals(value(costObject.get(dim)));
            }
            if (same) {
                matched.put(costObject.getLong("id"), costObject);
            }
        }
        return matched;
    }

    /**
     * Turns a referenced object into its id and treats null and "0" as "", so a bill reference and
     * a queried plain id value compare as equal strings. For example, a referenced object with id
     * 7 and a plain 7 both give "7".
     */
    private static String value(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).get("id"));
        }
        return v == null || "0".equals(String.valueOf(v)) ? "" : String.valueOf(v).trim();
    }
}
