/*
 * Declares the hook run after basic production allocation. Implementations receive the entity, the
 * ids of the allocated bills and the context map.
 */
package kd.sdk.macc.cad.extpoint;

import java.util.List;
import java.util.Map;

/**
 * Extension point "MACC_CAD_BASICPRODALLOC": called after basic production bills were allocated.
 * params: orgId, costAccountId, periodId (Long) and appNum (String).
 */
public interface IMfgFeeBasicProdAllocPlugin {
    void doAllocAfter(String entity, List<Long> allocBillIds, Map<String, Object> params);
}
