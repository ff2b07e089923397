/*
 * Reads the fieldmapentity rows of configs into per-config maps keyed by config id. Two maps split
 * the rows by how a value is taken: plain source-field mappings, and the other rows that still
 * name a source field. A third map gives the selectvalue of each target field. Every config gets
 * an inner map, even an empty one.
 */
package kd.macc.cad.business.config.engine.mapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集配置字段映射（分录 fieldmapentity：costfield 目标字段，sourcefield 源单字段，selectvalue 0 源单字段/1 公式/2 固定值）
 */
public class CollConfigMappingService {

    /** 配置id -> (目标字段 -> 源单字段)，仅取“源单字段”方式的映射 */
    public Map<Long, Map<String, String>> getCollConfigMappingMap(List<DynamicObject> configs) {
        return collect(configs, "0", true);
    }

    /** 配置id -> (目标字段 -> 取值方式) */
    public Map<Long, Map<String, String>> getCollSelectValueMappingMap(List<DynamicObject> configs) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject config : configs) {
            // computeIfAbsent merges two configs with the same id into one map, and a later row
            // for the same costfield replaces the earlier one.
            Map<String, String> map = result.computeIfAbsent(config.getLong("id"), k -> new HashMap<>(16));
            for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
                if (!CadEmptyUtils.isEmpty(row.getString("costfield"))) {
                    map.put(row.getString("costfield"), row.getString("selectvalue"));
                }
            }
        }
        return result;
    }

    /** 配置id -> (目标字段 -> 源单字段)：公式、固定值方式下仍指定了源单字段的规则字段，取数时一并查询 */
    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap(List<DynamicObject> configs) {
        return collect(configs, "0", false);
    }

    /**
     * With same true, only rows whose selectvalue equals the argument are kept; with same false,
     * every other row is kept, including one whose selectvalue is null. For example, qty from
     * entryentity.qty with selectvalue 0 goes to the first map, and a formula row with sourcefield
     * x goes to the second. Rows lacking either field are skipped.
     */
    private static Map<Long, Map<String, String>> collect(List<DynamicObject> configs, String selectValue, boolean same) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject config : configs) {
            Map<String, String> map = result.computeIfAbsent(config.getLong("id"), k -> new HashMap<>(16));
            for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
                String costField = row.getString("costfield");
                String sourceField = row.getString("sourcefield");
                if (CadEmptyUtils.isEmpty(costField) || CadEmptyUtils.isEmpty(sourceField)) {
                    continue;
                }
                if (selectValue.equals(row.getString("selectvalue")) == same) {
                    map.put(costField, sourceField);
                }
            }
        }
        return result;
    }
}
