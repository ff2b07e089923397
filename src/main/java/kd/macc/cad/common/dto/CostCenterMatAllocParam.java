/*
 * Carries the scope and settings of one import of cost-center material allocation bills. Org, cost
 * account, cost center ids, app, period and progress id are fixed at construction. The cost
 * account number, cost type, currency, amount precision and merge flag are set afterwards through
 * setters. The cost center list is kept as it was passed in.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Scope and settings of one import of cost-center material allocation bills from material use.
 */
public class CostCenterMatAllocParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long orgId;
    private final Long costAccountId;
    /**
     * Typed as List<Object>, so the ids are not forced to be Long.
     */
    private final List<Object> costCenterIds;
    private final String app;
    private final Long periodId;
    private final String progressId;
    private AllocReport report;
    /**
     * A Boolean that stays null until setMerge is called; the setter takes a primitive, so once
     * set the flag can change but cannot return to null.
     */
    private Boolean merge;
    private String costAccountNumber;
    private Long costTypeId;
    private Long currencyId;
    /**
     * Null until set; there is no default precision.
     */
    private Integer amtPrecision;

    public CostCenterMatAllocParam(Long orgId, Long costAccountId, List<Object> costCenterIds, String app, Long periodId, String progressId) {
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.costCenterIds = costCenterIds;
        this.app = app;
        this.periodId = periodId;
        this.progressId = progressId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public List<Object> getCostCenterIds() {
        return costCenterIds;
    }

    public String getApp() {
        return app;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getProgressId() {
        return progressId;
    }

    public AllocReport getReport() {
        return report;
    }

    public Boolean getMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public String getCostAccountNumber() {
        return costAccountNumber;
    }

    public void setCostAccountNumber(String costAccountNumber) {
        this.costAccountNumber = costAccountNumber;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
    }
}
