/*
 * Collects the scope and options of a manufacturing fee allocation import through plain setters.
 * Every collection starts empty and each dimension text starts as "", so only org, cost account,
 * period, app, entity type and manuorg can be null on a fresh instance. The one derived value is
 * isActMfg, which falls back to the entity type when no flag has been set. Setters store the given
 * collection or text as is, so passing null replaces the empty default with null.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scope of a manufacturing fee allocation import: org, cost account, period, app and plan scheme
 * (0 for actual fees), the target bill entity, the production orgs and cost centers, and the
 * allocation and import dimensions. Plan runs carry the periods to run (calcPeriodMap).
 */
public class MfgFeeAllocImportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long org;
    private Long costaccount;
    private Long period;
    private String appnum;
    /**
     * Starts at 0, the actual-fee value, so a run that never calls setPlanscheme is treated as
     * actual.
     */
    private Long planscheme = 0L;
    private String entityType;
    /**
     * A Boolean so that "not set" (null) can be told apart from an explicit false; setActMfg takes
     * a primitive, so once it is called the value can no longer fall back to the entity type.
     */
    private Boolean actMfg;
    private boolean enableFactory;
    private Set<Long> costCenterIds = new HashSet<>();
    private Set<Long> importCostCenterIds = new HashSet<>();
    private Set<Long> benefCostCenterIds = new HashSet<>();
    private List<Long> manuorg;
    /**
     * A LinkedHashMap, so the periods iterate in the order they were added; its values are
     * untyped.
     */
    private Map<Long, Object> calcPeriodMap = new LinkedHashMap<>();
    private Set<String> allocDimSet = new HashSet<>();
    private Set<String> importDimSet = new HashSet<>();
    /**
     * The text forms start as "" rather than null, so they can be joined into a select list
     * without checks; this class does not keep them in step with the matching sets.
     */
    private String allocDim = "";
    private String importDim = "";
    private boolean mergeBill;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getPlanscheme() {
        return planscheme;
    }

    public void setPlanscheme(Long planscheme) {
        this.planscheme = planscheme;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /** Actual (not plan) fees: as set, else whether the target entity is not a plan entity. */
    public boolean isActMfg() {
        // With setActMfg(false) the answer is false whatever the entity; with no flag, an entity
        // starting with "cad_plan" gives false, while any other entity, or a null one, gives true.
        if (actMfg != null) {
            return actMfg;
        }
        return entityType == null || !entityType.startsWith("cad_plan");
    }

    public void setActMfg(boolean actMfg) {
        this.actMfg = actMfg;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /** Cost centers picked by the user; empty means all. */
    public Set<Long> getImportCostCenterIds() {
        return importCostCenterIds;
    }

    public void setImportCostCenterIds(Set<Long> importCostCenterIds) {
        this.importCostCenterIds = importCostCenterIds;
    }

    public Set<Long> getBenefCostCenterIds() {
        return benefCostCenterIds;
    }

    public void setBenefCostCenterIds(Set<Long> benefCostCenterIds) {
        this.benefCostCenterIds = benefCostCenterIds;
    }

    public List<Long> getManuorg() {
        return manuorg;
    }

    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    public Map<Long, Object> getCalcPeriodMap() {
        return calcPeriodMap;
    }

    public void setCalcPeriodMap(Map<Long, Object> calcPeriodMap) {
        this.calcPeriodMap = calcPeriodMap;
    }

    public Set<String> getAllocDimSet() {
        return allocDimSet;
    }

    public void setAllocDimSet(Set<String> allocDimSet) {
        this.allocDimSet = allocDimSet;
    }

    public Set<String> getImportDimSet() {
        return importDimSet;
    }

    public void setImportDimSet(Set<String> importDimSet) {
        this.importDimSet = importDimSet;
    }

    public String getAllocDim() {
        return allocDim;
    }

    public void setAllocDim(String allocDim) {
        this.allocDim = allocDim;
    }

    /** Import dimension fields as a select-list prefix ("a,b," or ""). */
    public String getImportDim() {
        return importDim;
    }

    public void setImportDim(String importDim) {
        this.importDim = importDim;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public void setMergeBill(boolean mergeBill) {
        this.mergeBill = mergeBill;
    }

    @Override
    public String toString() {
        // Leaves out the cost center sets, dimensions and periods, so a logged instance shows only
        // the header scope.
        return "MfgFeeAllocImportParam{org=" + org + ", costaccount=" + costaccount + ", period=" + period + ", appnum=" + appnum
                + ", planscheme=" + planscheme + ", entityType=" + entityType + ", manuorg=" + manuorg + "}";
    }
}
