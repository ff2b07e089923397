// Stand-in for the actual-costing application's material use allocation (loaded by name by the settle task
// MatAllocSysImportTask): allocates the period's collected material use of each cost account onto cost objects and
// takes in the confirmed cost-center material allocation bills, saving aca_matalloc bills through the costing
// module's allocation routine.
package kd.macc.aca.algox.alloc;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.output.AllocResult;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;

public class AcaMatAllocHelper {

    /** Each map: org, costaccountId, currentperiodId, currencyId ...; the third argument (options) is not used. */
    public AllocResult toAlloc(List<Map<String, Object>> costAccounts, String progressId, Map<String, Object> options) {
        return ScaMatAllocHelper.alloc("aca", costAccounts, progressId);
    }
}
