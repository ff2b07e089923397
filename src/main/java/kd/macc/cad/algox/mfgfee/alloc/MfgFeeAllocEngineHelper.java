package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * What the allocation engines share: the cost-driver values of a period, the pro-rata split and the
 * result code.
 * <p>
 * Driver values are the audited custom cost-driver bills (sca_diycostdriver) of the org, the cost
 * account (or none), the app and the period (bookdate inside it): header costdriver and sending
 * costcenter (0 = any sender), entries {benefcostcenter, costcenter, costobject, qty}.
 */
public class MfgFeeAllocEngineHelper {

    /** One entry of a driver value bill. */
    public static class DriverValue {
        long costdriver;
        long sender;
        long benefcostcenter;
        long costcenter;
        long costobject;
        BigDecimal qty;
    }

    public static DynamicObject[] loadBills(String entity, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static void save(List<DynamicObject> bills) {
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    public static List<DriverValue> getDriverValues(long orgId, long costAccountId, long periodId, String appnum, Set<Long> costDriverIds) {
        List<DriverValue> values = new ArrayList<>();
        if (costDriverIds.isEmpty()) {
            return values;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        QFilter filter = MfgfeeAllocHelper.driverBillFilter(orgId, costAccountId, period, appnum, costDriverIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_diycostdriver",
                "costdriver,costcenter,entryentity.benefcostcenter benefcostcenter,entryentity.costcenter entrycostcenter," +
                        "entryentity.costobject costobject,entryentity.qty qty", filter.toArray());
        for (DynamicObject row : rows) {
            BigDecimal qty = row.getBigDecimal("qty");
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

    /** Driver values of the drivers the bills name, per org@costaccount@period of the bills. */
    public static Map<String, List<DriverValue>> getDriverValues(DynamicObject[] bills, String appnum, String driverField) {
        Map<String, Set<Long>> drivers = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            drivers.computeIfAbsent(scopeKey(bill), k -> new HashSet<>()).add(bill.getLong(driverField + "_id"));
        }
        Map<String, List<DriverValue>> values = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Long>> entry : drivers.entrySet()) {
            String[] scope = entry.getKey().split("@");
            values.put(entry.getKey(), getDriverValues(Long.parseLong(scope[0]), Long.parseLong(scope[1]), Long.parseLong(scope[2]),
                    appnum, entry.getValue()));
        }
        return values;
    }

    public static String scopeKey(DynamicObject bill) {
        return bill.getLong("org_id") + "@" + bill.getLong("costaccount_id") + "@" + bill.getLong("period_id");
    }

    /**
     * Quantities of the driver per receiving cost center for one sender, the sender itself left out
     * unless keepSelf. Values given for this sender win over values given for any sender.
     */
    public static Map<Long, BigDecimal> getCenterQty(List<DriverValue> values, long costDriverId, long sender, boolean keepSelf) {
        Map<Long, BigDecimal> own = new LinkedHashMap<>();
        Map<Long, BigDecimal> common = new LinkedHashMap<>();
        for (DriverValue v : values) {
            if (v.costdriver != costDriverId || v.benefcostcenter == 0L || (!keepSelf && v.benefcostcenter == sender)) {
                continue;
            }
            if (v.sender == sender) {
                own.merge(v.benefcostcenter, v.qty, BigDecimal::add);
            } else if (v.sender == 0L) {
                common.merge(v.benefcostcenter, v.qty, BigDecimal::add);
            }
        }
        return own.isEmpty() ? common : own;
    }

    /** Quantities of the driver per cost object of the given cost center. */
    public static Map<Long, BigDecimal> getCostObjectQty(List<DriverValue> values, long costDriverId, long costCenterId) {
        Map<Long, BigDecimal> qty = new LinkedHashMap<>();
        for (DriverValue v : values) {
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
        BigDecimal total = weights.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal rest = amount == null ? BigDecimal.ZERO : amount.setScale(precision, RoundingMode.HALF_UP);
        BigDecimal all = rest;
        for (int i = 0; i < weights.size(); i++) {
            BigDecimal part;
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

    public static int getPrecision(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("currency");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    public static Set<Long> getIds(DynamicObject[] bills, String field) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong(field));
        }
        return ids;
    }

    /** Sets the bill allocated (or back to unallocated when it could not be allocated). */
    public static void setAllocStatus(DynamicObject bill, boolean allocated) {
        bill.set("allocstatus", allocated ? ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue() : ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("modifytime", new Date());
    }

    public static String getResult(int allocated, int failed) {
        if (failed == 0) {
            return AllocResultEnum.Success.getResult();
        }
        return allocated == 0 ? AllocResultEnum.Failure.getResult() : AllocResultEnum.PartSuccess.getResult();
    }
}
