/*
 * Holds the values that a subtask plugin reads while it runs, as plain fields with getters and
 * setters. TaskPluginExecutor gives the object to ICalcSettleTask plugins through setContext and
 * gives it to other plugins as a fastjson string built from these public getters, so every getter,
 * deprecated or not, shapes that JSON.
 */
package kd.macc.cad.business.settle.model;

import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 计算上下文。子任务插件执行时可以从其中读取
 *
 * <li>父任务方案上输入的共通参数
 * <li>当前子任务上输入的专属参数
 * <li>父任务方案上计算的共通参数
 * <li>从方案模板中读取的计算方案参数
 *
 */
public class CalcSettleContext {

	/**业务组织id*/
	private Long orgId;

	/**成本核算账簿id*/
	private Long costaccountId;

	/**成本核算类别*/
	private Long costtypeid;

	/**成本核算账簿编码*/
	private String costaccountNum;

	/**金额精度*/
	private Integer amtprecision;

	/**财务期间id*/
	private Long periodId;

	/**币别id*/
	private Long currencyId;

	/**开始日期*/
	private Date startDate;

	/**结束日期*/
	private Date endDate;

	/**计算方案id*/
	private Long schemeId;

	/**父任务计算方案上输入的共通参数*/
	private String calcparam;

	/**当前子任务上存储的专属参数，该字段仅在子任务执行方法中使用，在父任务方案上不使用*/
	private String appnum;

	/*任务方案id*/
	private Long taskId;

	/**任务执行时间*/
	private Date taskTime;

	/**
	 * 计算组织id给子任务使用不进行赋值，如需业务组织Id，从上下文获取业务组织id然后再校验，可能是非归集组织
	 */
	@SdkDeprecated
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@SdkDeprecated
	public Long getCostaccountId() {
		return costaccountId;
	}

	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}

	@SdkDeprecated
	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public String getCalcparam() {
		return calcparam;
	}

	public void setCalcparam(String calcparam) {
		this.calcparam = calcparam;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	/**
	 * startDate and endDate are independent fields; nothing here checks that the start comes
	 * before the end.
	 */
	@SdkDeprecated
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@SdkDeprecated
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@SdkDeprecated
	public Long getCosttypeid() {
		return costtypeid;
	}

	public void setCosttypeid(Long costtypeid) {
		this.costtypeid = costtypeid;
	}

	public String getCostaccountNum() {
		return costaccountNum;
	}

	public void setCostaccountNum(String costaccountNum) {
		this.costaccountNum = costaccountNum;
	}

	/**
	 * This is an Integer, so it is null when the context was built without a precision, and
	 * plugins that round with it must allow for that.
	 */
	public Integer getAmtprecision() {
		return amtprecision;
	}

	public void setAmtprecision(Integer amtprecision) {
		this.amtprecision = amtprecision;
	}

	/**
	 * This is separate from the taskId argument of TaskPluginExecutor, which goes into
	 * TaskExecuteDto and is never copied into this field.
	 */
	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Date getTaskTime() {
		return taskTime;
	}

	public void setTaskTime(Date taskTime) {
		this.taskTime = taskTime;
	}

}
