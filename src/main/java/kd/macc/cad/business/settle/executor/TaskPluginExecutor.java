/*
 * Runs one settlement subtask: it loads the plugin class named in the task record's plugin field
 * and turns the outcome into a CalcSettleResult. Instances of ICalcSettleTask go to
 * maccTaskExecute, which calls the interface directly. Any other class goes to refTaskExecute,
 * which calls doExecute, getSourcePageParam and enableProgress by reflection and passes the
 * context as a JSON string. Both paths check mannulconfirm before running anything and, when
 * progress is enabled, start the shared progress thread and mark their TaskExecuteDto stopped in a
 * finally block.
 */
package kd.macc.cad.business.settle.executor;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.ICalcSettleTask;
import kd.macc.cad.business.settle.TaskProgressRunable;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.business.settle.model.TaskExecuteDto;

import org.apache.commons.lang3.StringUtils;

public class TaskPluginExecutor {

	private static final Log logger = LogFactory.getLog(TaskPluginExecutor.class);

	/**
	 * 执行子任务插件
	 * 
	 * @param taskId
	 * @param taskDyn
	 * @param context
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static CalcSettleResult execute(Long taskId, DynamicObject taskDyn, CalcSettleContext context) {

		// 获取子任务插件类
		String plugin = taskDyn.getString("plugin");
		// This stays null when the name cannot be resolved, and the check below then returns a
		// SETTLESUB_FAIL result instead of throwing.
		Class pluginclass = null;
		try {
			pluginclass = Class.forName(plugin);
		} catch (ClassNotFoundException e) {
			logger.error("任务发起执行-转换插件类失败：{},{}", plugin, e.getMessage());
		}
		// 获取子任务插件, 反射调用
		if (pluginclass == null) {
			return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("获取类的实例失败，请确认类配置是否正确。", "TaskPluginExecutor_0", "macc-cad-business", new Object[0]), null);
		}
		Object pluginIns = null;
		try {
			// Needs an accessible no-argument constructor; any Exception, including one thrown by
			// the constructor, is logged and leaves pluginIns null.
			pluginIns = pluginclass.newInstance();
		} catch (Exception e) {
			logger.error("任务发起执行-获取插件类实例失败：{},{}", pluginclass.toString(), e.getMessage());
		}
		if (pluginIns == null) {
			return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("插件类的实例化失败。", "TaskPluginExecutor_1", "macc-cad-business", new Object[0]), null);
		}
		// Exceptions from either path end here, including ones that escape refTaskExecute's own
		// handlers, and are returned as a SETTLESUB_FAIL result.
		try {
			// 如果是bos提供的接口
			if (pluginIns instanceof ICalcSettleTask) {
				return maccTaskExecute(pluginIns, context, taskDyn, taskId);
			}
			// 如果是普通接口，使用json传输数据 使用反射去执行
			return refTaskExecute(pluginclass, pluginIns, context, taskDyn, taskId);
		} catch (Exception e) {
			// A KDBizException, thrown directly or wrapped by reflection, shows its own message
			// with an empty detail string; any other exception shows its message plus the t2
			// detail from getExceptionErrorInfo.
			String kdBizMsg = getKDBizExeception(e);
			return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					String.format(ResManager.loadKDString("任务执行异常：%s", "TaskPluginExecutor_2", "macc-cad-business", new Object[0]),
							kdBizMsg != null ? kdBizMsg : e.getMessage()),
					kdBizMsg != null ? "" : CalcSettleHelper.getExceptionErrorInfo(e).t2);
		}
	}

	/**
	 * 获取KDBizException，用于在执行异常展示提醒信息
	 * 
	 * @param e
	 * @return
	 */
	private static String getKDBizExeception(Exception e) {
		// Unwraps one level only: a KDBizException thrown inside Method.invoke arrives as the
		// target of an InvocationTargetException.
		if (e instanceof KDBizException) {
			return e.getMessage();
		}
		if (e instanceof InvocationTargetException) {
			InvocationTargetException te = (InvocationTargetException) e;
			if (te.getTargetException() instanceof KDBizException) {
				return te.getTargetException().getMessage();
			}
		}
		// Null tells callers to use the generic message and attach exception details.
		return null;
	}

	/**
	 * bos提供接口：执行子任务插件
	 * 
	 * @param pluginIns
	 * @param context
	 * @param taskDyn
	 * @param taskId
	 * @return
	 */
	private static CalcSettleResult maccTaskExecute(Object pluginIns, CalcSettleContext context, DynamicObject taskDyn,
			Long taskId) {
		ICalcSettleTask taskPlugin = (ICalcSettleTask) pluginIns;

		// 传入context
		taskPlugin.setContext(context);

		// The context is set before this check, so getSourcePageParam has it; with manual
		// confirmation, doExecute is never called and the caller gets SETTLESUB_CONFIRM with
		// confirm false.
		boolean mannulconfirm = taskDyn.getBoolean("mannulconfirm");
		// 如果设置需要人工确认的需要返回需要人工确认，跳转到具体的单据
		if (mannulconfirm) {
			CalcSettleResult result = new CalcSettleResult();
			result.setConfirm(false);
			result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
			result.setJumpPages(taskPlugin.getSourcePageParam());
			return result;
		}

		// 获取子任务TaskProgress
		TaskExecuteDto taskExecuteDto = null;
		// 如果子任务插件的实现提供了过程进度条，那么启动进度条
		if (taskPlugin.enableProgress()) {
			// The dto is registered with the TaskProgressRunable singleton before the background
			// thread is started.
			taskExecuteDto = new TaskExecuteDto();
			taskExecuteDto.setTaskId(taskId);
			taskExecuteDto.setTaskPlugin(taskPlugin);
			// 将子任务、子任务执行插件、子任务预计执行时间，保存内存
			TaskProgressRunable.getInstance().addTaskDto(taskExecuteDto);
			// 添加解析进度后台线程
			startTaskExecute();
		}

		// 执行子任务插件
		try {
			// The value returned by doAfterExecute, not the raw result, is what the caller
			// receives.
			CalcSettleResult result = taskPlugin.doExecute();
			return taskPlugin.doAfterExecute(result);
		} catch (Exception e) {

			logger.error("插件执行报错", e);
			String errorMsg = ResManager.loadKDString("插件执行报错。", "TaskPluginExecutor_3", "macc-cad-business", new Object[0]);
			String kdBizMsg = getKDBizExeception(e);
			if (kdBizMsg != null) {
				errorMsg = kdBizMsg;
			}
			return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), errorMsg,
					kdBizMsg != null ? "" : CalcSettleHelper.getExceptionErrorInfo(e).t2);
		} finally {
			// Runs whether the plugin returns or throws, so a registered dto is always marked
			// stopped.
			if (taskExecuteDto != null) {
				taskExecuteDto.setStop(true);
			}
		}
	}

	/**
	 * 向解析获取进度条的线程池中加入本次计算的后台任务
	 */
	public static synchronized void startTaskExecute() {

		// The flag is checked and set inside this static synchronized method, so while the flag
		// stays true, concurrent callers submit the singleton runnable at most once.
		if (!TaskProgressRunable.getInstance().taskProgressThreadRun.get()) {
			TaskProgressRunable.getInstance().taskProgressThreadRun.set(true);
			MaccThreadHelper.execute(TaskProgressRunable.getInstance(), MaccTaskType.CAD_SETTLE_PROCESS);
		}
	}

	/**
	 * 普通接口：执行子任务插件，反射调用_支持bos随时变更
	 * 
	 * @param pluginclass
	 * @param pluginIns
	 * @param context
	 * @param taskDyn
	 * @param taskId
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	@SuppressWarnings("rawtypes")
	private static CalcSettleResult refTaskExecute(Class pluginclass, Object pluginIns, CalcSettleContext context,
			DynamicObject taskDyn, Long taskId)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		Method doExecuteMf = null;
		Method getSourcePageParamMf = null;
		Method enableProgressMf = null;

		try {
			// getMethod finds public methods only, with exactly these parameter types; if any of
			// the three is missing, the task fails before the manual-confirm check.
			doExecuteMf = pluginclass.getMethod("doExecute", String.class);
			getSourcePageParamMf = pluginclass.getMethod("getSourcePageParam", String.class);
			enableProgressMf = pluginclass.getMethod("enableProgress");
		} catch (Exception e) {
			logger.error("获取反射方法报错", e);
			return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					String.format(ResManager.loadKDString("反射获取方法报错：%s", "TaskPluginExecutor_4", "macc-cad-business", new Object[0]), e.getMessage()), null);
		}

		boolean mannulconfirm = taskDyn.getBoolean("mannulconfirm");
		// 如果设置需要人工确认的需要返回需要人工确认，跳转到具体的单据
		if (mannulconfirm) {
			CalcSettleResult result = new CalcSettleResult();
			result.setConfirm(false);
			result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
			// 返回源单页面时传入参数context
			String sourcePageParam = (String) getSourcePageParamMf.invoke(pluginIns, JSON.toJSONString(context));
			// A null or empty string keeps the default empty jump-page list; any other value must
			// be a JSON array of SettleJumpPage.
			if (StringUtils.isNotEmpty(sourcePageParam)) {
				result.setJumpPages(JSON.parseArray(sourcePageParam, SettleJumpPage.class));
			}
			return result;
		}

		// 获取子任务TaskProgress
		boolean enableProgress = (boolean) enableProgressMf.invoke(pluginIns);
		TaskExecuteDto taskExecuteDto = null;
		// 如果子任务插件的实现提供了过程进度条，那么启动进度条
		if (enableProgress) {
			// The dto holds the plain plugin object, because this path has no interface type to
			// cast to.
			taskExecuteDto = new TaskExecuteDto();
			taskExecuteDto.setTaskId(taskId);
			taskExecuteDto.setTaskPlugin(pluginIns);
			// 添加解析进度后台线程
			startTaskExecute();
		}

		// 执行子任务插件
		try {
			// The plugin must return JSON that maps onto CalcSettleResult; keys it leaves out keep
			// the constructor defaults, so "{}" parses as SETTLESUB_SUCC.
			String calcResultStr = (String) doExecuteMf.invoke(pluginIns, JSON.toJSONString(context));
			return JSON.parseObject(calcResultStr, CalcSettleResult.class);
		} catch (Exception e) {
			String kdBizMsg = getKDBizExeception(e);
			logger.error("反射执行插件失败", e);
			// The failure result is built first and the source pages are then fetched for it; if
			// that second reflective call throws, the exception leaves this method and execute
			// builds the result instead.
			CalcSettleResult result = CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					String.format(ResManager.loadKDString("插件执行报错：%s。", "TaskPluginExecutor_5", "macc-cad-business", new Object[0]),
							kdBizMsg != null ? kdBizMsg : e.getMessage()),
					kdBizMsg != null ? "" : CalcSettleHelper.getExceptionErrorInfo(e).t2);

			// 返回源单页面时传入参数context
			String sourcePageParam = (String) getSourcePageParamMf.invoke(pluginIns, JSON.toJSONString(context));
			if (StringUtils.isNotEmpty(sourcePageParam)) {
				result.setJumpPages(JSON.parseArray(sourcePageParam, SettleJumpPage.class));
			}

			return result;
		} finally {

			if (taskExecuteDto != null) {
				taskExecuteDto.setStop(true);
			}

		}
	}
}
