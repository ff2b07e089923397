/*
 * Parses the event body twice, once for the envelope and once for the embedded json string, then
 * runs the named task item synchronously on the calling thread. Events of any other type are
 * ignored without logging.
 */
package kd.macc.cad.business.settle.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.SettleTaskRunable;
import kd.macc.cad.common.enums.CadCommonEventEnum;

/**
 * 成本核算公共业务事件 cad.common.busevent 的订阅：事件内容 {"type":事件类型,"json":"{\"taskId\":id}"}，
 * 类型为 CALC_SETTLE_TASK_EXEC 时执行该核算任务项。
 */
public class CalcSettleTaskEventPlugin {

    private static final Log logger = LogFactory.getLog(CalcSettleTaskEventPlugin.class);

    public void handleEvent(String eventNumber, String json) {
        JSONObject event = JSON.parseObject(json);
        // A null parse result is ignored the same way as an event of another type.
        if (event == null || !CadCommonEventEnum.CALC_SETTLE_TASK_EXEC.getValue().equals(event.getString("type"))) {
            return;
        }
        JSONObject param = JSON.parseObject(event.getString("json"));
        // The id may be missing either because the inner string did not parse or because it has no
        // taskId; both cases are logged and skipped.
        Long taskId = param == null ? null : param.getLong("taskId");
        if (taskId == null) {
            logger.error("核算任务事件-缺少taskId：{}", json);
            return;
        }
        new SettleTaskRunable(taskId).run();
    }
}
