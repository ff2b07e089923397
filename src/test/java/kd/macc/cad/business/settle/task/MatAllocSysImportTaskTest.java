/*
 * Runs MatAllocSysImportTask in two ways: through TaskPluginExecutor with settle item 301, and
 * directly through run(), which gives the task a context and calls doExecute. The context is org
 * 100, book 21, period 11, currency 51 and the app passed in. The app code also picks the bill
 * entity, app + "_matalloc", which billNos reads back as billno/allocstatus pairs. Tests change
 * seed rows (bill statuses, permissions, group settings) to steer the outcome.
 */
package kd.macc.cad.business.settle.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.macc.cad.business.settle.executor.TaskPluginExecutor;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;

class MatAllocSysImportTaskTest {

    private static CalcSettleContext context(String app) {
        CalcSettleContext context = new CalcSettleContext();
        context.setOrgId(100L);
        context.setCostaccountId(21L);
        context.setPeriodId(11L);
        context.setAppnum(app);
        context.setCurrencyId(51L);
        return context;
    }

    private static CalcSettleResult run(String app) {
        MatAllocSysImportTask task = new MatAllocSysImportTask();
        task.setContext(context(app));
        // Bypasses TaskPluginExecutor, so the result comes straight from the task; the context is
        // set before doExecute is called.
        return task.doExecute();
    }

    private static String billNos(String entity) {
        return Store.rows(entity).stream().map(r -> r.get("billno") + "/" + r.get("allocstatus")).collect(Collectors.joining(","));
    }

    /** The settle step allocates the period's material use; unconfirmed bills leave it waiting for confirmation. */
    @ParameterizedTest
    @CsvSource({"sca, 'MU1-1/1,MU1-1/0'", "aca, 'MU2-1/1,CCA-1_1/0,CCA-1_2/0'"})
    void settleStepAllocates(String app, String bills) {
        Store.loadSeedFile("matalloc/settle.json");
        CalcSettleResult result = TaskPluginExecutor.execute(1L, BusinessDataServiceHelper.loadSingle(301L, "cad_settleitem"), context(app));
        assertEquals("70", result.getStatus());
        assertEquals("存在未确认的分配单。", result.getRemark());
        assertEquals(bills, billNos(app + "_matalloc"));
        // The first jump page is the allocation report and the second is the app's allocation bill
        // list.
        assertEquals("cad_allocreport", result.getJumpPages().get(0).getSourcepage());
        assertEquals(app + "_matalloc", result.getJumpPages().get(1).getSourcepage());
    }

    /** Nothing new to bring in while every bill of the period is confirmed counts as done. */
    @Test
    void confirmedAndNothingNewSucceeds() {
        Store.loadSeedFile("matalloc/settle.json");
        run("aca");
        // Marks every bill "2". The second run then finds nothing new and succeeds, leaving the
        // count at 3.
        Store.rows("aca_matalloc").forEach(r -> r.put("allocstatus", "2"));
        assertEquals("40", run("aca").getStatus());
        assertEquals(3, Store.rows("aca_matalloc").size());
    }

    /** Without the add permission on the allocation bill the step fails and allocates nothing. */
    @Test
    void withoutPermissionFails() {
        Store.loadSeedFile("matalloc/settle.json");
        // Clearing perm_userpermission removes the add right, so the step fails before creating
        // any bill.
        Store.rows("perm_userpermission").clear();
        CalcSettleResult result = run("sca");
        assertEquals("50", result.getStatus());
        assertTrue(result.getRemark().startsWith("无“材料耗用分配”的“新增”权限"), result.getRemark());
        assertTrue(Store.rows("sca_matalloc").isEmpty());
    }

    /** A group cost account that eliminates internal prices takes in its members' material use. */
    @Test
    void groupCostAccountTakesMembers() {
        Store.loadSeedFile("matalloc/settle.json");
        // Group setting 60 on book 21 uses mode "group" and scene "eliminPrice", with one member:
        // org 200, book 22. Map.of is wrapped in HashMap because later code may need to modify
        // these rows.
        Map<String, Object> member = new HashMap<>(Map.of("id", 61L, "org", 200L, "costaccount", 22L));
        Store.put("cad_grpcostsetting", new HashMap<>(Map.of("id", 60L, "costaccount", 21L, "grpcostmode", "group",
                "grpcostscen", "eliminPrice", "entryentity", List.of(member))));
        // Copies collect row 902 rather than editing it, then re-ids it 903 as MU3-1 under the
        // member's org and book.
        Map<String, Object> collect = new HashMap<>(Store.row("aca_matusecollect", 902L));
        collect.putAll(Map.of("id", 903L, "billno", "MU3-1", "org", 200L, "costaccount", 22L));
        Store.put("aca_matusecollect", collect);
        assertEquals("70", run("aca").getStatus());
        assertEquals("MU2-1/1,MU3-1/1,CCA-1_1/0,CCA-1_2/0", billNos("aca_matalloc"));
        // The second bill, for MU3-1, is owned by org 100, the group account's org, not by the
        // member's org 200.
        assertEquals(100L, Store.rows("aca_matalloc").get(1).get("org"));
    }
}
