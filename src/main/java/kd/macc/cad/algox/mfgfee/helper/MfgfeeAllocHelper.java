/*
 * Reads summed allocation standard values of custom cost drivers for one org, cost account and
 * period as a DataSet, with the period's date range bounding which driver bills count.
 */
package kd.macc.cad.algox.mfgfee.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostDriverValueHelper;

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
        // The period's begin and end dates bound the bills' book date. A missing period or date is
        // therefore rejected with IllegalArgumentException rather than querying without a range.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            throw new IllegalArgumentException("period " + periodId + " has no begin or end date");
        }
        // The filter is built by CostDriverValueHelper from the period row loaded above together
        // with org, cost account, app and driver ids.
        QFilter filter = CostDriverValueHelper.driverBillFilter(orgId, costAccountId, period, appnum, costDriverIds);
        // Entry rows are grouped by cost center, driver and cost object, and their quantities are
        // summed, so several bills for the same triple give one row.
        return QueryServiceHelper.queryDataSet("MfgfeeAllocHelper.getCostdriverStdVal", "sca_diycostdriver",
            "entryentity.costcenter as costcenter,costdriver,entryentity.costobject as costobject,entryentity.qty as value",
            filter.toArray(), null).groupBy(new String[] {"costcenter", "costdriver", "costobject"}).sum("value").finish();
    }
}
