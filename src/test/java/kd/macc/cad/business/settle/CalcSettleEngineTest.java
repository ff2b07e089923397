/*
 * Drives the settlement engine end to end on seeded Store data. startSettle turns a JSON
 * SettleScheme into one report per cost account, and dispatchTask changes a report or one of its
 * tasks by an operation code. getRunningSettleReport lists the books that have a running report
 * for a period. Because work may run in the background, tests call Background.awaitAll() before
 * reading reports back through report() and task(). Each report holds one entryentity row per
 * executed task, and the first subentryentity row of that entry carries the task's substatus, log,
 * remark and jump data.
 */
package kd.macc.cad.business.settle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Background;
import kd.bos.standin.Store;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleScheme;

class CalcSettleEngineTest {

    /**
     * Defines three tasks for books 21 and 22. The third has execute false and gets no entry,
     * which is why each report has two entries.
     */
    private static final String SCHEME = "{\"costaccountIds\":[21,22],\"tasks\":["
            + "{\"execute\":true,\"functype\":\"10\",\"settleitem\":501,\"exemethod\":\"10\"},"
            + "{\"execute\":true,\"functype\":\"20\",\"settleitem\":502,\"exemethod\":\"10\"},"
            + "{\"execute\":false,\"functype\":\"30\",\"settleitem\":501,\"exemethod\":\"10\"}]}";

    /**
     * awaitAll runs right after startSettle, so whichever route the tasks take, they have finished
     * before the caller reads the reports.
     */
    private static Map<String, Object> start(String scheme) {
        Map<String, Object> ret = CalcSettleEngine.startSettle(JSON.parseObject(scheme, SettleScheme.class), "aca");
        Background.awaitAll();
        return ret;
    }

    private static DynamicObject report(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "cad_settlereport");
    }

    private static DynamicObject task(DynamicObject report, int entry) {
        // Always reads the first sub-entry, so these tests assume one sub-entry per task.
        return report.getDynamicObjectCollection("entryentity").get(entry).getDynamicObjectCollection("subentryentity").get(0);
    }

    /** Thread ("0"), scheduled job ("1") and event ("2") routes run every task to its end. */
    @ParameterizedTest
    @ValueSource(strings = {"0", "1", "2"})
    void startSettleRunsTasksOnEachRoute(String strategy) {
        Store.loadSeedFile("settle/start.json");
        // The value of cad_bgparam row 1 selects the route the tasks take: thread "0", scheduled
        // job "1" or event "2".
        Store.row("cad_bgparam", 1L).put("value", strategy);
        Map<String, Object> ret = start(SCHEME);
        // Code "1" means the scheme was accepted; msg is shown only if the assertion fails.
        assertEquals("1", ret.get("code"), String.valueOf(ret.get("msg")));
        List<?> ids = (List<?>) ret.get("reportIds");
        // One report is created per book, in the order of costaccountIds.
        assertEquals(2, ids.size());
        // book 1: both bills of the period audited, then the end-WIP step waits for confirmation
        DynamicObject r1 = report(ids.get(0));
        assertEquals(2, r1.getDynamicObjectCollection("entryentity").size());
        assertEquals("70", r1.getString("status"));
        assertEquals("40", task(r1, 0).getString("substatus"));
        assertEquals("70", task(r1, 1).getString("substatus"));
        assertTrue(task(r1, 1).getString("jumpparam_tag").contains("aca_wipadjustbill"));
        // One of the two tasks is done, giving progress 50; the confirm step further down brings
        // it to 100.
        assertEquals(50, r1.getInt("progress"));
        assertEquals("C", Store.row("cad_mfgfeebill", 901L).get("billstatus"));
        assertEquals("B", Store.row("cad_mfgfeebill", 903L).get("billstatus"));
        // book 2: its only bill is not submitted, the audit fails and the report stops
        DynamicObject r2 = report(ids.get(1));
        assertEquals("50", r2.getString("status"));
        assertEquals("50", task(r2, 0).getString("substatus"));
        // The failure remark names bill 904, the one that could not be audited.
        assertTrue(task(r2, 0).getString("remark_tag").contains("904"));
        // The second task keeps substatus "10" because the report stops after the first task
        // fails.
        assertEquals("10", task(r2, 1).getString("substatus"));
    }

    /** Confirm the waiting task, rerun the failed one, abort; running books before and after. */
    @Test
    void dispatchTaskConfirmsRerunsAndAborts() {
        Store.loadSeedFile("settle/drive.json");
        List<Long> books = Arrays.asList(21L, 22L);
        // The drive.json seed already has a running report for book 21 in period 11, but none for
        // book 22.
        assertEquals(Collections.singleton(21L), CalcSettleEngine.getRunningSettleReport(books, 11L, "aca"));

        CalcSettleResult confirm = new CalcSettleResult();
        confirm.setConfirm(true);
        // Code "4" confirms waiting task 1202 of report 1001. With its last task confirmed, the
        // report moves to "40" with progress 100.
        CalcSettleEngine.dispatchTask(1001L, 1202L, "4", confirm);
        DynamicObject r1 = report(1001L);
        assertEquals("40", r1.getString("status"));
        assertEquals(100, r1.getInt("progress"));
        assertTrue(task(r1, 1).getString("executionlog").startsWith("确认成功"));

        // Code "2" reruns failed task 1203, which raises trycount to 2. The run ends waiting at
        // "70", so book 22 now counts as running, while book 21's report has finished.
        CalcSettleEngine.dispatchTask(1002L, 1203L, "2", null);
        Background.awaitAll();
        DynamicObject r2 = report(1002L);
        assertEquals("70", r2.getString("status"));
        assertEquals(2, task(r2, 0).getInt("trycount"));
        assertEquals(Collections.singleton(22L), CalcSettleEngine.getRunningSettleReport(books, 11L, "aca"));

        // Code "5" aborts the whole report, so no task id is needed and 0 is passed. The aborted
        // "60" report no longer counts as running.
        CalcSettleEngine.dispatchTask(1002L, 0L, "5", null);
        assertEquals("60", report(1002L).getString("status"));
        assertEquals(Collections.emptySet(), CalcSettleEngine.getRunningSettleReport(books, 11L, "aca"));
    }

    /** The scheme checks, in order: books given, enabled, with a current period, one period, none running. */
    @ParameterizedTest
    @CsvSource({"start.json,'',未选择成本账簿", "start.json,enable,已被禁用", "start.json,currentperiod,未获取到当前期间",
            "start.json,period12,不能同一方案执行", "drive.json,'',正在运行"})
    void startSettleRejectsSchemes(String seed, String change, String msg) {
        Store.loadSeedFile("settle/" + seed);
        Map<String, Object> book2 = Store.row("cal_bd_costaccount", 22L);
        String scheme = SCHEME;
        // An empty change only empties the book list when the seed is start.json. For drive.json
        // the scheme stays the same, and the rejection comes from the report already running.
        if (change.isEmpty() && "start.json".equals(seed)) {
            scheme = scheme.replace("[21,22]", "[]");
        } else if ("enable".equals(change)) {
            book2.put("enable", false);
        } else if ("currentperiod".equals(change)) {
            book2.remove("currentperiod");
        } else if ("period12".equals(change)) {
            // Book 22 is moved to period 12 while book 21 stays in 11, so one scheme would span
            // two periods.
            book2.put("currentperiod", 12L);
        }
        Map<String, Object> ret = start(scheme);
        assertEquals("0", ret.get("code"));
        assertTrue(String.valueOf(ret.get("msg")).contains(msg), String.valueOf(ret.get("msg")));
        // A rejected scheme creates no report; the two rows counted for drive.json are its seeded
        // reports.
        assertEquals("drive.json".equals(seed) ? 2 : 0, Store.rows("cad_settlereport").size());
    }

    /** Cancel takes only a waiting task; run-from-a-task needs every earlier task successful. */
    @Test
    void cancelAndRunFromTaskRules() {
        Store.loadSeedFile("settle/drive.json");
        // Code "6" on task 1202, which is not waiting, throws. Code "7" from task 1204 throws
        // because an earlier task of report 1002 did not succeed.
        assertThrows(KDBizException.class, () -> CalcSettleEngine.dispatchTask(1001L, 1202L, "6", null));
        assertThrows(KDBizException.class, () -> CalcSettleEngine.dispatchTask(1002L, 1204L, "7", null));

        // a waiting task is cancelled as failed, and the runner then leaves it alone
        DynamicObject r1 = report(1001L);
        // Cancel accepts only a waiting task, so task 1202 is first put into substatus "12" and
        // its report into "20", then saved.
        task(r1, 1).set("substatus", "12");
        r1.set("status", "20");
        SaveServiceHelper.save(new DynamicObject[]{r1});
        CalcSettleEngine.dispatchTask(1001L, 1202L, "6", null);
        // Running the runner directly and synchronously shows that it finds the cancelled task and
        // does not execute it again.
        new SettleTaskRunable(1202L).run();
        r1 = report(1001L);
        assertEquals("50", task(r1, 1).getString("substatus"));
        assertEquals("取消执行", task(r1, 1).getString("remark"));
        assertEquals("50", r1.getString("status"));

        // running again from the end-WIP task (the audit before it succeeded) asks for confirmation again
        CalcSettleEngine.dispatchTask(1001L, 1202L, "7", null);
        Background.awaitAll();
        assertEquals("70", task(report(1001L), 1).getString("substatus"));
    }

    /** A task still waiting when its report is aborted is not run but recorded as failed. */
    @Test
    void runnerSkipsTasksOfAbortedReport() {
        Store.loadSeedFile("settle/drive.json");
        DynamicObject r2 = report(1002L);
        task(r2, 0).set("substatus", "12");
        r2.set("status", "60");
        SaveServiceHelper.save(new DynamicObject[]{r2});
        // Task 1203 is waiting while its report is at "60". The runner records the task as "50"
        // and does not run the audit, so bill 904 stays "B".
        new SettleTaskRunable(1203L).run();
        r2 = report(1002L);
        assertEquals("60", r2.getString("status"));
        assertEquals("50", task(r2, 0).getString("substatus"));
        assertEquals("B", Store.row("cad_mfgfeebill", 904L).get("billstatus"));
        Set<Long> running = CalcSettleEngine.getRunningSettleReport(Arrays.asList(22L), 11L, "");
        assertTrue(running.isEmpty());
    }

    /** Sequential execution chains the reports: the second starts only after the first has ended successfully. */
    @Test
    void seqexecChainsReports() {
        Store.loadSeedFile("settle/start.json");
        Map<String, Object> ret = start("{\"costaccountIds\":[21,22],\"seqexec\":true,\"tasks\":["
                + "{\"execute\":true,\"functype\":\"10\",\"settleitem\":501,\"exemethod\":\"10\"}]}");
        List<?> ids = (List<?>) ret.get("reportIds");
        assertEquals(1, ids.size());
        DynamicObject first = report(ids.get(0));
        // With seqexec only the first report id is returned, and the next report is reached
        // through nextrunrpid. That second report ends "50", because book 22's only bill fails its
        // audit.
        assertEquals("40", first.getString("status"));
        assertEquals("50", report(first.getLong("nextrunrpid")).getString("status"));
    }
}
