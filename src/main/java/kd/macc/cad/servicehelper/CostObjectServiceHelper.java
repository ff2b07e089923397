/*
 * Passes a cost object import to ImportServiceHelper.importBills, choosing the target entity from
 * appNum.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 成本核算对象引入服务
 */
public class CostObjectServiceHelper {

    /** 按成本核算对象归集配置引入（cad_costobject，项目成本为 pct_costobject）；只取指定的生产订单分录时传 mftOrderEntryIds */
    public static Map<String, String> importCostObject(List<Long> mftOrderEntryIds, Long org, Long costAccount, List<Long> costCenterIds,
            List<Long> manuOrgs, String appNum, String progressId) {
        // Any appNum other than pct, null included, targets cad_costobject. Calling equals on the
        // literal keeps a null appNum from throwing.
        return ImportServiceHelper.importBills("pct".equals(appNum) ? "pct_costobject" : "cad_costobject", appNum, org, costAccount,
                null, costCenterIds, manuOrgs, mftOrderEntryIds, progressId);
    }
}
