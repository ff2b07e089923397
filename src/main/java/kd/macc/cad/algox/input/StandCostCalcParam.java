/*
 * Holds the input and the working state that a standard or plan cost calculation carries between
 * its steps. Scalar settings are read and written through plain accessors. The collection fields
 * are created once and never replaced, so callers fill them through the getters and every step
 * shares the same instances. The one exception is the BOM id set, which a setter can swap, though
 * never for null. The string cost type id can also be read as a Long, with 0 meaning unset.
 */
package kd.macc.cad.algox.input;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Input and working state of a standard (or plan) cost calculation for one cost type: price
 * record ids chosen for the run, the production-org to cost-type map, and the co/by-product
 * structures of the orders' BOMs.
 */
public class StandCostCalcParam {
    /**
     * Defaults to 10 until a caller sets it.
     */
    private int priceprecision = 10;
    private String costTypeId;
    private boolean planCost;
    /**
     * Defaults to the moment the object was built, not to the start of any later calculation.
     */
    private Date calcDate = new Date();
    private long taskId;
    private boolean enableMulFactory;
    /**
     * Final and filled in place through the getter, so duplicate ids collapse in the set.
     */
    private final Collection<Long> inSourceObjIds = new HashSet<>();
    private final Collection<Long> outSourceObjIds = new HashSet<>();
    private final Map<Long, Long> proOrgCostTypeMap = new HashMap<>();
    /**
     * Not final, unlike the maps beside it, because setBomIdSet may replace it.
     */
    private Set<Long> bomIdSet = new HashSet<>();
    private final Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = new HashMap<>();
    private final Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = new HashMap<>();
    private final Map<String, BigDecimal> mainProductMap = new HashMap<>();
    private final Map<String, Set<String>> materialProcessInfoMap = new HashMap<>();
    /**
     * Open bag of extra values shared between steps. Keys and value types are fixed only by the
     * callers.
     */
    private final Map<String, Object> params = new HashMap<>();

    public int getPriceprecision() { return priceprecision; }
    public void setPriceprecision(int priceprecision) { this.priceprecision = priceprecision; }
    public String getCostTypeId() { return costTypeId; }
    public void setCostTypeId(String costTypeId) { this.costTypeId = costTypeId; }
    public void setPlanCost(boolean planCost) { this.planCost = planCost; }
    public Date getCalcDate() { return calcDate; }
    public void setCalcDate(Date calcDate) { this.calcDate = calcDate; }
    public long getTaskId() { return taskId; }
    public void setTaskId(long taskId) { this.taskId = taskId; }
    public boolean isEnableMulFactory() { return enableMulFactory; }
    public void setEnableMulFactory(boolean enableMulFactory) { this.enableMulFactory = enableMulFactory; }
    public Collection<Long> getInSourceObjIds() { return inSourceObjIds; }
    public Collection<Long> getOutSourceObjIds() { return outSourceObjIds; }
    /** Production org (0 when the cost type's org does not run several factories) to pricing cost type. */
    public Map<Long, Long> getProOrgCostTypeMap() { return proOrgCostTypeMap; }
    public Set<Long> getBomIdSet() { return bomIdSet; }
    /**
     * A null argument is turned into a new empty set, so getBomIdSet never returns null.
     */
    public void setBomIdSet(Set<Long> bomIdSet) { this.bomIdSet = bomIdSet == null ? new HashSet<>() : bomIdSet; }
    /** main order entry id -> {co/by-product keycol -> cost share}: products sharing the main product's cost. */
    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithOutBomMap() { return mainAndCoByProductWithOutBomMap; }
    /** main order entry id -> {co/by-product keycol -> rate}: products valued at their own standard cost. */
    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithPurPriceMap() { return mainAndCoByProductWithPurPriceMap; }
    /** main order entry id -> share of cost kept by the main product. */
    public Map<String, BigDecimal> getMainProductMap() { return mainProductMap; }
    /** "mainEntryId@keycol" -> {"processseq@oprno@coByEntryId@seq@planqty"}. */
    public Map<String, Set<String>> getMaterialProcessInfoMap() { return materialProcessInfoMap; }
    public Map<String, Object> getParams() { return params; }

    public Long getCostTypeIdLong() {
        // Both null and "" give 0L, so 0 means no cost type. "123" gives 123L, while a non-numeric
        // string makes Long.valueOf throw NumberFormatException.
        return costTypeId == null || costTypeId.isEmpty() ? 0L : Long.valueOf(costTypeId);
    }
}
