/*
 * Mutable holder of the scope that the runner sets and every check item then reads. The base
 * action also completes its period dates and check parameters in place, so one instance is state
 * shared across all items of a run.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * The scope of a run of pre-calculation checks, shared by every check item: accounting org, cost
 * account, period (id and dates), app, the manufacturing orgs and cost centers in scope, and the
 * check parameters (checkParamJs: org, costaccount, period, manuOrgIds, costcenters, costobjects).
 */
public class CalcCheckContext {

    /**
     * The ids are boxed, so null means not set. The filter helpers put them into conditions as
     * they are, while `fillContext` skips null ones when copying into the parameters.
     */
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;
    private boolean extMarkup;
    private String groupAccountType;
    /**
     * When set, this single org takes precedence over `manuOrgIds` in `getCommonFilter`;
     * `getUnConfirmAllocBills` reads only the list.
     */
    private Long manuOrgId;
    /**
     * Starting as empty lists, with the setters turning null into a new empty list, keeps these
     * getters from ever returning null. Callers can therefore test emptiness without a null check.
     */
    private List<Long> manuOrgIds = new ArrayList<>();
    private List<Long> costCenterIds = new ArrayList<>();
    private String appNum;
    /**
     * Likewise never null, and returned as the live object, so keys put by `fillContext` or by one
     * check item are visible to every later item.
     */
    private JSONObject checkParamJs = new JSONObject();
    private boolean enableProfitCenterCostAccount;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public boolean isExtMarkup() {
        return extMarkup;
    }

    public void setExtMarkup(boolean extMarkup) {
        this.extMarkup = extMarkup;
    }

    public String getGroupAccountType() {
        return groupAccountType;
    }

    public void setGroupAccountType(String groupAccountType) {
        this.groupAccountType = groupAccountType;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        // The list passed in is kept itself, not copied, so later changes by the caller show
        // through here; the cost-center setter behaves the same.
        this.manuOrgIds = manuOrgIds == null ? new ArrayList<>() : manuOrgIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds == null ? new ArrayList<>() : costCenterIds;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public JSONObject getCheckParamJs() {
        return checkParamJs;
    }

    public void setCheckParamJs(JSONObject checkParamJs) {
        this.checkParamJs = checkParamJs == null ? new JSONObject() : checkParamJs;
    }

    public boolean isEnableProfitCenterCostAccount() {
        return enableProfitCenterCostAccount;
    }

    public void setEnableProfitCenterCostAccount(boolean enableProfitCenterCostAccount) {
        this.enableProfitCenterCostAccount = enableProfitCenterCostAccount;
    }
}
