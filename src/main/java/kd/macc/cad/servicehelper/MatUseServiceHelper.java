/*
 * Passes a material use import to ImportServiceHelper.importBills. Unlike its siblings, it lets
 * the caller name the target entity.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 材料耗用归集引入服务
 */
public class MatUseServiceHelper {

    /** 按归集配置引入材料耗用到 entity（sca_/aca_matusecollect、aca_matalloc、pct_matalloc） */
    public static Map<String, String> importMatUse(List<Long> mftOrderEntryIds, Long org, Long costAccount, List<Long> costCenterIds,
            List<Long> manuOrgs, String appNum, String entity, String progressId) {
        // The arguments follow importBills' own order, with the order entry ids after the
        // manufacturing orgs.
        return ImportServiceHelper.importBills(entity, appNum, org, costAccount, null, costCenterIds, manuOrgs, mftOrderEntryIds, progressId);
    }
}
