/*
 * Carries the text values of one task operation; every field is a String with a plain getter and
 * setter, so codes such as oper and datafilter are stored and compared as text.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;

/**
 * 任务操作实体
 *
 */
public class TaskOperDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**核算账簿*/
	private String costaccount;

	/**计算期间*/
	private String period;

	/**入账日期*/
	private String bookdate;

	/**计算组织*/
	private String org;

	/**
	 * 1:子任务上的数据校验和二次自动添加组织过滤条件
	 */
	private String datafilter;

	/**
	 * 1:开始,2:开始计算
	 */
	private String oper;

	/**操作的备注*/
	private String remark;

	/**业务场景*/
	private String bussiness;

	public String getCostaccount() {
		return costaccount;
	}

	public void setCostaccount(String costaccount) {
		this.costaccount = costaccount;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	/**
	 * This is plain text, so its date format is whatever the caller writes, and nothing here
	 * parses it.
	 */
	public String getBookdate() {
		return bookdate;
	}

	public void setBookdate(String bookdate) {
		this.bookdate = bookdate;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getDatafilter() {
		return datafilter;
	}

	public void setDatafilter(String datafilter) {
		this.datafilter = datafilter;
	}

	/**
	 * Code 1 from the field comment arrives as the string "1", so it has to be compared as text,
	 * and nothing here rejects other values.
	 */
	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getBussiness() {
		return bussiness;
	}

	public void setBussiness(String bussiness) {
		this.bussiness = bussiness;
	}
}
