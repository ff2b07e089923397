/*
 * Carries the settings of one cost-update run as plain fields. The flags start as Boolean.FALSE,
 * and the context, page id, source cost type and bill ids start as null. Setters store values as
 * given, null included, and the bill id list is kept without copying.
 */
package kd.macc.cad.common.dto;

import java.util.List;

import kd.bos.context.RequestContext;

/**
 * Parameters of one cost-update run (CostUpdateTask): the update bills (cad_costupdatenew) to apply
 * and the caller's context and flags.
 */
public class UpdateParam {

    private RequestContext rc;
    private String pageId;
    /**
     * Boolean objects rather than primitives, so a setter given null leaves the flag null instead
     * of FALSE.
     */
    private Boolean quickUpdateFlag = Boolean.FALSE;
    private Boolean isPurMat = Boolean.FALSE;
    private Long srcCostTypeId;
    private List<Long> updatBillIds;
    private Boolean isTrackUpdate = Boolean.FALSE;
    private Boolean isConfigUpdate = Boolean.FALSE;

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setQuickUpdateFlag(Boolean quickUpdateFlag) {
        this.quickUpdateFlag = quickUpdateFlag;
    }

    /** True: the new costs are purchase prices (batch-modified costs or purchase standard prices). */
    public Boolean getIsPurMat() {
        return isPurMat;
    }

    public void setIsPurMat(Boolean isPurMat) {
        this.isPurMat = isPurMat;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public List<Long> getUpdatBillIds() {
        return updatBillIds;
    }

    public void setUpdatBillIds(List<Long> updatBillIds) {
        this.updatBillIds = updatBillIds;
    }

    public void setIsTrackUpdate(Boolean isTrackUpdate) {
        this.isTrackUpdate = isTrackUpdate;
    }

    public void setIsConfigUpdate(Boolean isConfigUpdate) {
        this.isConfigUpdate = isConfigUpdate;
    }
}
