/*
 * Decides whether a cost account runs in multi-factory mode by reading its accounting org and
 * asking OrgHelper about that org.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost account (cal_bd_costaccount) lookups.
 */
public class CostAccountHelper {

    /**
     * A cost account works per factory when the accounting org it belongs to has multiple
     * factories enabled.
     */
    public static Boolean isEnableMulFactory(Long costAccountId) {
        // A null or zero id returns FALSE without any query.
        if (costAccountId == null || costAccountId == 0L) {
            return Boolean.FALSE;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing account or an account without an accounting org is also FALSE, so OrgHelper
        // only ever sees a real org id.
        if (costAccount == null || costAccount.getLong("calorg") == 0L) {
            return Boolean.FALSE;
        }
        return OrgHelper.isOrgEnableMultiFactory(costAccount.getLong("calorg"));
    }
}
