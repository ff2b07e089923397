/*
 * Spreads each non-production bill's amount over beneficiary cost centers in proportion to
 * cost-driver quantities. Driver values are fetched once per scope for all bills, and each bill's
 * result entries are rebuilt from scratch. Every loaded bill, failed ones included, is then saved
 * in one batch before the summary result is returned.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.CostDriverValueHelper;
import kd.macc.cad.common.helper.CostDriverValueHelper.DriverValue;

/**
 * Non-production allocation: the fee of each bill (a non-production cost center and expense item)
 * is spread over the beneficiary cost centers by the quantities of the bill's cost driver in the
 * period. Results: entryentity{benefcostcenter, allocqty, allocamt}.
 */
public class NotProdAlloc {
    private static final Log logger = LogFactory.getLog(NotProdAlloc.class);

    public String doNotProdAlloc(String entityType, List<Long> billIds, String appnum, boolean planData, Long planschemeId) {
        DynamicObject[] bills = MfgFeeAllocEngineHelper.loadBills(entityType, billIds);
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        int allocated = 0;
        int failed = 0;
        // Fetched once before the loop, so bills sharing org, cost account and period share one
        // query.
        Map<String, List<DriverValue>> scopeValues = MfgFeeAllocEngineHelper.getDriverValues(bills, appnum);
        for (DynamicObject bill : bills) {
            long costDriverId = bill.getLong("costdriver_id");
            // Looks up this bill's scope with the same scopeKey that built the map, then takes the
            // quantities per beneficiary center for the bill's driver.
            Map<Long, BigDecimal> centerQty = CostDriverValueHelper.getCenterQty(scopeValues.get(MfgFeeAllocEngineHelper.scopeKey(bill)),
                    costDriverId, bill.getLong("costcenter_id"), false);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // Old entries are cleared first, so a rerun replaces results instead of appending, and
            // a failed bill ends with no entries.
            entries.clear();
            // A bill without a driver (id 0) or without any quantities fails. It is set back to
            // unallocated but still saved.
            if (costDriverId == 0L || centerQty.isEmpty()) {
                logger.info("非生产分配单{}没有成本动因的分配数据", bill.getString("billno"));
                MfgFeeAllocEngineHelper.setAllocStatus(bill, false);
                failed++;
            } else {
                // Centers and quantities are copied from the same map in its iteration order, so
                // index i pairs a center with its quantity and with the i-th split amount.
                List<Long> centers = new ArrayList<>(centerQty.keySet());
                List<BigDecimal> qtys = new ArrayList<>(centerQty.values());
                // The amounts come back in the order of the quantities, rounded at the bill
                // currency's precision.
                List<BigDecimal> amounts = CostDriverValueHelper.split(bill.getBigDecimal("amount"), qtys,
                        MfgFeeAllocEngineHelper.getPrecision(bill));
                for (int i = 0; i < centers.size(); i++) {
                    DynamicObject entry = entries.addNew();
                    entry.set("benefcostcenter", centers.get(i));
                    entry.set("allocqty", qtys.get(i));
                    entry.set("allocamt", amounts.get(i));
                }
                MfgFeeAllocEngineHelper.setAllocStatus(bill, true);
                allocated++;
            }
            changed.add(bill);
        }
        // One batch save of every loaded bill; the result code follows from the two counters.
        MfgFeeAllocEngineHelper.save(changed);
        return MfgFeeAllocEngineHelper.getResult(allocated, failed);
    }
}
