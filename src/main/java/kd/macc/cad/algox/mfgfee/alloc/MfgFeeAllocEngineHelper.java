/*
 * Shared steps of the allocation engines. Bills are loaded by id, and their cost-driver values are
 * fetched once per org, cost account and period scope. Each bill's status is then set, and the
 * changed bills are saved in one batch before a result code sums up the run. getDriverValues and
 * scopeKey must agree on the key format, because engines look up the fetched values with scopeKey
 * of each bill.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostDriverValueHelper;
import kd.macc.cad.common.helper.CostDriverValueHelper.DriverValue;

/**
 * What the allocation engines share: loading and saving the bills, the cost-driver values of the
 * bills' periods (CostDriverValueHelper) and the result code.
 */
public class MfgFeeAllocEngineHelper {

    public static DynamicObject[] loadBills(String entity, List<Long> ids) {
        // Null or empty ids give an empty array, so callers can loop and save without a load call.
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static void save(List<DynamicObject> bills) {
        // Skips the save call when nothing changed; the list itself must not be null.
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    /** Driver values of the cost drivers the bills name, per org@costaccount@period of the bills. */
    public static Map<String, List<DriverValue>> getDriverValues(DynamicObject[] bills, String appnum) {
        // Collects the distinct driver ids per scope key. The linked map keeps first-seen scope
        // order, and the set drops repeated drivers, so each scope costs one driver-value query.
        Map<String, Set<Long>> drivers = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            drivers.computeIfAbsent(scopeKey(bill), k -> new HashSet<>()).add(bill.getLong("costdriver_id"));
        }
        Map<String, List<DriverValue>> values = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Long>> entry : drivers.entrySet()) {
            // Splits the key back into org, cost account and period ids, e.g. "100@200@300" gives
            // 100, 200 and 300. This relies on scopeKey writing three longs, which never contain
            // '@'.
            String[] scope = entry.getKey().split("@");
            values.put(entry.getKey(), CostDriverValueHelper.getDriverValues(Long.parseLong(scope[0]), Long.parseLong(scope[1]), Long.parseLong(scope[2]),
                    appnum, entry.getValue()));
        }
        return values;
    }

    public static String scopeKey(DynamicObject bill) {
        return bill.getLong("org_id") + "@" + bill.getLong("costaccount_id") + "@" + bill.getLong("period_id");
    }

    public static int getPrecision(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("currency");
        // A bill without a currency falls back to 2 decimals.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /** Sets the bill allocated (or back to unallocated when it could not be allocated). */
    public static void setAllocStatus(DynamicObject bill, boolean allocated) {
        bill.set("allocstatus", allocated ? ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue() : ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("modifytime", new Date());
    }

    public static String getResult(int allocated, int failed) {
        // No failures counts as Success even when nothing was allocated either. For example, 3
        // allocated and 1 failed gives PartSuccess, while 0 allocated and 2 failed gives Failure.
        if (failed == 0) {
            return AllocResultEnum.Success.getResult();
        }
        return allocated == 0 ? AllocResultEnum.Failure.getResult() : AllocResultEnum.PartSuccess.getResult();
    }
}
