/*
 * Carries the shared state of one collection-engine run: a CollConifgParam with the run's
 * parameters, plus lookup maps that callers fill and then reuse as caches. The getters hand out
 * the live map objects, so anything one caller stores is seen by every other holder of the same
 * context. Most maps start as empty HashMaps. costCenterSourceDataMap, billRangeMap and
 * costCenterSourceDataType stay null until their setters run, so readers must allow for null.
 * CollectEngineHelper reads the audit-date field name through getParam().
 */
package kd.macc.cad.business.config.engine;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each new context builds a new CollConifgParam as a field initialiser, and that param reads the
 * audit-date background parameter once; setParam replaces the param together with that value.
 */
public class CollConifgContext {
    /**
     * 成品-车间/成本中心映射
     */
    private Map<Long, Long[]> costCenterDimensionMap = Maps.newHashMap();

    // 缓存辅助属性字段，与entity映射
    Map<String, List<String>> flexFieldMap = Maps.newHashMap();
    // 缓存辅助属性字段，与entity映射
    Map<String, String> fieldEntityMap = Maps.newHashMap();

    /**
     * 缓存成本中心的源单据{key:单据类型 ,value:单据信息}
     */
    private Map<String, List<DynamicObject>> costCenterSourceDataMap;
    /**
     * 工序和工作中心缓存
     */
    private Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap = Maps.newHashMap();

    /**
     * 物料属性缓存
     */
    private Map<Object, Map<String, Boolean>> matPropMap = new HashMap<>(128);

    /**
     * 制造主组织--BOM主组织 缓存
     */
    private Map<Long, Long> manuToMaterialMap = new HashMap<>(128);
    /**
     * 成本中心来源数据即成本中心的获取方式
     */
    private String costCenterSourceDataType;

    /**
     * 收集引擎生成目标单赋值私有参数（配置模式）
     */
    private CollConifgParam param = new CollConifgParam();

    /**
     * 根据规则ID获取截止日期范围
     */
    private Map<String, List<Long>> billRangeMap;

    /**
     * 是否老版本
     */
    private Boolean isOldUser = false;

    /**
     * 成本对象缓存
     */
    private Map<Long, Object[]> costObjectMap = new HashMap<>(128);

    public Map<Long, Long[]> getCostCenterDimensionMap() {
        return costCenterDimensionMap;
    }

    public void setCostCenterDimensionMap(Map<Long, Long[]> costCenterDimensionMap) {
        this.costCenterDimensionMap = costCenterDimensionMap;
    }

    public CollConifgParam getParam() {
        return param;
    }

    public void setParam(CollConifgParam param) {
        this.param = param;
    }

    public Map<String, List<DynamicObject>> getCostCenterSourceDataMap() {
        return costCenterSourceDataMap;
    }

    public void setCostCenterSourceDataMap(Map<String, List<DynamicObject>> costCenterSourceDataMap) {
        this.costCenterSourceDataMap = costCenterSourceDataMap;
    }

    public String getCostCenterSourceDataType() {
        return costCenterSourceDataType;
    }

    public void setCostCenterSourceDataType(String costCenterSourceDataType) {
        this.costCenterSourceDataType = costCenterSourceDataType;
    }

    /**
     * flexFieldMap and fieldEntityMap have no setters, so callers fill the returned maps in place.
     */
    public Map<String, List<String>> getFlexFieldMap() {
        return flexFieldMap;
    }

    public Map<String, String> getFieldEntityMap() {
        return fieldEntityMap;
    }

    public Map<DynamicObject, Map<Long, Long>> getConfigProEntryIdWorkCenterMap() {
        return configProEntryIdWorkCenterMap;
    }

    /**
     * Null until setBillRangeMap is called.
     */
    public Map<String, List<Long>> getBillRangeMap() {
        return billRangeMap;
    }

    public void setBillRangeMap(Map<String, List<Long>> billRangeMap) {
        this.billRangeMap = billRangeMap;
    }

    /**
     * Starts as false. If setOldUser is given null this returns null, and a caller that unboxes it
     * to boolean will throw NullPointerException.
     */
    public Boolean isOldUser() {
        return isOldUser;
    }

    public void setOldUser(Boolean oldUser) {
        isOldUser = oldUser;
    }

    public Map<Object, Map<String, Boolean>> getMatPropMap() {
        return matPropMap;
    }

    public Map<Long, Long> getManuToMaterialMap() {
        return manuToMaterialMap;
    }

    public Map<Long, Object[]> getCostObjectMap() {
        return costObjectMap;
    }

    /**
     * Replaces the 128-capacity map created with the context; entries already put into the old map
     * through getCostObjectMap are not carried over.
     */
    public void setCostObjectMap(Map<Long, Object[]> costObjectMap) {
        this.costObjectMap = costObjectMap;
    }
}
