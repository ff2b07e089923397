/*
 * Base for settle sub-task plugins: it keeps the context handed over before execution and gives
 * defaults, so a plugin only has to implement doExecute.
 */
package kd.macc.cad.business.settle;

import java.util.ArrayList;
import java.util.List;

import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**
 * 核算子任务插件基类：保存上下文，默认无进度、无跳转页面、执行后原样返回结果
 */
public abstract class AbstractSettleTask implements ICalcSettleTask {

    /**
     * Null until setContext has been called; subclasses read it in doExecute.
     */
    protected CalcSettleContext context;

    @Override
    public void setContext(CalcSettleContext context) {
        this.context = context;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // Returns a new empty list on each call, so a plugin with no jump pages needs no override.
        return new ArrayList<>(1);
    }

    @Override
    public boolean enableProgress() {
        return false;
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public CalcSettleResult doAfterExecute(CalcSettleResult result) {
        return result;
    }

    protected CalcSettleResult getCalcSettleResult(String status, String remark, String remarkTag) {
        // Builds the result through the shared helper, so plugins produce results in the same way
        // as the rest of settlement.
        return CalcSettleHelper.getCalcSettleResult(status, remark, remarkTag);
    }
}
