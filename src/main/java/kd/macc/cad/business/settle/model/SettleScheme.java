/*
 * Describes one calculation scheme: its costing accounts, period, subtask list and execution-order
 * flag, held in a serializable bean with getters and setters only.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;
import java.util.List;

/**
 * 成本计算方案定义
 *
 */
public class SettleScheme implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 方案id（方案的设置记录id）,定时运行计算使用，默认0 */
	private Long schemeId = 0l;
	/** 核算账簿 */
	private List<Long> costaccountIds;
	/** 期间 */
	private Long periodId;
	/** 子任务列表 */
	private List<SettleTask> tasks;
	/** 是否顺序执行 */
	private boolean seqexec = false;

	/**
	 * Both lists stay null until they are set, because no initializer creates them; schemeId and
	 * seqexec instead start at 0 and false.
	 */
	public List<Long> getCostaccountIds() {
		return costaccountIds;
	}

	public void setCostaccountIds(List<Long> costaccountIds) {
		this.costaccountIds = costaccountIds;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public List<SettleTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<SettleTask> tasks) {
		this.tasks = tasks;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public boolean isSeqexec() {
		return seqexec;
	}

	public void setSeqexec(boolean seqexec) {
		this.seqexec = seqexec;
	}

}
