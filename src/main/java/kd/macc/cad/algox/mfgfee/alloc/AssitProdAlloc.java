/*
 * Carries each auxiliary cost center's fee to the centers that used its service. Receiver
 * quantities are taken per bill, and receivers are then filtered by the method and by each
 * center's orgduty. Reciprocal bills are grouped by scope and method and settled together. Each
 * bill's comprehensive rows are then rebuilt and saved. A second pass builds the parallel rows,
 * which need the row ids that the first save assigns, and saves again. Three maps keyed by bill
 * object are shared across the steps: receivers, outAmounts and reciprocal.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
 * Auxiliary production allocation: the fee of each auxiliary cost center is carried to the
 * cost centers that used its service, by the quantities of the bill's cost driver in the period.
 * <ul>
 * <li>comprehensive carry-forward: comentity (the bill's service expense item) with comsubentity
 * per receiver {subqty, subamt = primary share, suboutamt = amount finally carried out};</li>
 * <li>parallel carry-forward: parallelentity per source expense item with parallelsubentity per
 * receiver (comsubentryid = the receiver's comsubentity row).</li>
 * </ul>
 * Public bills (no related work) carry to every receiver. Other bills: method "direct" carries to
 * receivers that are not auxiliary cost centers (orgduty 5) only; "mutual" (one reciprocal step at
 * primary unit costs) and "algebra" (simultaneous equations) first settle the services the
 * auxiliary cost centers of the scope (same org, cost account, period and method) give each other,
 * and carry out the result to the others.
 */
public class AssitProdAlloc {
    private static final Log logger = LogFactory.getLog(AssitProdAlloc.class);
    /**
     * orgduty value that marks an auxiliary cost center and decides which receivers are dropped or
     * settled inside a scope.
     */
    private static final long AUX_DUTY = 5L;

    /**
     * Returns the helper's summary of allocated and failed counts. Every loaded bill is saved,
     * including the failed ones. planschemeId is not read here.
     */
    public String doAssitProdAlloc(List<Long> billIds, String appnum, boolean planData, Long planschemeId) {
        String entity = planData ? "cad_planauxprodalloc" : "cad_auxprodalloc";
        DynamicObject[] bills = MfgFeeAllocEngineHelper.loadBills(entity, billIds);
        // Driver values are fetched once per scope and looked up by each bill's scopeKey, so bills
        // of the same scope share one list.
        Map<String, List<DriverValue>> scopeValues = MfgFeeAllocEngineHelper.getDriverValues(bills, appnum);
        // LinkedHashMap keeps the loaded bill order. That order fixes the index of each bill in
        // settleReciprocal and the order of the receiver rows.
        Map<DynamicObject, Map<Long, BigDecimal>> receivers = new LinkedHashMap<>();
        Set<Long> centerIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            Map<Long, BigDecimal> qty = CostDriverValueHelper.getCenterQty(scopeValues.get(MfgFeeAllocEngineHelper.scopeKey(bill)),
                    bill.getLong("costdriver_id"), bill.getLong("costcenter_id"), false);
            receivers.put(bill, qty);
            // Collects every receiver center of every bill, so orgduty is read in one query.
            centerIds.addAll(qty.keySet());
        }
        Map<Long, Long> duty = getOrgDuty(centerIds);

        // amount carried out per bill and receiver (receivers settled inside the scope get 0)
        Map<DynamicObject, Map<Long, BigDecimal>> outAmounts = new HashMap<>();
        // Bills that settle with each other. The key joins the scope and the method, so "mutual"
        // and "algebra" bills of the same scope are settled apart.
        Map<String, List<DynamicObject>> reciprocal = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            Map<Long, BigDecimal> qty = receivers.get(bill);
            String method = bill.getString("allocmethod");
            // Public bills and bills without receivers keep their receiver map unfiltered and get
            // no outAmounts entry. Later their suboutamt equals subamt, or the bill fails if it
            // has no receivers.
            if (bill.getBoolean("publicaux") || qty.isEmpty()) {
                continue;
            }
            if ("mutual".equals(method) || "algebra".equals(method)) {
                reciprocal.computeIfAbsent(MfgFeeAllocEngineHelper.scopeKey(bill) + "@" + method, k -> new ArrayList<>()).add(bill);
            } else {
                // Any method other than mutual or algebra is handled here. A center missing from
                // the duty map counts as duty 0 and is kept.
                qty.keySet().removeIf(center -> duty.getOrDefault(center, 0L) == AUX_DUTY);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> scope : reciprocal.entrySet()) {
            // auxiliary receivers outside the scope (public centers already carried out) get nothing
            Set<Long> scopeCenters = new HashSet<>();
            scope.getValue().forEach(bill -> scopeCenters.add(bill.getLong("costcenter_id")));
            // Auxiliary receivers that belong to the scope stay, because settleReciprocal needs
            // them as nodes. Non-auxiliary receivers stay as outside receivers.
            scope.getValue().forEach(bill -> receivers.get(bill).keySet().removeIf(
                    center -> duty.getOrDefault(center, 0L) == AUX_DUTY && !scopeCenters.contains(center)));
            // The group key ends in the method name, which picks the equation solver or the
            // one-step reciprocal pass.
            settleReciprocal(scope.getValue(), receivers, scope.getKey().endsWith("algebra"), outAmounts);
        }

        List<DynamicObject> changed = new ArrayList<>();
        int allocated = 0;
        int failed = 0;
        for (DynamicObject bill : bills) {
            Map<Long, BigDecimal> qty = receivers.get(bill);
            DynamicObjectCollection comEntries = bill.getDynamicObjectCollection("comentity");
            // Both collections are cleared before anything is written, so a rerun replaces earlier
            // results and a failed bill is saved with none.
            comEntries.clear();
            bill.getDynamicObjectCollection("parallelentity").clear();
            if (qty.isEmpty()) {
                logger.info("辅助生产分配单{}没有成本动因的分配数据", bill.getString("billno"));
                MfgFeeAllocEngineHelper.setAllocStatus(bill, false);
                failed++;
                changed.add(bill);
                continue;
            }
            int precision = MfgFeeAllocEngineHelper.getPrecision(bill);
            List<Long> centers = new ArrayList<>(qty.keySet());
            List<BigDecimal> weights = new ArrayList<>(qty.values());
            // The bill amount is split over the receivers by their driver quantities at the bill's
            // precision. Centers, weights and amounts share one index order.
            List<BigDecimal> amounts = CostDriverValueHelper.split(bill.getBigDecimal("amount"), weights, precision);
            // Null for public and non-reciprocal bills, and set for every bill that went through
            // settleReciprocal.
            Map<Long, BigDecimal> out = outAmounts.get(bill);
            DynamicObject com = comEntries.addNew();
            com.set("comexpenseitem", bill.get("expenseitem_id"));
            com.set("comcostdriver", bill.get("costdriver_id"));
            com.set("comamount", bill.getBigDecimal("amount"));
            DynamicObjectCollection subEntries = com.getDynamicObjectCollection("comsubentity");
            for (int i = 0; i < centers.size(); i++) {
                DynamicObject sub = subEntries.addNew();
                sub.set("subcostcenter", centers.get(i));
                sub.set("subexpenseitem", bill.get("expenseitem_id"));
                sub.set("subcostdriver", bill.get("costdriver_id"));
                sub.set("subbaseunit", bill.get("baseunit_id"));
                sub.set("subqty", weights.get(i));
                sub.set("subamt", amounts.get(i));
                // For a settled bill, receivers inside the scope are absent from out and get 0,
                // while outside receivers get their settled share. For example, if A gives 20
                // units to scope center B and 80 units outside, B's suboutamt is 0.
                sub.set("suboutamt", out == null ? amounts.get(i) : out.getOrDefault(centers.get(i), BigDecimal.ZERO));
            }
            MfgFeeAllocEngineHelper.setAllocStatus(bill, true);
            allocated++;
            changed.add(bill);
        }
        // This first save gives the comsubentity rows the ids that fillParallel copies into
        // comsubentryid. The parallel rows cannot be built before it.
        MfgFeeAllocEngineHelper.save(changed);
        // the parallel rows point at the ids the comprehensive rows got on saving
        List<DynamicObject> withParallel = new ArrayList<>();
        for (DynamicObject bill : changed) {
            // Only bills that were allocated have a comentity row, so failed bills get no parallel
            // rows.
            if (!bill.getDynamicObjectCollection("comentity").isEmpty()) {
                fillParallel(bill);
                withParallel.add(bill);
            }
        }
        MfgFeeAllocEngineHelper.save(withParallel);
        return MfgFeeAllocEngineHelper.getResult(allocated, failed);
    }

    /**
     * Builds one parallelentity row per source expense item. Each item's amount is split over the
     * receivers by subqty, and each receiver's suboutamt is split over the items by the item
     * amounts. For example, items X=60 and Y=40 with a receiver suboutamt of 50 give parsuboutamt
     * 30 for X and 20 for Y.
     */
    private void fillParallel(DynamicObject bill) {
        int precision = MfgFeeAllocEngineHelper.getPrecision(bill);
        Map<Long, BigDecimal> itemAmounts = new LinkedHashMap<>();
        for (DynamicObject src : bill.getDynamicObjectCollection("srcentryentity")) {
            // Source rows with the same expense item are summed, and the LinkedHashMap keeps their
            // first-seen order.
            itemAmounts.merge(src.getLong("srcexpenseitem_id"), src.getBigDecimal("srcamount"), BigDecimal::add);
        }
        if (itemAmounts.isEmpty()) {
            // Without source rows, the bill's own expense item and amount act as the single item.
            itemAmounts.put(bill.getLong("expenseitem_id"), bill.getBigDecimal("amount"));
        }
        // doAssitProdAlloc adds exactly one comentity row per allocated bill, so the first row
        // holds every receiver.
        DynamicObjectCollection subs = bill.getDynamicObjectCollection("comentity").get(0).getDynamicObjectCollection("comsubentity");
        List<BigDecimal> weights = new ArrayList<>();
        for (DynamicObject sub : subs) {
            weights.add(sub.getBigDecimal("subqty"));
        }
        List<Long> items = new ArrayList<>(itemAmounts.keySet());
        List<BigDecimal> itemWeights = new ArrayList<>(itemAmounts.values());
        // If every item amount is zero there is nothing to weight the carried-out amounts by, and
        // every parsuboutamt is set to 0 instead.
        boolean noItemWeight = itemWeights.stream().allMatch(w -> w.signum() == 0);
        List<List<BigDecimal>> outParts = new ArrayList<>();
        for (DynamicObject sub : subs) {
            outParts.add(noItemWeight ? null : CostDriverValueHelper.split(sub.getBigDecimal("suboutamt"), itemWeights, precision));
        }
        DynamicObjectCollection parEntries = bill.getDynamicObjectCollection("parallelentity");
        for (int e = 0; e < items.size(); e++) {
            DynamicObject par = parEntries.addNew();
            par.set("parexpenseitem", items.get(e));
            par.set("paramount", itemAmounts.get(items.get(e)));
            List<BigDecimal> amounts = CostDriverValueHelper.split(itemAmounts.get(items.get(e)), weights, precision);
            DynamicObjectCollection parSubs = par.getDynamicObjectCollection("parallelsubentity");
            for (int i = 0; i < subs.size(); i++) {
                DynamicObject sub = subs.get(i);
                DynamicObject parSub = parSubs.addNew();
                // Reads the id the comprehensive row got on the first save. Without that save the
                // link would not point at a stored row.
                parSub.set("comsubentryid", sub.getLong("id"));
                parSub.set("parsubcostcenter", sub.get("subcostcenter_id"));
                parSub.set("parsubexpenseitem", items.get(e));
                parSub.set("parsubcostdriver", sub.get("subcostdriver_id"));
                parSub.set("parsubbaseunit", sub.get("subbaseunit_id"));
                parSub.set("parsubamt", amounts.get(i));
                parSub.set("parsuboutamt", outParts.get(i) == null ? BigDecimal.ZERO : outParts.get(i).get(e));
            }
        }
    }

    /**
     * Settles the services the auxiliary cost centers of one scope give each other and returns the
     * amounts each bill finally carries to the receivers outside the scope.
     */
    private void settleReciprocal(List<DynamicObject> bills, Map<DynamicObject, Map<Long, BigDecimal>> receivers, boolean algebra,
                                  Map<DynamicObject, Map<Long, BigDecimal>> outAmounts) {
        // Each bill is one node. A center with several bills in the group keeps the index of its
        // first bill, because of putIfAbsent.
        int n = bills.size();
        Map<Long, Integer> node = new HashMap<>();
        for (int i = 0; i < n; i++) {
            node.putIfAbsent(bills.get(i).getLong("costcenter_id"), i);
        }
        double[] own = new double[n];
        // share[i][k] is the fraction of bill i's driver quantity received by scope center k. For
        // example, 20 of 100 units to B gives share[A][B] = 0.2.
        double[][] share = new double[n][n];
        for (int i = 0; i < n; i++) {
            own[i] = bills.get(i).getBigDecimal("amount").doubleValue();
            Map<Long, BigDecimal> qty = receivers.get(bills.get(i));
            double total = qty.values().stream().mapToDouble(BigDecimal::doubleValue).sum();
            // A bill whose quantities sum to zero gives nothing to the other nodes, and its row
            // stays all zeros.
            if (total == 0d) {
                continue;
            }
            for (Map.Entry<Long, BigDecimal> r : qty.entrySet()) {
                Integer k = node.get(r.getKey());
                if (k != null) {
                    share[i][k] += r.getValue().doubleValue() / total;
                }
            }
        }
        double[] settled = new double[n];
        if (algebra) {
            // X = own + S^T X  ->  (I - S^T) X = own
            double[][] a = new double[n][n + 1];
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < n; k++) {
                    a[i][k] = (i == k ? 1d : 0d) - share[k][i];
                }
                a[i][n] = own[i];
            }
            settled = solve(a, n);
        } else {
            // Mutual method: one step at primary amounts. Each center keeps own minus what it
            // gives and adds what the others give it. For example, A=100 giving 0.2 to B and B=50
            // giving 0.1 to A settle to A = 80 + 5 = 85 and B = 45 + 20 = 65, which keeps the
            // total of 150.
            for (int i = 0; i < n; i++) {
                double given = 0d;
                double received = 0d;
                for (int k = 0; k < n; k++) {
                    given += share[i][k];
                    received += own[k] * share[k][i];
                }
                settled[i] = own[i] * (1 - given) + received;
            }
        }
        for (int i = 0; i < n; i++) {
            DynamicObject bill = bills.get(i);
            Map<Long, BigDecimal> qty = receivers.get(bill);
            List<Long> outside = new ArrayList<>();
            List<BigDecimal> weights = new ArrayList<>();
            for (Map.Entry<Long, BigDecimal> r : qty.entrySet()) {
                // Outside receivers are those that are not a node of this group, so they are
                // non-auxiliary centers after the filtering upstream.
                if (!node.containsKey(r.getKey())) {
                    outside.add(r.getKey());
                    weights.add(r.getValue());
                }
            }
            Map<Long, BigDecimal> out = new HashMap<>();
            if (!outside.isEmpty()) {
                int precision = MfgFeeAllocEngineHelper.getPrecision(bill);
                // Under algebra, X_i is the center's full cost, so only the outside fraction of
                // its quantity is carried out. Under mutual, settled[i] has already subtracted the
                // shares given inside the scope, so all of it goes out. For example, X=200 with 80
                // of 100 units outside carries out 160.
                double outTotal = algebra ? settled[i] * weights.stream().mapToDouble(BigDecimal::doubleValue).sum()
                        / qty.values().stream().mapToDouble(BigDecimal::doubleValue).sum() : settled[i];
                // The double total is rounded HALF_UP to the bill's precision before it is split,
                // so the parts are decimals at that precision.
                List<BigDecimal> parts = CostDriverValueHelper.split(BigDecimal.valueOf(outTotal).setScale(precision, RoundingMode.HALF_UP),
                        weights, precision);
                for (int j = 0; j < outside.size(); j++) {
                    out.put(outside.get(j), parts.get(j));
                }
            }
            // Always put, even when empty. An empty map then gives every receiver of this bill a
            // suboutamt of 0.
            outAmounts.put(bill, out);
        }
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on the n by n+1 augmented matrix, working in
     * place. Column n holds the right-hand side.
     */
    private static double[] solve(double[][] a, int n) {
        for (int c = 0; c < n; c++) {
            int pivot = c;
            for (int r = c + 1; r < n; r++) {
                // The row with the largest magnitude in column c becomes the pivot, which limits
                // the rounding growth of the double arithmetic.
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) {
                    pivot = r;
                }
            }
            double[] tmp = a[c];
            a[c] = a[pivot];
            a[pivot] = tmp;
            // A near-zero pivot means the system has no unique solution. That happens when the
            // centers pass all their quantity among themselves, which leaves I − Sᵀ singular.
            if (Math.abs(a[c][c]) < 1e-12) {
                throw new IllegalStateException("auxiliary cost centers only serve each other, the services cannot be settled");
            }
            // Every row other than c is eliminated, not only the rows below it, so the matrix ends
            // diagonal and needs no back substitution.
            for (int r = 0; r < n; r++) {
                if (r != c) {
                    double f = a[r][c] / a[c][c];
                    for (int k = c; k <= n; k++) {
                        a[r][k] -= f * a[c][k];
                    }
                }
            }
        }
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = a[i][n] / a[i][i];
        }
        return x;
    }

    /**
     * No query is made for an empty set. Ids not found in bos_costcenter are missing from the
     * result, and callers treat them as duty 0.
     */
    private Map<Long, Long> getOrgDuty(Set<Long> centerIds) {
        Map<Long, Long> duty = new HashMap<>();
        if (!centerIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id,orgduty", new QFilter("id", "in", centerIds).toArray())) {
                duty.put(row.getLong("id"), row.getLong("orgduty"));
            }
        }
        return duty;
    }
}
