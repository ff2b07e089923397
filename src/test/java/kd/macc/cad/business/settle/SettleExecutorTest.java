/*
 * Calls the two task executors directly, each with a one-field task row and a fixed context: org
 * 100, book 21, period 11, app "aca". TaskOperExecutor reads a JSON calcparam that names an entity
 * operation. TaskPluginExecutor creates the class named in the plugin field. Each result is
 * checked for status "50" on failure or "40" on success, along with its remark. The bill rows in
 * Store show whether the operation actually ran.
 */
package kd.macc.cad.business.settle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;
import kd.macc.cad.business.settle.executor.TaskOperExecutor;
import kd.macc.cad.business.settle.executor.TaskPluginExecutor;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;

class SettleExecutorTest {

    /** A plugin whose step raises a business exception. */
    public static class FailingTask extends AbstractSettleTask {
        @Override
        public CalcSettleResult doExecute() {
            throw new KDBizException("no adjustment bill type");
        }
    }

    private static DynamicObject taskDyn(String field, String value) {
        // Only one field is set; these executor calls get nothing else from the task row.
        DynamicObject dyn = new DynamicObject(null);
        dyn.set(field, value);
        return dyn;
    }

    private static CalcSettleContext context() {
        CalcSettleContext context = new CalcSettleContext();
        context.setOrgId(100L);
        context.setCostaccountId(21L);
        context.setPeriodId(11L);
        context.setAppnum("aca");
        return context;
    }

    /** An operation step whose configuration is missing or wrong fails without running anything. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"''|获取操作参数失败", "not json|获取操作参数失败", "{\"oper\":\"audit\"}|操作校验失败",
            "{\"bussiness\":\"cad_nosuchbill\",\"oper\":\"audit\"}|实体不存在"})
    void operStepRejectsBadConfig(String calcparam, String msg) {
        Store.loadSeedFile("settle/start.json");
        CalcSettleResult result = TaskOperExecutor.execute(1L, taskDyn("calcparam", calcparam), context());
        assertEquals("50", result.getStatus());
        assertTrue(result.getRemark().contains(msg), result.getRemark());
        // Bill 901 is still "B", which shows a rejected configuration ran nothing.
        assertEquals("B", Store.row("cad_mfgfeebill", 901L).get("billstatus"));
    }

    /** The saved data filter narrows the bills the operation runs on. */
    @Test
    void operStepAppliesDataFilter() {
        Store.loadSeedFile("settle/start.json");
        String param = "{\"bussiness\":\"cad_mfgfeebill\",\"oper\":\"audit\",\"org\":\"org\",\"costaccount\":\"costaccount\","
                + "\"datafilter\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\",\\\"compareType\\\":\\\"!=\\\",\\\"value\\\":\\\"F2\\\"}]}\"}";
        CalcSettleResult result = TaskOperExecutor.execute(1L, taskDyn("calcparam", param), context());
        // On failure, the remark tag is shown as the assertion message.
        assertEquals("40", result.getStatus(), result.getRemarkTag());
        assertEquals("C", Store.row("cad_mfgfeebill", 901L).get("billstatus"));
        assertEquals("B", Store.row("cad_mfgfeebill", 902L).get("billstatus"));
        assertEquals("C", Store.row("cad_mfgfeebill", 903L).get("billstatus"));
    }

    /** A plugin that cannot be loaded, lacks the reflective methods, or throws gives a failed step. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"kd.macc.cad.NoSuchTask|获取类的实例失败", "java.lang.Object|反射获取方法报错",
            "kd.macc.cad.business.settle.SettleExecutorTest$FailingTask|no adjustment bill type"})
    void pluginStepFailures(String plugin, String msg) {
        Store.loadSeedFile("settle/start.json");
        CalcSettleResult result = TaskPluginExecutor.execute(1L, taskDyn("plugin", plugin), context());
        assertEquals("50", result.getStatus());
        assertTrue(result.getRemark().contains(msg), result.getRemark());
    }
}
