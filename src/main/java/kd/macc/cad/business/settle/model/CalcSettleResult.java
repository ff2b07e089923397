/*
 * Carries one subtask's outcome as a CalcSettleEnum status value, a confirm flag, remark text, a
 * remark tag and a list of pages the user can jump to.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 计算方案执行结果.包括执行状态、跳转页面、跳转页面参数
 *
 */
public class CalcSettleResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 状态 */
	private String status;

	/** 确认状态*/
	private boolean confirm;

	/** 备注*/
	private String remark;

	/**业务场景*/
	private String remarkTag;

	/** 跳转页面 */
	private List<SettleJumpPage> jumpPages;
	/**
	 * A new result starts as SETTLESUB_SUCC with confirm false and an empty list, so fastjson
	 * parsing keeps these defaults for any missing key.
	 */
	public CalcSettleResult() {
		super();
		this.status = CalcSettleEnum.SETTLESUB_SUCC.getValue();
		this.confirm = false;
		this.jumpPages = new ArrayList<SettleJumpPage>(5);
	}

	public String getStatus() {
		return status;
	}

	@SdkDeprecated
	public void setStatus(String status) {
		this.status = status;
	}

	public List<SettleJumpPage> getJumpPages() {
		return jumpPages;
	}

	/**
	 * Replaces the whole list rather than adding to it, and passing null makes getJumpPages return
	 * null.
	 */
	public void setJumpPages(List<SettleJumpPage> jumpPages) {
		this.jumpPages = jumpPages;
	}

	public boolean isConfirm() {
		return confirm;
	}

	@SdkDeprecated
	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public String getRemark() {
		return remark;
	}

	@SdkDeprecated
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemarkTag() {
		return remarkTag;
	}

	@SdkDeprecated
	public void setRemarkTag(String remarkTag) {
		this.remarkTag = remarkTag;
	}

}
