/*
 * Passes a completed-output import to ImportServiceHelper.importBills with the fixed entity
 * cad_factnedoutputbill, passing the order entry ids through.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 完工产量归集引入服务
 */
public class FactnedOutPutServiceHelper {

    public static Map<String, String> importCompletion(List<Long> mftOrderEntryIds, Long org, Long costAccount, List<Long> costCenterIds,
            List<Long> manuOrgs, String appNum, String progressId) {
        return ImportServiceHelper.importBills("cad_factnedoutputbill", appNum, org, costAccount, null, costCenterIds, manuOrgs,
                mftOrderEntryIds, progressId);
    }
}
