/*
 * Spreads each basic allocation bill over the basic production cost centers that have quantities
 * of its cost driver. Which centers are basic is found once for every scope with one query. Each
 * bill's receivers are then narrowed to that set. Bills sourced from auxiliary production split
 * every comprehensive and parallel row by the same weights. Other bills fill a single entry
 * collection. Failed and allocated bills are saved together.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostDriverValueHelper;
import kd.macc.cad.common.helper.CostDriverValueHelper.DriverValue;

/**
 * Basic production allocation: the fee of each bill is spread over the basic production cost
 * centers (orgduty 4) by the quantities of the bill's cost driver in the period (the sending cost
 * center may keep its own share).
 * Bills from fees and non-production (srcbilltype A): entryentity{entrycostcenter, entryexpenseitem,
 * entryqty, entryamount}. Bills from auxiliary production (B): each comentity row gets comsubentity
 * {subcostcenter, subcomexpenseitem, subqty, subamt}, each parallelentity row parallelsubentity
 * {parsubcostcenter, parsubexpenseitem, parsubqty, parsubamt}.
 */
public class BasicProdAlloc {
    private static final Log logger = LogFactory.getLog(BasicProdAlloc.class);

    /**
     * Returns the helper's count summary, and every loaded bill is saved either way. planschemeId
     * is not read here.
     */
    public String doBasicAlloc(List<Long> billIds, String appnum, boolean planData, Long planschemeId) {
        String entity = planData ? "cad_planbasicalloc" : "cad_basicalloc";
        DynamicObject[] bills = MfgFeeAllocEngineHelper.loadBills(entity, billIds);
        Map<String, List<DriverValue>> scopeValues = MfgFeeAllocEngineHelper.getDriverValues(bills, appnum);
        // Taken from the beneficiary centers of every scope's driver values, so one query covers
        // all the bills.
        Set<Long> basicCenters = getBasicCenters(scopeValues);
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        int allocated = 0;
        int failed = 0;
        for (DynamicObject bill : bills) {
            Map<Long, BigDecimal> qty = CostDriverValueHelper.getCenterQty(scopeValues.get(MfgFeeAllocEngineHelper.scopeKey(bill)),
                    bill.getLong("costdriver_id"), bill.getLong("costcenter_id"), true);
            // Drops every receiver that is not a basic center, including a sending center that is
            // not basic itself.
            qty.keySet().retainAll(basicCenters);
            boolean fromAux = "B".equals(bill.getString("srcbilltype"));
            // A bill from auxiliary production with no comentity rows has nothing to spread, so it
            // fails even when it has quantities.
            if (qty.isEmpty() || (fromAux && bill.getDynamicObjectCollection("comentity").isEmpty())) {
                logger.info("基本生产分配单{}没有成本动因的分配数据", bill.getString("billno"));
                bill.getDynamicObjectCollection("entryentity").clear();
                // Only the receiver rows are cleared. The comentity and parallelentity rows come
                // from the source, so they stay.
                for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
                    com.getDynamicObjectCollection("comsubentity").clear();
                }
                for (DynamicObject par : bill.getDynamicObjectCollection("parallelentity")) {
                    par.getDynamicObjectCollection("parallelsubentity").clear();
                }
                MfgFeeAllocEngineHelper.setAllocStatus(bill, false);
                failed++;
                changed.add(bill);
                continue;
            }
            List<Long> centers = new ArrayList<>(qty.keySet());
            List<BigDecimal> weights = new ArrayList<>(qty.values());
            int precision = MfgFeeAllocEngineHelper.getPrecision(bill);
            if (fromAux) {
                // Every comprehensive and parallel row uses the same centers and weights, so each
                // receiver gets the same proportion of every expense item.
                for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
                    fill(com.getDynamicObjectCollection("comsubentity"), centers, weights,
                            CostDriverValueHelper.split(com.getBigDecimal("comamount"), weights, precision),
                            com.get("comexpenseitem_id"), "subcostcenter", "subcomexpenseitem", "subqty", "subamt");
                }
                for (DynamicObject par : bill.getDynamicObjectCollection("parallelentity")) {
                    fill(par.getDynamicObjectCollection("parallelsubentity"), centers, weights,
                            CostDriverValueHelper.split(par.getBigDecimal("paramount"), weights, precision),
                            par.get("parexpenseitem_id"), "parsubcostcenter", "parsubexpenseitem", "parsubqty", "parsubamt");
                }
            } else {
                // Any srcbilltype other than "B" takes this path, not only "A".
                fill(bill.getDynamicObjectCollection("entryentity"), centers, weights,
                        CostDriverValueHelper.split(bill.getBigDecimal("amount"), weights, precision),
                        bill.get("expenseitem_id"), "entrycostcenter", "entryexpenseitem", "entryqty", "entryamount");
            }
            MfgFeeAllocEngineHelper.setAllocStatus(bill, true);
            allocated++;
            changed.add(bill);
        }
        MfgFeeAllocEngineHelper.save(changed);
        return MfgFeeAllocEngineHelper.getResult(allocated, failed);
    }

    /**
     * Clears the rows first, so a rerun replaces them. centers, weights and amounts must have the
     * same length and order.
     */
    private void fill(DynamicObjectCollection rows, List<Long> centers, List<BigDecimal> weights, List<BigDecimal> amounts,
                      Object expenseItem, String centerField, String itemField, String qtyField, String amountField) {
        rows.clear();
        for (int i = 0; i < centers.size(); i++) {
            DynamicObject row = rows.addNew();
            row.set(centerField, centers.get(i));
            row.set(itemField, expenseItem);
            row.set(qtyField, weights.get(i));
            row.set(amountField, amounts.get(i));
        }
    }

    private Set<Long> getBasicCenters(Map<String, List<DriverValue>> scopeValues) {
        Set<Long> centers = new HashSet<>();
        // Collects benefcostcenter from the driver values of every scope, whatever their cost
        // driver.
        scopeValues.values().forEach(values -> values.forEach(v -> centers.add(v.benefcostcenter)));
        Set<Long> basic = new HashSet<>();
        if (!centers.isEmpty()) {
            QFilter filter = new QFilter("id", "in", centers);
            filter.and("orgduty", "=", 4L);
            QueryServiceHelper.query("bos_costcenter", "id", filter.toArray()).forEach(row -> basic.add(row.getLong("id")));
        }
        return basic;
    }
}
