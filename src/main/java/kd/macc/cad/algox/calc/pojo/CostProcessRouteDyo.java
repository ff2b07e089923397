/*
 * Plain holder filled by BomRuleSettingStdCalcHelper.getCostProcessRouteByWork and read by
 * ProcessRouteCost.calcProcessRouteCost: one row per operation, each holding its activity rows.
 * Ids default to 0 rather than null. The row lists are created with the object and exposed only by
 * getter, so callers add to them in place. keycol is not set by the helper and stays null unless a
 * caller sets it; it is copied onto every cost row.
 */
package kd.macc.cad.algox.calc.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A route (pdm_route) or process plan reduced to what costing needs: the product, the operations
 * and, per operation, the activities with their resource and base quantity per product unit.
 */
public class CostProcessRouteDyo {
    /** Id written as router of the cost rows: the route id, or the process plan id. */
    private Long routerId = 0L;
    /** Route whose outsourced resource prices apply (the plan's route for a process plan). */
    private Long priceRouteId = 0L;
    /**
     * The org under which the pricing cost type is looked up when several factories are enabled.
     */
    private Long orgId = 0L;
    /**
     * Master id of the product material (its own id when masterid is 0), or 0 when none.
     */
    private Long material = 0L;
    private Long auxpty = 0L;
    private String keycol;
    /**
     * Operations in the entry order of the source route or plan.
     */
    private final List<processEntryRow> processEntryRows = new ArrayList<>();

    public Long getRouterId() { return routerId; }
    public void setRouterId(Long routerId) { this.routerId = routerId; }
    public Long getPriceRouteId() { return priceRouteId; }
    public void setPriceRouteId(Long priceRouteId) { this.priceRouteId = priceRouteId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getMaterial() { return material; }
    public void setMaterial(Long material) { this.material = material; }
    public Long getAuxpty() { return auxpty; }
    public void setAuxpty(Long auxpty) { this.auxpty = auxpty; }
    public String getKeycol() { return keycol; }
    public void setKeycol(String keycol) { this.keycol = keycol; }
    public List<processEntryRow> getProcessEntryRows() { return processEntryRows; }

    /** One operation. */
    public static class processEntryRow {
        /**
         * Entry id of the operation, saved on cost rows as processentryid.
         */
        private Long processEntryId = 0L;
        /**
         * Text of the operation's oprparent, saved as processseq.
         */
        private String processSeq;
        private String operationNo;
        /**
         * Outsourced operations are priced from the price route's outsourced resource prices
         * rather than from in-house rates.
         */
        private boolean outsource;
        private final List<ActEntryRow> actEntryRows = new ArrayList<>();

        public Long getProcessEntryId() { return processEntryId; }
        public void setProcessEntryId(Long processEntryId) { this.processEntryId = processEntryId; }
        public String getProcessSeq() { return processSeq; }
        public void setProcessSeq(String processSeq) { this.processSeq = processSeq; }
        public String getOperationNo() { return operationNo; }
        public void setOperationNo(String operationNo) { this.operationNo = operationNo; }
        public boolean isOutsource() { return outsource; }
        public void setOutsource(boolean outsource) { this.outsource = outsource; }
        public List<ActEntryRow> getActEntryRows() { return actEntryRows; }

        /** One activity: a resource used for the operation. */
        public static class ActEntryRow {
            private Long actResource = 0L;
            /**
             * Never null, because the setter turns null into zero, so pricing can multiply by it
             * without a null check.
             */
            private BigDecimal baseQty = BigDecimal.ZERO;
            /**
             * Unit id. ProcessRouteCost divides quantities in unit 8 by 60 and multiplies those in
             * unit 10 by 60.
             */
            private long activityUnit;
            /**
             * Copied unchanged onto each cost row as calcbasis.
             */
            private String calcBasis;

            public Long getActResource() { return actResource; }
            public void setActResource(Long actResource) { this.actResource = actResource; }
            public BigDecimal getBaseQty() { return baseQty; }
            public void setBaseQty(BigDecimal baseQty) { this.baseQty = baseQty == null ? BigDecimal.ZERO : baseQty; }
            public long getActivityUnit() { return activityUnit; }
            public void setActivityUnit(long activityUnit) { this.activityUnit = activityUnit; }
            public String getCalcBasis() { return calcBasis; }
            public void setCalcBasis(String calcBasis) { this.calcBasis = calcBasis; }
        }
    }
}
