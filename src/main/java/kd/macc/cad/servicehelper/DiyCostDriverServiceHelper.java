/*
 * Passes a custom driver import for the caller's entity to ImportServiceHelper.importBills.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 自定义成本动因数值引入服务
 */
public class DiyCostDriverServiceHelper {

    public static Map<String, String> importDiyCostDriver(Long org, Long costAccount, List<Long> costCenterIds, List<Long> manuOrgs,
            String appNum, String progressId, String entity) {
        // Unlike the order-based helpers, this one passes null for the order entry ids.
        return ImportServiceHelper.importBills(entity, appNum, org, costAccount, null, costCenterIds, manuOrgs, null, progressId);
    }
}
