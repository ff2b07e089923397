/*
 * Passes a resource use import to ImportServiceHelper.importBills after choosing the target entity
 * from appNum.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 资源耗用量归集引入服务
 */
public class ResourceUseServiceHelper {

    /** 按归集配置引入资源耗用：pct 为 pct_resourceuse，eca 为工时费用 eca_workhoursfee，其余为 sca_resourceuse */
    public static Map<String, String> importResourceUse(List<Long> mftOrderEntryIds, Long org, Long costAccount, List<Long> costCenterIds,
            List<Long> manuOrgs, String appNum, String progressId) {
        // A null or any other appNum falls to sca_resourceuse; comparing on the literals keeps a
        // null appNum from throwing.
        String entity = "pct".equals(appNum) ? "pct_resourceuse" : "eca".equals(appNum) ? "eca_workhoursfee" : "sca_resourceuse";
        return ImportServiceHelper.importBills(entity, appNum, org, costAccount, null, costCenterIds, manuOrgs, mftOrderEntryIds, progressId);
    }
}
