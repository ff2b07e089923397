/*
 * Declares the hook run after non-production allocation. Implementations receive the entity, the
 * ids of the allocated bills and the context map.
 */
package kd.sdk.macc.cad.extpoint;

import java.util.List;
import java.util.Map;

/**
 * Extension point "MACC_CAD_NONPRODALLOC": called after non-production bills were allocated.
 * params: orgId, costAccountId, periodId (Long) and appNum (String).
 */
public interface IMfgFeeNonProdAllocPlugin {
    void doAllocAfter(String entity, List<Long> allocBillIds, Map<String, Object> params);
}
