/*
 * A plugin implements this contract to price materials. Callers pass ids as primitives and any
 * further inputs in the map.
 */
package kd.macc.cad.common.price;

import java.util.List;
import java.util.Map;

/**
 * A purchase-price plugin: prices the materials of a cost type for an org by a price rule
 * (cad_calcrule) and returns one result per material.
 */
public interface PurEventPlugin {

    List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId, String appNum,
            Map<String, Object> map);
}
