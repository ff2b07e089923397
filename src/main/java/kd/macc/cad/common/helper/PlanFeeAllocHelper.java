/*
 * Guards plan fee allocation by checking whether a period is closed in a plan scheme, returning a
 * localized message for callers to show when it is and an empty string otherwise.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Plan fee allocation rules.
 */
public class PlanFeeAllocHelper {

    /**
     * Returns a message when the period is closed in the plan scheme (cad_planscheme, entry
     * periodentry{period, isclose}), else "".
     */
    public static String checkPeriodClosed(Long planSchemeId, Long periodId) {
        QFilter filter = new QFilter("id", "=", planSchemeId);
        // All three conditions must hold for the scheme to match, so a period with no entry in the
        // scheme counts as open.
        filter.and("periodentry.period", "=", periodId);
        filter.and("periodentry.isclose", "=", Boolean.TRUE);
        if (QueryServiceHelper.exists("cad_planscheme", filter.toArray())) {
            return ResManager.loadKDString("计划方案的当前期间已关账，不允许进行操作。", "PlanFeeAllocHelper_0", "macc-cad-common");
        }
        // An empty string means open, so callers test for emptiness, not null.
        return "";
    }
}
