/*
 * Exercises cost object generation against rows that are reloaded from one JSON seed before every
 * test. It covers three routes: a direct import through the service helper, a settlement run whose
 * single task performs the import in background, and the generation calls that write a collection
 * report. Each check reads the tables back through Store. That is why every test depends on seed()
 * to start from the same rows, and why the settlement test reloads halfway so it can run twice on
 * identical data.
 */
package kd.macc.cad.business.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.Background;
import kd.bos.standin.Store;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.servicehelper.CostObjectServiceHelper;

/** The cost object import, its settlement step (CostobjectSysImportTask) and its generation for a collection report */
class CostObjectImportTest {
    /**
     * The two cost centers in scope; the first import is expected to create exactly one cost
     * object for each of them, in this order.
     */
    private static final List<Long> CCS = Arrays.asList(301L, 302L);

    @BeforeEach
    void seed() {
        // Runs before each test so that rows created by one test never leak into the next.
        Store.loadSeedFile("collection/costobject.json");
    }

    /**
     * Projects one column of every stored cost object row in stored order, so the assertions
     * compare ordered lists rather than sets.
     */
    private static List<Object> costObjects(String field) {
        return Store.rows("cad_costobject").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /** Audited order entries whose workshop maps to a cost center in scope become cost objects, once. */
    @Test
    void importsOnceAndSkipsCollectedEntries() {
        // Imports for org 100, cost account 500 and the two centers under app "sca"; the returned
        // msg is used as the failure text, so a refused import shows its reason.
        Map<String, String> first = CostObjectServiceHelper.importCostObject(null, 100L, 500L, CCS, null, "sca", null);
        assertEquals("success", first.get("type"), first.get("msg"));
        assertEquals("2", first.get("successQty"));
        assertEquals(Arrays.asList(1101L, 1102L), costObjects("probill"));
        assertEquals(Arrays.asList(301L, 302L), costObjects("costcenter"));
        assertEquals(Arrays.asList(100L, 100L), costObjects("org"));
        // Repeating the identical call finds the entries already collected and creates nothing,
        // and both row counts stay at 2, so neither cost objects nor collection reports are
        // duplicated.
        Map<String, String> second = CostObjectServiceHelper.importCostObject(null, 100L, 500L, CCS, null, "sca", null);
        assertEquals("0", second.get("successQty"));
        assertEquals(2, Store.rows("cad_costobject").size());
        assertEquals(2, Store.rows("cad_colreport").size());
    }

    @Test
    void withoutConfigAsksToConfigure() {
        // Under app "pct" the seed has no configuration, so the helper returns a confirm prompt
        // that names the entity instead of importing, and writes no row.
        Map<String, String> ret = CostObjectServiceHelper.importCostObject(null, 100L, 500L, CCS, null, "pct", null);
        assertEquals("confirm", ret.get("type"));
        assertTrue(ret.get("msg").contains("pct_costobject"));
        assertTrue(Store.rows("pct_costobject").isEmpty());
    }

    /** A settlement whose step is CostobjectSysImportTask; without the add permission the step fails. */
    @Test
    void settlementStepImports() {
        // A scheme with one executing task for cost account 500, parsed into SettleScheme exactly
        // as written.
        String scheme = "{\"costaccountIds\":[500],\"tasks\":[{\"execute\":true,\"functype\":\"10\",\"settleitem\":1701,\"exemethod\":\"10\"}]}";
        CalcSettleEngine.startSettle(JSON.parseObject(scheme, SettleScheme.class), "sca");
        // startSettle runs the task in background, so the rows are read only after awaitAll has
        // returned.
        Background.awaitAll();
        assertEquals(2, Store.rows("cad_costobject").size());
        // The substatus is matched as JSON text, so any settle report row carrying "40" satisfies
        // the check.
        assertTrue(JSON.toJSONString(Store.rows("cad_settlereport")).contains("\"substatus\":\"40\""));

        Store.loadSeedFile("collection/costobject.json");
        // After the reload, clearing the permission rows removes the add permission; the second
        // run then creates no cost object and its report carries "50".
        Store.rows("perm_userpermission").clear();
        CalcSettleEngine.startSettle(JSON.parseObject(scheme, SettleScheme.class), "sca");
        Background.awaitAll();
        assertTrue(Store.rows("cad_costobject").isEmpty());
        assertTrue(JSON.toJSONString(Store.rows("cad_settlereport")).contains("\"substatus\":\"50\""));
    }

    /** The caller's report gets the count, or the missing scheme. */
    @Test
    void generateCostObjectReports() {
        // The generated count is written into a collection report row, which is searched as JSON
        // text.
        CostObjectService.generateCostObject(100L, 500L, CCS, null, null, "sca", new CollectReport());
        String report = JSON.toJSONString(Store.rows("cad_colreport"));
        assertTrue(report.contains("生成成本核算对象2个"), report);
        Store.loadSeedFile("collection/costobject.json");
        // After reloading, restricting generation to order entry 1102 leaves only that entry's
        // cost object.
        CostObjectService.autoGenerateCostobject(100L, 500L, CCS, null, new CollectReport(), "sca", Collections.singleton(1102L));
        assertEquals(Collections.singletonList(1102L), costObjects("probill"));
        // Org 200 has no configuration scheme, so the report records the missing-scheme message
        // instead of a count.
        CostObjectService.generateCostObject(200L, 500L, CCS, null, null, "sca", new CollectReport());
        assertTrue(JSON.toJSONString(Store.rows("cad_colreport")).contains("未找到对应的成本核算对象配置方案"));
        // Org 100 keyed as "100SP" with both centers is expected to contain a rule that is not
        // order-type.
        assertTrue(CostObjectService.containNotOrderTypeRule(100L, Collections.singletonMap("100SP", CCS)));
    }
}
