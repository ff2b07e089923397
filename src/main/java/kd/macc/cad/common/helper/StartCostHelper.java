/*
 * Builds the filter for enabled cost accounts of the given accounting org, for callers to run
 * against cal_bd_costaccount.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 启用成本核算的成本账簿（cal_bd_costaccount）
 */
public class StartCostHelper {

    /** 核算组织已启用的成本账簿（可限定某一账簿） */
    public static QFilter getEnableQfilterByOrg(long orgId, Long costAccountId, String appnum) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        // A null account id leaves the filter on all enabled accounts of the org.
        if (costAccountId != null) {
            filter.and("id", "=", costAccountId);
        }
        return filter;
    }
}
