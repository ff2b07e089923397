/*
 * Holds the output of a collection run across several configs. The getters return the internal
 * maps, which callers fill in place.
 */
package kd.macc.cad.business.config.engine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收集引擎结果：配置 -> (源单行 -> 未保存的目标单)，以及各配置的字段映射与规则映射
 */
public class TransferResult {
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>(16);
    /**
     * Keyed by config id. The inner maps run target field -> source field, the same shape
     * CollConfigMappingService returns.
     */
    private final Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);
    /**
     * Same shape as the mapping map, for the rule mappings of each config.
     */
    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }
}
