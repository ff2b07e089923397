/*
 * Mutable holder shared between the thread running a sub-task and the progress thread; taskPlugin
 * is typed Object and is cast by its readers to the interface they need.
 */
package kd.macc.cad.business.settle.model;

/**
 * 执行中的子任务：任务项id、执行插件（读取进度）和结束标志
 */
public class TaskExecuteDto {

	private Long taskId;

	private Object taskPlugin;

	/** set by the executing thread, read by the progress thread */
	private volatile boolean stop;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Object getTaskPlugin() {
		return taskPlugin;
	}

	public void setTaskPlugin(Object taskPlugin) {
		this.taskPlugin = taskPlugin;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}
}
