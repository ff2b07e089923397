/*
 * Answers whether a close-account record marked closed exists for exactly this org, production
 * org, cost account and period.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Close-account state of a production org within a cost account and period (cad_closeaccount).
 */
public class CostCloseAccountHelper {

    public static Boolean checkIsCloseAccount(Long orgId, Long manuorgId, Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        // A null production org is matched as 0, so only records saved with production org 0 are
        // found in that case.
        filter.and("manuorg", "=", manuorgId == null ? 0L : manuorgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        filter.and("isclose", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_closeaccount", filter.toArray());
    }
}
