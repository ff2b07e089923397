/*
 * Reads period ids from cost accounts and dates from periods. Every account lookup goes through
 * getAccountPeriods, which runs one query on cal_bd_costaccount for the named period field and
 * skips accounts whose field is empty. The single-id methods wrap the id in a set and then decide
 * how absence is reported: null for getCurrentPeriod, 0 for the project variants. Period dates are
 * plain queries on bd_period.
 */
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting periods (bd_period: begindate, enddate) and the periods of cost accounts: a cost
 * account (cal_bd_costaccount) holds its current period (currentperiod) and the period it started
 * in (startperiod). Project cost accounts are cost accounts too.
 */
public class PeriodHelper {

    private static final String COST_ACCOUNT = "cal_bd_costaccount";

    /** The current period of the cost account, loaded; null when it has none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        // A null id becomes an empty set, so no query runs and the lookup gives null.
        Long periodId = getAccountCurrentPeriod(singleton(costAccountId)).get(costAccountId);
        // The full period record is loaded only when an id was found.
        return periodId == null ? null : BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
    }

    /** cost account -> current period id, for the accounts that have one. */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
        return getAccountPeriods(costAccountIds, "currentperiod");
    }

    /** Current period id of a project cost account, 0 when it has none. */
    public static Long getProjectCostAccountCurrentPeriod(Long costAccountId) {
        // Same query as the general current-period lookup; absence becomes 0 instead of null, so
        // callers compare with 0.
        Long periodId = getAccountPeriods(singleton(costAccountId), "currentperiod").get(costAccountId);
        return periodId == null ? 0L : periodId;
    }

    /** project cost account -> current period id, for the accounts that have one. */
    public static Map<Long, Long> getProjectCostAccountCurrentPeriod(List<Long> costAccountIds) {
        return getAccountPeriods(costAccountIds, "currentperiod");
    }

    /** Start period id of a project cost account, 0 when it has none. */
    public static Long getProjectCostAccountStartPeriod(Long costAccountId) {
        // Reads startperiod instead of currentperiod; an account with no start period or no record
        // yields 0.
        Long periodId = getAccountPeriods(singleton(costAccountId), "startperiod").get(costAccountId);
        return periodId == null ? 0L : periodId;
    }

    /** period id -> end date. */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        Map<Long, Date> result = new HashMap<>(8);
        // Null or empty input returns an empty map without a query.
        if (periodIds == null || periodIds.isEmpty()) {
            return result;
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,enddate", new QFilter("id", "in", periodIds).toArray())) {
            // Ids with no period record are absent from the map.
            result.put(period.getLong("id"), period.getDate("enddate"));
        }
        return result;
    }

    /** {begin date, end date} of the period; null when the period does not exist. */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        // Null or 0 stands for no period and returns null, the same as a missing record.
        if (periodId == null || periodId == 0L) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        // Index 0 is the begin date, index 1 the end date.
        return period == null ? null : new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    private static Map<Long, Long> getAccountPeriods(Collection<Long> costAccountIds, String periodField) {
        Map<Long, Long> result = new HashMap<>(8);
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        // One IN query for all ids; the field name comes from the caller, so it must be a column
        // of the cost account.
        for (DynamicObject account : QueryServiceHelper.query(COST_ACCOUNT, "id," + periodField, new QFilter("id", "in", costAccountIds).toArray())) {
            // A 0 period means not set, and such accounts are left out instead of mapped to 0;
            // e.g. accounts 1 and 2 with currentperiod 5 and 0 give {1=5}.
            if (account.getLong(periodField) != 0L) {
                result.put(account.getLong("id"), account.getLong(periodField));
            }
        }
        return result;
    }

    private static Set<Long> singleton(Long id) {
        // Immutable set; null gives an empty set so getAccountPeriods returns early.
        return id == null ? java.util.Collections.emptySet() : java.util.Collections.singleton(id);
    }
}
