/*
 * Loads the positive driver quantities of a period's audited custom cost-driver bills into flat
 * DriverValue rows. Two lookups then read that list: quantities per receiving cost center for a
 * sender, and quantities per cost object for a cost center. getDriverValues must run first,
 * because the other methods only read the list it returns. split turns the weights of such a
 * quantity map into amounts that add up exactly to the amount being allocated.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost-driver values of a period and the pro-rata split by them, shared by the manufacturing fee and the
 * cost-center material allocations. Driver values are the audited custom cost-driver bills (sca_diycostdriver) of
 * the org, the cost account (or none), the app and the period (bookdate inside it): header costdriver and sending
 * costcenter (0 = any sender), entries {benefcostcenter, costcenter, costobject, qty}.
 */
public class CostDriverValueHelper {

    /** One entry of a driver value bill. */
    public static class DriverValue {
        long costdriver;
        /**
         * Header cost center of the bill; 0 means the values apply to any sender.
         */
        long sender;
        public long benefcostcenter;
        /**
         * Entry cost center; getCostObjectQty falls back to sender when it is 0.
         */
        long costcenter;
        long costobject;
        BigDecimal qty;
    }

    /**
     * The audited custom cost-driver bills of the org, the cost account (or none) and the app for these drivers, with
     * their book date in the period when it is given.
     */
    public static QFilter driverBillFilter(Long orgId, Long costAccountId, DynamicObject period, String appnum,
        Collection<Long> costDriverIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        // Bills with cost account 0 or none are shared by all cost accounts of the org, so they
        // match alongside the given one.
        QFilter costAccountFilter = new QFilter("costaccount", "in", Arrays.asList(0L, costAccountId));
        costAccountFilter.or(new QFilter("costaccount", "is null", null));
        filter.and(costAccountFilter);
        filter.and("appnum", "=", appnum);
        filter.and("billstatus", "=", "C");
        filter.and("costdriver", "in", costDriverIds);
        // Without a period, or without either date, the book date is not bounded and bills of
        // every period match.
        if (period != null && period.getDate("begindate") != null && period.getDate("enddate") != null) {
            filter.and("bookdate", ">=", period.getDate("begindate"));
            filter.and("bookdate", "<=", period.getDate("enddate"));
        }
        return filter;
    }

    public static List<DriverValue> getDriverValues(long orgId, long costAccountId, long periodId, String appnum, Collection<Long> costDriverIds) {
        List<DriverValue> values = new ArrayList<>();
        // No drivers means no query and an empty list.
        if (costDriverIds.isEmpty()) {
            return values;
        }
        // A missing period row gives null, which driverBillFilter treats as no date bound.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        QFilter filter = driverBillFilter(orgId, costAccountId, period, appnum, costDriverIds);
        for (DynamicObject row : QueryServiceHelper.query("sca_diycostdriver",
                "costdriver,costcenter,entryentity.benefcostcenter benefcostcenter,entryentity.costcenter entrycostcenter," +
                        "entryentity.costobject costobject,entryentity.qty qty", filter.toArray())) {
            BigDecimal qty = row.getBigDecimal("qty");
            // Entries with no quantity or a non-positive one are dropped, so they never take a
            // share in a split.
            if (qty == null || qty.signum() <= 0) {
                continue;
            }
            DriverValue v = new DriverValue();
            v.costdriver = row.getLong("costdriver");
            v.sender = row.getLong("costcenter");
            v.benefcostcenter = row.getLong("benefcostcenter");
            v.costcenter = row.getLong("entrycostcenter");
            v.costobject = row.getLong("costobject");
            v.qty = qty;
            values.add(v);
        }
        return values;
    }

    /**
     * Quantities of the driver per receiving cost center for one sender, the sender itself left out
     * unless keepSelf. Values given for this sender win over values given for any sender.
     */
    public static Map<Long, BigDecimal> getCenterQty(List<DriverValue> values, long costDriverId, long sender, boolean keepSelf) {
        Map<Long, BigDecimal> own = new LinkedHashMap<>();
        Map<Long, BigDecimal> common = new LinkedHashMap<>();
        for (DriverValue v : values) {
            // Rows with no receiving center are skipped, and so is the sender's own row unless
            // keepSelf is set.
            if (v.costdriver != costDriverId || v.benefcostcenter == 0L || (!keepSelf && v.benefcostcenter == sender)) {
                continue;
            }
            if (v.sender == sender) {
                own.merge(v.benefcostcenter, v.qty, BigDecimal::add);
            } else if (v.sender == 0L) {
                common.merge(v.benefcostcenter, v.qty, BigDecimal::add);
            }
        }
        // The two sets never mix: any own value hides every any-sender value. Example: any-sender
        // {11: 2} and sender 5 {12: 3} give {12: 3} for sender 5 and {11: 2} for sender 7.
        return own.isEmpty() ? common : own;
    }

    /** Quantities of the driver per cost object of the given cost center. */
    public static Map<Long, BigDecimal> getCostObjectQty(List<DriverValue> values, long costDriverId, long costCenterId) {
        Map<Long, BigDecimal> qty = new LinkedHashMap<>();
        for (DriverValue v : values) {
            // Example: an entry with cost center 0 on a bill sent by center 5 counts for center 5.
            long center = v.costcenter != 0L ? v.costcenter : v.sender;
            if (v.costdriver == costDriverId && v.costobject != 0L && center == costCenterId) {
                qty.merge(v.costobject, v.qty, BigDecimal::add);
            }
        }
        return qty;
    }

    /**
     * Splits the amount by the weights, each part rounded to the precision; the rounding difference
     * goes to the last part, so the parts add up to the amount.
     */
    public static List<BigDecimal> split(BigDecimal amount, List<BigDecimal> weights, int precision) {
        List<BigDecimal> parts = new ArrayList<>(weights.size());
        // With two or more weights the total must be non-zero, or divide throws
        // ArithmeticException; an empty weight list gives an empty list.
        BigDecimal total = weights.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal rest = amount == null ? BigDecimal.ZERO : amount.setScale(precision, RoundingMode.HALF_UP);
        // Every part except the last is taken from the whole rounded amount, not from what is
        // left, so all rounding error collects in the last part.
        BigDecimal all = rest;
        for (int i = 0; i < weights.size(); i++) {
            BigDecimal part;
            // Example: 100 over weights 1, 1, 1 at precision 2 gives 33.33, 33.33 and the rest,
            // 33.34; a null amount gives all zeros.
            if (i == weights.size() - 1) {
                part = rest;
            } else {
                part = all.multiply(weights.get(i)).divide(total, precision, RoundingMode.HALF_UP);
                rest = rest.subtract(part);
            }
            parts.add(part);
        }
        return parts;
    }
}
