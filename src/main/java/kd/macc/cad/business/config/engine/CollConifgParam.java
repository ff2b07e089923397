/*
 * Plain holder of the parameters for one collection-engine run: organisation, accounting and
 * period ids, scheme id and number, id arrays, app number, target entity and the source audit-date
 * field. Every field except srcAuditDateField stays null until its setter runs. srcAuditDateField
 * is read from the background parameter srcAuditDateField when the object is constructed, and
 * falls back to "auditdate".
 */
package kd.macc.cad.business.config.engine;

import java.util.List;

import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * CollectEngineHelper.getSrcSelectFields reads getSrcAuditDateField to decide which source field
 * is selected under the alias auditdate.
 */
public class CollConifgParam {
    /**
     * 核算组织id
     */
    private Long calOrgId;
    /**
     * 会计核算体系id
     */
    private Long costAccountId;
    /**
     * 当前会计期间
     */
    private Long curPeriodId;
    /**
     * 成本核算方案id
     */
    private Long planSchemeId;
    /**
     * 方案号
     */
    private String planSchemeNumber;
    /**
     * 核算期间范围
     */
    private List<Long> periodIds;
    /**
     * 核算范围内制造主组织id
     */
    private Long[] manuOrgIds;
    /**
     * 核算范围内成本中心id（车间，制造中心）
     */
    private Long[] costCenterIds;
    /**
     * 来源数据appnum
     */
    private String appnum;
    /**
     * 引擎目标单实体标识
     */
    private String targetEntity;

    /**
     * 源单据审核日期字段
     */
    private String srcAuditDateField = CadBgParamUtils.getCadBgParamForString("srcAuditDateField", "auditdate");

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPlanSchemeId() {
        return planSchemeId;
    }

    public void setPlanSchemeId(Long planSchemeId) {
        this.planSchemeId = planSchemeId;
    }

    public String getPlanSchemeNumber() {
        return planSchemeNumber;
    }

    public void setPlanSchemeNumber(String planSchemeNumber) {
        this.planSchemeNumber = planSchemeNumber;
    }

    public void setCurPeriodId(Long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    /**
     * Returns the stored array itself, so changes made through the result change this object's
     * values; the same holds for getCostCenterIds and getPeriodIds.
     */
    public Long[] getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Long[] manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Long[] getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Long[] costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getSrcAuditDateField() {
        return srcAuditDateField;
    }

    /**
     * Overrides the value read at construction. If the source entity lacks the named field,
     * getSrcSelectFields falls back to the entity's own auditdate field when that exists.
     */
    public void setSrcAuditDateField(String srcAuditDateField) {
        this.srcAuditDateField = srcAuditDateField;
    }
}
