/*
 * Plain holder of the filters and display options for a source-versus-target quantity comparison.
 * It only stores values, with no defaults or checks. Every reference field stays null until set,
 * and both display flags start false.
 */
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 源单与目标单数量核对（对数）参数。集合为空表示不按该条件过滤。
 */
public class LogarithmParam {
    /** 核算组织 */
    private Long orgId;
    /** 成本账簿 */
    private Long costaccountId;
    private String appnum;
    /** 期间范围：开始日期含，结束日期不含 */
    private Date startDate;
    /**
     * Because the end is exclusive, a range covering a whole month ends at the first day of the
     * following month, not at the month's last day.
     */
    private Date endDate;
    /** 生产组织 */
    private List<Long> bizorgIds;
    /** 源单类型 */
    private Set<String> billTypes;
    /** 指定分录（生产工单分录） */
    private List<Long> entryIds;
    /** 指定分录查询方式："0" 按生产工单分录 */
    private String entryIdSearchType;
    private Long projectId;
    /** 按生产组织分组显示 */
    private boolean showBizOrg;
    /** 只显示有差异的行 */
    private boolean showdiffonly;
    /** 归集配置方案 */
    private Long planSchemeId;
    /** 成本中心范围 */
    private List<Long> costCenterIds;
    /** 材料按仓库点归集 */
    private Boolean isWareHousePoint;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getBizorgIds() {
        return bizorgIds;
    }

    public void setBizorgIds(List<Long> bizorgIds) {
        // The list is stored as given, not copied, so later changes by the caller show through;
        // the other collection setters behave the same.
        this.bizorgIds = bizorgIds;
    }

    public Set<String> getBillTypes() {
        return billTypes;
    }

    public void setBillTypes(Set<String> billTypes) {
        this.billTypes = billTypes;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public String getEntryIdSearchType() {
        return entryIdSearchType;
    }

    public void setEntryIdSearchType(String entryIdSearchType) {
        this.entryIdSearchType = entryIdSearchType;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public boolean isShowBizOrg() {
        return showBizOrg;
    }

    public void setShowBizOrg(boolean showBizOrg) {
        this.showBizOrg = showBizOrg;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public Long getPlanSchemeId() {
        return planSchemeId;
    }

    public void setPlanSchemeId(Long planSchemeId) {
        this.planSchemeId = planSchemeId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * Boxed, so besides true and false the value is null when never set.
     */
    public void setIsWareHousePoint(Boolean isWareHousePoint) {
        this.isWareHousePoint = isWareHousePoint;
    }
}
