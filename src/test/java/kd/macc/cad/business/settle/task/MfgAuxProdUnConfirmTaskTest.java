/*
 * Runs settle item 91 through TaskPluginExecutor for org 100, book 10, period 202601 and app
 * "sca", then checks the remark and the rows in Store. On success, auxiliary bill 4101 goes back
 * to allocstatus "1", and bill 4102 and basic allocation 5101 are removed. A confirmed downstream
 * cost-center bill 6101 blocks the step and leaves 4101 at "2".
 */
package kd.macc.cad.business.settle.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Background;
import kd.bos.standin.Store;
import kd.macc.cad.business.settle.executor.TaskPluginExecutor;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;

class MfgAuxProdUnConfirmTaskTest {

    private static CalcSettleResult run() {
        CalcSettleContext context = new CalcSettleContext();
        context.setOrgId(100L);
        context.setCostaccountId(10L);
        context.setPeriodId(202601L);
        context.setAppnum("sca");
        CalcSettleResult result = TaskPluginExecutor.execute(91L, BusinessDataServiceHelper.loadSingle(91L, "cad_settleitem"), context);
        // Waits for background work, so rows it deletes are already gone before the assertions
        // run.
        Background.awaitAll();
        return result;
    }

    @Test
    void unconfirmsTheConfirmedAuxiliaryBillsAsASettleStep() {
        Store.loadSeedFile("feealloc/aux-unconfirm.json");
        CalcSettleResult result = run();
        assertEquals("反确认成功。", result.getRemark());
        assertEquals("1", Store.row("cad_auxprodalloc", 4101L).get("allocstatus"));
        assertNull(Store.row("cad_auxprodalloc", 4102L));
        assertNull(Store.row("cad_basicalloc", 5101L));
    }

    @Test
    void aConfirmedCostCenterBillBlocksTheStep() {
        Store.loadSeedFile("feealloc/aux-unconfirm.json");
        // Setting allocstatus "2" makes downstream cost-center bill 6101 confirmed, which is what
        // blocks the step.
        Store.row("cad_mfgfeeallocco", 6101L).put("allocstatus", "2");
        CalcSettleResult result = run();
        assertEquals("反确认失败：下游成本中心内分配单已经确认，不允许反确认。", result.getRemark());
        assertEquals("2", Store.row("cad_auxprodalloc", 4101L).get("allocstatus"));
    }
}
