/*
 * Plain data holder with no behaviour: every field is a boxed Long that stays null until it is
 * set, and each getter returns exactly what was set. Callers that unbox a result into a long must
 * check for null first, or a NullPointerException follows.
 */
package kd.macc.cad.business.update;

/**
 * One batch-modified standard cost row (cad_batmodifyprice) on its way into an update bill: its
 * id, the source and target cost types and the material's dimensions (ids may be null).
 */
public class BatModifyCostInfo {

    private Long id;
    private Long storageOrgId;
    private Long srcCostTypeId;
    private Long tarCostTypeId;
    private Long materialId;
    private Long configuredCodeId;
    private Long trackNumberId;
    private Long projectId;
    private Long wbsId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStorageOrgId(Long storageOrgId) {
        this.storageOrgId = storageOrgId;
    }

    /**
     * Nothing here checks that the source and target cost types are set or that they differ.
     */
    public Long getSrcCostTypeId() {
        return srcCostTypeId;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public Long getTarCostTypeId() {
        return tarCostTypeId;
    }

    public void setTarCostTypeId(Long tarCostTypeId) {
        this.tarCostTypeId = tarCostTypeId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getConfiguredCodeId() {
        return configuredCodeId;
    }

    public void setConfiguredCodeId(Long configuredCodeId) {
        this.configuredCodeId = configuredCodeId;
    }

    public Long getTrackNumberId() {
        return trackNumberId;
    }

    public void setTrackNumberId(Long trackNumberId) {
        this.trackNumberId = trackNumberId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getWbsId() {
        return wbsId;
    }

    public void setWbsId(Long wbsId) {
        this.wbsId = wbsId;
    }
}
