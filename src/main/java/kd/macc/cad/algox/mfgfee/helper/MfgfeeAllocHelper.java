package kd.macc.cad.algox.mfgfee.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Allocation standard values of cost drivers.
 */
public class MfgfeeAllocHelper {

    /**
     * Standard values of the given (custom) cost drivers in the period: the audited custom
     * cost-driver bills (sca_diycostdriver) of the org, the cost account (or none) and the app with
     * their book date in the period, summed per cost center, cost driver and cost object. Columns
     * costcenter, costdriver, costobject, value.
     */
    public DataSet getCostdriverStdVal(Long orgId, Long costAccountId, Long periodId, String appnum, List<Long> costDriverIds,
        boolean planData) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            throw new IllegalArgumentException("period " + periodId + " has no begin or end date");
        }
        QFilter filter = driverBillFilter(orgId, costAccountId, period, appnum, costDriverIds);
        return QueryServiceHelper.queryDataSet("MfgfeeAllocHelper.getCostdriverStdVal", "sca_diycostdriver",
            "entryentity.costcenter as costcenter,costdriver,entryentity.costobject as costobject,entryentity.qty as value",
            filter.toArray(), null).groupBy(new String[] {"costcenter", "costdriver", "costobject"}).sum("value").finish();
    }

    /**
     * The audited custom cost-driver bills of the org, the cost account (or none) and the app for these drivers, with
     * their book date in the period when it is given.
     */
    public static QFilter driverBillFilter(Long orgId, Long costAccountId, DynamicObject period, String appnum,
        java.util.Collection<Long> costDriverIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        QFilter costAccountFilter = new QFilter("costaccount", "in", Arrays.asList(0L, costAccountId));
        costAccountFilter.or(new QFilter("costaccount", "is null", null));
        filter.and(costAccountFilter);
        filter.and("appnum", "=", appnum);
        filter.and("billstatus", "=", "C");
        filter.and("costdriver", "in", costDriverIds);
        if (period != null && period.getDate("begindate") != null && period.getDate("enddate") != null) {
            filter.and("bookdate", ">=", period.getDate("begindate"));
            filter.and("bookdate", "<=", period.getDate("enddate"));
        }
        return filter;
    }
}
