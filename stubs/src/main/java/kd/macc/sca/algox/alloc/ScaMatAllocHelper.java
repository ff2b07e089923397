// Stand-in for the standard-costing application's material use allocation (loaded by name by the settle task
// MatAllocSysImportTask): allocates the period's collected material use of each cost account onto cost objects,
// saving sca_matalloc bills through the costing module's allocation routine.
package kd.macc.sca.algox.alloc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.MatAllocHelper;
import kd.macc.cad.common.output.AllocResult;

public class ScaMatAllocHelper {

    /** Each map: org, costaccountId, currentperiodId, currencyId ...; the reasons and reports of all cost accounts. */
    public AllocResult toAlloc(List<Map<String, Object>> costAccounts, String progressId) {
        return alloc("sca", costAccounts, progressId);
    }

    /** Stand-in: the allocation of each cost account into appnum's bills (also serves the actual-costing stand-in). */
    public static AllocResult alloc(String appnum, List<Map<String, Object>> costAccounts, String progressId) {
        AllocResult result = new AllocResult();
        for (Map<String, Object> param : costAccounts) {
            AllocResult one = MatAllocHelper.allocMatUse(appnum, param, Collections.singletonList(Long.valueOf(param.get("org").toString())),
                    Collections.singletonList(Long.valueOf(param.get("costaccountId").toString())), progressId);
            if (!Boolean.TRUE.equals(one.isSuccess())) {
                result.setSuccess(false);
            }
            result.getReasonMap().putAll(one.getReasonMap());
            result.getReportIds().addAll(one.getReportIds());
        }
        return result;
    }
}
