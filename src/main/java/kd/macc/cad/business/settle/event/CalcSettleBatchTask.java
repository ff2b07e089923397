/*
 * Job entry that reads the task item id from the params map and runs that settle task
 * synchronously on the calling thread.
 */
package kd.macc.cad.business.settle.event;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.SettleTaskRunable;

/**
 * 核算任务调度作业：CalcSettleEngine.sendTask 派发的作业，参数 paramId 为核算任务项id。
 */
public class CalcSettleBatchTask {

    private static final Log logger = LogFactory.getLog(CalcSettleBatchTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object paramId = params == null ? null : params.get("paramId");
        if (paramId == null) {
            logger.error("核算任务调度作业-缺少参数paramId：{}", params);
            return;
        }
        // Going through String.valueOf accepts a Long, an Integer or a numeric string; anything
        // else throws NumberFormatException.
        new SettleTaskRunable(Long.valueOf(String.valueOf(paramId))).run();
    }
}
