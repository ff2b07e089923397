/*
 * Passes a planned output import to ImportServiceHelper.importBills with the fixed entity
 * cad_plannedoutputbill.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 计划产量归集引入服务
 */
public class PlannedOutputServiceHelper {

    /**
     * Here the order entry ids come after manuOrgs, not first as in the sibling helpers, so
     * callers must pass them in this place.
     */
    public static Map<String, String> importPlannedOut(Long org, Long costAccount, List<Long> costCenterIds, List<Long> manuOrgs,
            List<Long> mftOrderEntryIds, String appNum, String progressId) {
        return ImportServiceHelper.importBills("cad_plannedoutputbill", appNum, org, costAccount, null, costCenterIds, manuOrgs,
                mftOrderEntryIds, progressId);
    }
}
