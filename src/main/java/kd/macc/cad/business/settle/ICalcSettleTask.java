package kd.macc.cad.business.settle;

import java.util.List;

import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**
 * 核算子任务插件：由 TaskPluginExecutor 按执行项上配置的类名实例化并执行
 */
public interface ICalcSettleTask {

    /** 传入计算上下文，执行前调用 */
    void setContext(CalcSettleContext context);

    /** 源单跳转页面（人工确认或执行结果的链接） */
    List<SettleJumpPage> getSourcePageParam();

    /** 是否提供执行进度 */
    boolean enableProgress();

    /** 当前进度 0-100，enableProgress 为 true 时由进度线程读取 */
    int getProgress();

    /** 执行子任务 */
    CalcSettleResult doExecute();

    /** 执行后处理 */
    CalcSettleResult doAfterExecute(CalcSettleResult result);
}
