/*
 * Reports whether a cost account keeps its books by profit center, from one query on
 * cal_bd_costaccount.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Profit center accounting settings.
 */
public class ProfitCenterHelper {

    /**
     * True when the cost account is kept by profit center (cal_bd_costaccount.isprofitcenter).
     */
    public static boolean isProfitCenterCostAccount(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,isprofitcenter",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing account reads as false, the same as an account with the flag off.
        return costAccount != null && costAccount.getBoolean("isprofitcenter");
    }
}
