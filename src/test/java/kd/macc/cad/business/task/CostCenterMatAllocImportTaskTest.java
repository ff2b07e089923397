/*
 * Imports cost-center material allocation bills from material-use collections. The static
 * importCostCenterAllocBillFromMatUseCollect returns one AllocResult per param; run() writes its
 * result to a page cache instead. bills() flattens each saved cad_costcenteralloc into a sorted
 * "sending center:amount/qty/status beneficiary=amount" text, so generated bill numbers never
 * matter. Tests change the seed's sysparam, allocation standards or import mutex and compare these
 * summaries, results and reports.
 */
package kd.macc.cad.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.FormRecorder;
import kd.bos.standin.Store;
import kd.macc.cad.common.dto.CostCenterMatAllocParam;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.AllocResult;

class CostCenterMatAllocImportTaskTest {

    private static CostCenterMatAllocParam param() {
        // Every static-call test shares these arguments: org 100, book 21, an empty cost-center
        // list, app "aca", period 11 and null.
        return new CostCenterMatAllocParam(100L, 21L, new ArrayList<>(), "aca", 11L, null);
    }

    /** billno-free summary of the saved bills: sending center, amount, qty, status, beneficiaries. */
    @SuppressWarnings("unchecked")
    private static List<String> bills() {
        return Store.rows("cad_costcenteralloc").stream().map(b -> b.get("costcenter") + ":" + ((BigDecimal) b.get("amount")).toPlainString()
                + "/" + ((BigDecimal) b.get("baseqty")).toPlainString() + "/" + b.get("allocstatus") + ((List<Map<String, Object>>) b.get("entryentity"))
                .stream().map(e -> " " + e.get("benefcostcenter") + "=" + ((BigDecimal) e.get("allocamount")).toPlainString())
                .collect(Collectors.joining())).sorted().collect(Collectors.toList());
    }

    /** Two centers' material use (cost record, cost adjustment) imported and spread 30:10; a second run on the scope adds nothing. */
    @Test
    void importTwiceOnSameScope() {
        Store.loadSeedFile("matalloc/ccalloc.json");
        List<AllocResult> results = CostCenterMatAllocImportTask.importCostCenterAllocBillFromMatUseCollect(Arrays.asList(param(), param()));
        // Worked example for center 71: 123.45 split 30:10 gives 123.45 x 0.75 = 92.5875, rounded
        // to 92.59, and 123.45 x 0.25 = 30.8625, rounded to 30.86, summing back to 123.45. Center
        // 72's 20 gives 15.00 and 5.00. The second identical param adds no bill.
        assertEquals(Arrays.asList("71:123.45/10/1 73=92.59 74=30.86", "72:20/0/1 73=15.00 74=5.00"), bills());
        // the producing center's use (MR2-1) is not taken; MR3-1 has no cost record and is reported in both runs
        assertEquals(Collections.singletonMap("MR3-1", "未找到关联的核算成本记录。"), results.get(0).getReasonMap());
        assertFalse(results.get(0).isSuccess());
        assertEquals(results.get(0).getReasonMap(), results.get(1).getReasonMap());
        // Each run writes its own report, so two params leave two rows.
        assertEquals(2, Store.rows("cad_allocreport").size());
    }

    /** Business types set to negate turn amount and quantity of their cost records around. */
    @Test
    void negatedBusinessTypes() {
        Store.loadSeedFile("matalloc/ccalloc.json");
        // negatebiztype is a comma-wrapped list. Cost records of type B01 flip sign, so center 71
        // becomes -123.45 and -10, split into -92.59 and -30.86.
        Store.put("cad_sysparam", new java.util.HashMap<>(Map.of("id", 5L, "costaccount", 21L, "negatebiztype", ",B01,")));
        CostCenterMatAllocImportTask.importCostCenterAllocBillFromMatUseCollect(Collections.singletonList(param()));
        assertEquals("71:-123.45/-10/1 73=-92.59 74=-30.86", bills().get(0));
    }

    /** run() without a standard: bills stay unallocated, the report and the page cache tell it. */
    @Test
    void runWithoutStandard() {
        Store.loadSeedFile("matalloc/ccalloc.json");
        Store.rows("cad_ccmatallocstd").clear();
        FormRecorder cache = new FormRecorder();
        // run() is limited to center 72 and writes into page "p1" of the recorder.
        new CostCenterMatAllocImportTask(cache, "p1", 100L, 21L, new ArrayList<>(Arrays.asList(72L)), 11L, "aca").run();
        // With no standard the bill is saved with status "0" and no beneficiary entries.
        assertEquals(Collections.singletonList("72:20/0/0"), bills());
        // run() stores its AllocResult as JSON under the cache key "allocResult".
        AllocResult result = JSON.parseObject(cache.get("allocResult"), AllocResult.class);
        assertFalse(result.isSuccess());
        assertTrue(result.isReportContainError());
        assertTrue(JSON.toJSONString(Store.rows("cad_allocreport")).contains("的成本中心未设置分配标准。"));
    }

    /** A held import mutex fails only that cost account; an empty list does nothing. */
    @Test
    void mutexHeldAndEmptyInput() {
        Store.loadSeedFile("matalloc/ccalloc.json");
        // An empty param list returns null, not an empty list.
        assertNull(CostCenterMatAllocImportTask.importCostCenterAllocBillFromMatUseCollect(Collections.emptyList()));
        // Locks book 21 in advance; an empty string means the lock was taken.
        assertEquals("", SimpleMutexHelper.checkMutexAndLock("costCenterMatAllocImport", false, 21L, Collections.emptySet()));
        try {
            // Import cannot take the held lock, so it fails for book 21 and saves no bill.
            AllocResult result = CostCenterMatAllocImportTask.importCostCenterAllocBillFromMatUseCollect(Collections.singletonList(param())).get(0);
            assertFalse(result.isSuccess());
            assertTrue(result.getReasonMap().get("fail").contains("costCenterMatAllocImport"));
            assertTrue(Store.rows("cad_costcenteralloc").isEmpty());
        } finally {
            // Released in finally so the held lock cannot leak into other tests.
            SimpleMutexHelper.releaseMuteFromSet("costCenterMatAllocImport", false, 21L, Collections.emptySet());
        }
    }
}
