/*
 * Serializable bean for one scheme item, with no validation of the flags and codes it carries. The
 * booleans default to false, and settleitem is a boxed Long that stays null until it is set.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;

/**
 * 核算方案中的一个执行项
 */
public class SettleTask implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 是否执行 */
	private boolean execute;

	/** 功能分类 CalcSettleEnum.FUNCTYPE_* */
	private String functype;

	/** 核算执行项（cad_settleitem）id */
	private Long settleitem;

	/** 是否人工确认 */
	private boolean mannulconfirm;

	/** 是否与上一项并行执行 */
	private boolean parallel;

	/** 执行方式 CalcSettleEnum.EXECUTE_* */
	private String exemethod;

	/** 执行项默认参数 */
	private String defaultparam;

	public boolean isExecute() {
		return execute;
	}

	public void setExecute(boolean execute) {
		this.execute = execute;
	}

	public String getFunctype() {
		return functype;
	}

	public void setFunctype(String functype) {
		this.functype = functype;
	}

	/**
	 * Returns null when no item was set, so callers that unbox it must check first.
	 */
	public Long getSettleitem() {
		return settleitem;
	}

	public void setSettleitem(Long settleitem) {
		this.settleitem = settleitem;
	}

	public boolean isMannulconfirm() {
		return mannulconfirm;
	}

	public void setMannulconfirm(boolean mannulconfirm) {
		this.mannulconfirm = mannulconfirm;
	}

	public boolean isParallel() {
		return parallel;
	}

	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}

	public String getExemethod() {
		return exemethod;
	}

	public void setExemethod(String exemethod) {
		this.exemethod = exemethod;
	}

	public String getDefaultparam() {
		return defaultparam;
	}

	public void setDefaultparam(String defaultparam) {
		this.defaultparam = defaultparam;
	}
}
