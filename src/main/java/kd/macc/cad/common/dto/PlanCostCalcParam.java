/*
 * Holds the shared working state of one plan cost calculation run: id sets, lookup maps keyed by
 * entry, order, material or cost type, and a free-form params map. Most collections are final and
 * created empty, so callers fill them in place through the getters and cannot swap them, while a
 * few maps have setters and can be replaced whole. entityNum is the single switch: set it before
 * calling isOmOrder, getGxEntity or getSubStockNum, because all three derive their answers from
 * it. The class performs no calculation itself; it carries data between the steps that fill and
 * read it.
 */
package kd.macc.cad.common.dto;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * State of one plan cost calculation run (one accounting org). The order entity decides the
 * outsourcing flag, the process plan entity and the component (stock) entity.
 */
public class PlanCostCalcParam {
    /**
     * Compared with entityNum by isOmOrder; every other order entity, a null one included, takes
     * the non-outsourcing branch.
     */
    public static final String OM_ORDER = "om_mftorder";

    /**
     * The sets drop duplicate ids, while logIds is an ArrayList that keeps insertion order and
     * duplicates.
     */
    private final Set<Long> entryIds = new HashSet<>();
    private final Set<Long> costTypes = new HashSet<>();
    private final Collection<Long> logIds = new ArrayList<>();
    private final Set<Long> orgIds = new HashSet<>();
    private final Map<Long, JSONObject> manuEntryIdJsonObjectMap = new HashMap<>();
    /**
     * Starts as FALSE and setAuto turns null into FALSE, so unboxing it never meets null.
     */
    private Boolean auto = Boolean.FALSE;
    private final Map<Long, String> entryLogMap = new HashMap<>();
    private final Map<Long, Long> orderGxIdMap = new HashMap<>();
    private Map<Long, Map<String, Boolean>> stdCalcParamMap = new HashMap<>();
    private final Map<Long, List<DynamicObject>> orderSumMater = new HashMap<>();
    private final Map<String, Long> subMatElementMap = new HashMap<>();
    /**
     * Starts at 0 rather than null, so reading it before setSubElement gives 0.
     */
    private Long subElement = 0L;
    private final Map<String, List<DynamicObject>> standPriceMap = new HashMap<>();
    private Map<Long, String> subMaterNameMap = new HashMap<>();
    private final Map<String, DynamicObject> omPriceMap = new HashMap<>();
    private Map<String, List<ProcessCalcDto>> processMap = new HashMap<>();
    private final Map<Long, Map<Long, BigDecimal>> routerResMap = new HashMap<>();
    private Map<String, Map<String, BigDecimal>> mainAndByProductRateMap = new HashMap<>();
    private Map<String, Map<String, BigDecimal>> mainAndCoProductRateMap = new HashMap<>();
    private Map<String, BigDecimal> mainProductMap = new HashMap<>();
    private final Map<String, Set<String>> materialProcessInfoMap = new HashMap<>();
    private final Map<Long, Map<Long, DynamicObject>> costDimensionMap = new HashMap<>();
    private String entityNum;
    private final Set<Long> proceDureEntryIds = new HashSet<>();
    private final Set<Long> material = new HashSet<>();
    private final Set<Long> subMaterial = new HashSet<>();
    private Map<Long, Long> entryMap = new HashMap<>();
    private final Set<Long> processIds = new HashSet<>();
    private final Map<Long, Set<String>> matGroupCommonRouteMatInfoMap = new HashMap<>();
    private Map<Long, Long> costTypePriceSchemeMap = new HashMap<>();
    /**
     * Untyped name-value pairs; because the map is final, it lasts for the whole run and can only
     * be filled or cleared.
     */
    private final Map<String, Object> params = new HashMap<>();

    /** Outsourcing orders take the outsourcing fee and have no process entry on their components. */
    public boolean isOmOrder() {
        // Written as constant.equals(entityNum), so a null entity gives false instead of throwing.
        return OM_ORDER.equals(entityNum);
    }

    /** Process plan entity of the order entity. */
    public String getGxEntity() {
        // "om_mftorder" gives "om_mfttechnics"; any other value, or null, gives "sfc_manftech".
        // getSubStockNum below follows the same split.
        return isOmOrder() ? "om_mfttechnics" : "sfc_manftech";
    }

    /** Component (stock) list entity of the order entity. */
    public String getSubStockNum() {
        return isOmOrder() ? "om_mftstock" : "pom_mftstock";
    }

    public Set<Long> getEntryIds() { return entryIds; }
    public Set<Long> getCostTypes() { return costTypes; }
    public Collection<Long> getLogIds() { return logIds; }
    public Set<Long> getOrgIds() { return orgIds; }
    public Map<Long, JSONObject> getManuEntryIdJsonObjectMap() { return manuEntryIdJsonObjectMap; }
    public Boolean getAuto() { return auto; }
    public void setAuto(Boolean auto) { this.auto = auto == null ? Boolean.FALSE : auto; }
    public Map<Long, String> getEntryLogMap() { return entryLogMap; }
    public Map<Long, Long> getOrderGxIdMap() { return orderGxIdMap; }
    public Map<Long, Map<String, Boolean>> getStdCalcParamMap() { return stdCalcParamMap; }
    /**
     * Unlike the other map setters, this one turns null into a new empty map, so
     * getStdCalcParamMap never returns null.
     */
    public void setStdCalcParamMap(Map<Long, Map<String, Boolean>> map) { this.stdCalcParamMap = map == null ? new HashMap<>() : map; }
    public Map<Long, List<DynamicObject>> getOrderSumMater() { return orderSumMater; }
    public Map<String, Long> getSubMatElementMap() { return subMatElementMap; }
    public Long getSubElement() { return subElement; }
    public void setSubElement(Long subElement) { this.subElement = subElement; }
    public Map<String, List<DynamicObject>> getStandPriceMap() { return standPriceMap; }
    public Map<Long, String> getSubMaterNameMap() { return subMaterNameMap; }
    /**
     * Stores the map as given, with no copy and no null check, so passing null makes the getter
     * return null; the setters for the process, rate, main product, entry and price scheme maps
     * behave the same way.
     */
    public void setSubMaterNameMap(Map<Long, String> map) { this.subMaterNameMap = map; }
    public Map<String, DynamicObject> getOmPriceMap() { return omPriceMap; }
    public Map<String, List<ProcessCalcDto>> getProcessMap() { return processMap; }
    public void setProcessMap(Map<String, List<ProcessCalcDto>> processMap) { this.processMap = processMap; }
    public Map<Long, Map<Long, BigDecimal>> getRouterResMap() { return routerResMap; }
    public Map<String, Map<String, BigDecimal>> getMainAndByProductRateMap() { return mainAndByProductRateMap; }
    public void setMainAndByProductRateMap(Map<String, Map<String, BigDecimal>> map) { this.mainAndByProductRateMap = map; }
    public Map<String, Map<String, BigDecimal>> getMainAndCoProductRateMap() { return mainAndCoProductRateMap; }
    public void setMainAndCoProductRateMap(Map<String, Map<String, BigDecimal>> map) { this.mainAndCoProductRateMap = map; }
    public Map<String, BigDecimal> getMainProductMap() { return mainProductMap; }
    public void setMainProductMap(Map<String, BigDecimal> mainProductMap) { this.mainProductMap = mainProductMap; }
    public Map<String, Set<String>> getMaterialProcessInfoMap() { return materialProcessInfoMap; }
    public Map<Long, Map<Long, DynamicObject>> getCostDimensionMap() { return costDimensionMap; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public Set<Long> getProceDureEntryIds() { return proceDureEntryIds; }
    public Set<Long> getMaterial() { return material; }
    public Set<Long> getSubMaterial() { return subMaterial; }
    public Map<Long, Long> getEntryMap() { return entryMap; }
    public void setEntryMap(Map<Long, Long> entryMap) { this.entryMap = entryMap; }
    public Set<Long> getProcessIds() { return processIds; }
    public Map<Long, Set<String>> getMatGroupCommonRouteMatInfoMap() { return matGroupCommonRouteMatInfoMap; }
    public Map<Long, Long> getCostTypePriceSchemeMap() { return costTypePriceSchemeMap; }
    public void setCostTypePriceSchemeMap(Map<Long, Long> map) { this.costTypePriceSchemeMap = map; }
    public Map<String, Object> getParams() { return params; }

    @Override
    public String toString() {
        // Prints only the entity and the id sets and leaves the maps out.
        return "PlanCostCalcParam{entityNum=" + entityNum + ", entryIds=" + entryIds + ", costTypes=" + costTypes
            + ", orgIds=" + orgIds + ", processIds=" + processIds + "}";
    }
}
