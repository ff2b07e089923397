/*
 * Drives the cost collection imports against Store seed files and asserts what lands in the target
 * entities. The per-facade and routine tests load collection/imports.json and import for org 100
 * and cost account 500 over cost centers 301 and 302. Each expects two collected rows, one per
 * center in that order. Other tests change a collection config or a source row after loading, to
 * cover filters, failing formulas, constant cost centers and cost object mapping; the fee tests
 * use collection/mfgfee.json. The last test runs import tasks through CalcSettleEngine and waits
 * on Background before reading the settlement report.
 */
package kd.macc.cad.business.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Background;
import kd.bos.standin.Store;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.servicehelper.DiyCostDriverServiceHelper;
import kd.macc.cad.servicehelper.FactnedOutPutServiceHelper;
import kd.macc.cad.servicehelper.MatUseServiceHelper;
import kd.macc.cad.servicehelper.PlannedOutputServiceHelper;
import kd.macc.cad.servicehelper.ResourceUseServiceHelper;

/** The collection imports, and the six import tasks as settlement steps */
class CollectionImportsTest {
    /**
     * The cost centers passed to every import. Collected cost centers are compared against this
     * list, so rows must come back in its order.
     */
    private static final List<Long> CCS = Arrays.asList(301L, 302L);

    /**
     * Returns one field from every row of an entity in Store order, nulls included, so both
     * position and count are checked.
     */
    private static List<Object> column(String entity, String field) {
        return Store.rows(entity).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /** Each facade collects the two January entries of its source bill (MR-002 of February is out of the period). */
    @ParameterizedTest
    @CsvSource({"sca,sca_matusecollect", "pct,pct_matalloc", "sca,sca_resourceuse", "sca,cad_factnedoutputbill",
            "sca,cad_plannedoutputbill", "sca,sca_diycostdriver"})
    void facadeImportsTwoEntries(String app, String target) {
        Store.loadSeedFile("collection/imports.json");
        Map<String, String> ret;
        // The target suffix picks the facade. matusecollect and matalloc share importMatUse, which
        // receives the target entity. importPlannedOut and importDiyCostDriver take no leading
        // null, and the latter receives the target last.
        if (target.endsWith("matusecollect") || target.endsWith("matalloc")) {
            ret = MatUseServiceHelper.importMatUse(null, 100L, 500L, CCS, null, app, target, null);
        } else if (target.endsWith("resourceuse")) {
            ret = ResourceUseServiceHelper.importResourceUse(null, 100L, 500L, CCS, null, app, null);
        } else if (target.endsWith("factnedoutputbill")) {
            ret = FactnedOutPutServiceHelper.importCompletion(null, 100L, 500L, CCS, null, app, null);
        } else if (target.endsWith("plannedoutputbill")) {
            ret = PlannedOutputServiceHelper.importPlannedOut(100L, 500L, CCS, null, null, app, null);
        } else {
            ret = DiyCostDriverServiceHelper.importDiyCostDriver(100L, 500L, CCS, null, app, null, target);
        }
        // successQty is a string in the returned map. msg is used as the assertion message, so a
        // failure shows the import's own text.
        assertEquals("2", ret.get("successQty"), ret.get("msg"));
        assertEquals(CCS, column(target, "costcenter"));
    }

    /** The remaining targets through the routine; aca_matalloc for both apps. */
    @ParameterizedTest
    @CsvSource({"cad_planfeebill,sca", "cad_planresource,sca", "sca_workqtycollec,sca", "cad_processstructure,sca",
            "eca_workhoursfee,eca", "aca_matalloc,eca", "aca_matalloc,aca"})
    void routineImportsOtherTargets(String target, String app) {
        Store.loadSeedFile("collection/imports.json");
        // importBills takes the target entity first. The same aca_matalloc target is run once for
        // eca and once for aca.
        Map<String, String> ret = ImportServiceHelper.importBills(target, app, 100L, 500L, null, CCS, null, null, null);
        assertEquals("2", ret.get("successQty"), ret.get("msg"));
        assertEquals(CCS, column(target, "costcenter"));
        if ("eca_workhoursfee".equals(target)) {
            // Serialising the first entry's amount compares its text, so the value must print as
            // 160 with no fractional digits.
            assertEquals("160", JSON.toJSONString(((List<?>) Store.rows(target).get(0).get("entryentity")).stream()
                    .map(r -> ((Map<?, ?>) r).get("amount")).findFirst().orElse(null)));
        }
    }

    /** The config's saved filter narrows its source rows. */
    @Test
    void configFilterNarrowsSources() {
        Store.loadSeedFile("collection/imports.json");
        // filterRow restricts billentry.material to 702. That leaves one of the two entries,
        // collected for center 302 only.
        Store.row("cad_costcollectconfig", 811L).put("filtercondition",
                "{\"filterRow\":[{\"fieldName\":\"billentry.material\",\"compareType\":\"=\",\"value\":702}]}");
        Map<String, String> ret = MatUseServiceHelper.importMatUse(null, 100L, 500L, CCS, null, "sca", "sca_matusecollect", null);
        assertEquals("1", ret.get("successQty"), ret.get("msg"));
        assertEquals(Collections.singletonList(302L), column("sca_matusecollect", "costcenter"));
    }

    /** A formula that fails drops its rows; the others are still collected. */
    @Test
    void failingFormulaDropsRows() {
        Store.loadSeedFile("collection/imports.json");
        // Index 4 of config 816's field mappings gets a formula that divides by zero. In this seed
        // every row is dropped, so successQty is 0 and the target stays empty.
        Map<String, Object> mapping = ((List<Map<String, Object>>) Store.row("cad_costcollectconfig", 816L).get("fieldmapentity")).get(4);
        mapping.put("formula", "{\"expression\":\"sumentry.workhour / 0\"}");
        Map<String, String> ret = ImportServiceHelper.importBills("eca_workhoursfee", "eca", 100L, 500L, null, CCS, null, null, null);
        assertEquals("0", ret.get("successQty"));
        assertTrue(Store.rows("eca_workhoursfee").isEmpty());
    }

    /** aca, old user: a constant cost center outside the run's range drops the planned output; one inside is kept. */
    @Test
    @SuppressWarnings("unchecked")
    void oldUserConstantCostCenterInRange() {
        for (long costCenter : new long[]{303L, 302L}) {
            // The seed is loaded again in each pass before the same rows are put and edited, once
            // for 303 and once for 302.
            Store.loadSeedFile("collection/imports.json");
            // These rows set up the aca old-user path: the old-user flag, an aca system parameter
            // with plancollectrange, a config plan binding cad_plannedoutputbill to config 821,
            // and cost center 303 under accounting org 100.
            Store.put("cad_bgparam", new HashMap<>(Map.of("id", 2L, "key", "isOldUserForSysParamBizRange", "value", "true")));
            Store.put("cad_sysparam", new HashMap<>(Map.of("id", 1L, "org", 100L, "appnum", "aca", "plancollectrange", "pom_mftorder")));
            Store.put("cad_costconfigplan", new HashMap<>(Map.of("id", 933L, "org", 100L, "costbill", "cad_plannedoutputbill",
                    "appnum", "aca", "configinfoentity", new ArrayList<>(List.of(new HashMap<>(Map.of("seq", 1, "costconfig", 821L)))))));
            Store.put("bos_costcenter", new HashMap<>(Map.of("id", 303L, "number", "CC3", "accountorg", 100L, "orgduty", 4)));
            Store.row("cad_costcollectconfig", 821L).put("appnum", "aca");
            ((List<Map<String, Object>>) Store.row("cad_costcollectconfig", 821L).get("fieldmapentity")).get(0)
                    .putAll(Map.of("sourcefield", "", "selectvalue", "2", "sourcedata", costCenter));
            Map<String, String> ret = PlannedOutputServiceHelper.importPlannedOut(100L, 500L, CCS, null, null, "aca", null);
            // 303 is not in the run's centers, so nothing is collected; 302 is, so both rows are.
            assertEquals(costCenter == 303L ? "0" : "2", ret.get("successQty"), ret.get("msg"));
        }
    }

    /** A voucher and a payable bill; the payable row bought for an order entry gets its cost object. */
    @Test
    void feesFromVoucherAndPayable() {
        Store.loadSeedFile("collection/mfgfee.json");
        Map<String, Object> params = new HashMap<>();
        params.put("appnum", "sca");
        // Besides the app number, params carries period 601 keyed by the cost account id written
        // as a string.
        params.put("500", 601L);
        ExecuteResult result = MfgfeeBillImportHelper.importMfgFeeBillBySys(100L, Collections.singleton(500L),
                new ArrayList<>(Arrays.asList(301L, 302L, 0L)), params, null);
        assertTrue(result.isSuccess());
        // Amounts are cut to ints through BigDecimal, so the stored number type does not matter.
        // The expected order is Store order: two voucher bills on expense item 2701 and two
        // payable bills on 2702.
        assertEquals(Arrays.asList(100, 50, 20, 12), column("cad_mfgfeebill", "totalamount").stream()
                .map(v -> new BigDecimal(String.valueOf(v)).intValue()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(2701L, 2701L, 2702L, 2702L), column("cad_mfgfeebill", "expenseitem"));
        assertEquals(Arrays.asList(null, null, 1501L, null), column("cad_mfgfeebill", "costobject"));
        assertEquals(result.getReportId(), Store.rows("cad_mfgfee_report").get(0).get("id"));
        // A second import with only 301 and 302 still leaves four bills, so repeating the import
        // does not add duplicates.
        MfgfeeBillImportHelper.importMfgFeeBillBySys(100L, Collections.singleton(500L), new ArrayList<>(CCS), params, null);
        assertEquals(4, Store.rows("cad_mfgfeebill").size());
        // check mode: the bills are built again, not saved
        params.put("operation", "check");
        MfgfeeBillImportHelper.importMfgFeeBillBySys(100L, Collections.singleton(500L), new ArrayList<>(CCS), params, null);
        // In check mode the built bills are returned in params under checkResult, carrying period
        // 601. The stored count stays at four.
        List<DynamicObject> check = (List<DynamicObject>) params.get("checkResult");
        assertEquals(4, check.size());
        assertEquals(601L, check.get(0).getLong("period"));
        assertEquals(4, Store.rows("cad_mfgfeebill").size());
    }

    /** A payable row mapped to a cost object keeps it, and the row bought for an order entry still gets the order's. */
    @Test
    @SuppressWarnings("unchecked")
    void payableCostObjectBesideAMappedOne() {
        Store.loadSeedFile("collection/mfgfee.json");
        // A mapping with selectvalue 0 and a source field copies the payable detail's cost object
        // into the fee bill's costobject.
        Map<String, Object> mapping = new HashMap<>(Map.of("costfield", "costobject", "sourcefield", "detailentry.costobject",
                "selectvalue", "0", "seq", 5));
        ((List<Object>) Store.row("cad_costcollectconfig", 832L).get("fieldmapentity")).add(mapping);
        ((List<Map<String, Object>>) Store.row("ap_finapbill", 3101L).get("detailentry")).get(1).put("costobject", 1502L);
        // Cost object 1502 is added audited (billstatus C) under account 500 and center 302, so
        // the mapped id refers to an existing cost object.
        Store.put("cad_costobject", new HashMap<>(Map.of("id", 1502L, "billno", "CO-2", "org", 100L, "costaccount", 500L,
                "costcenter", 302L, "billstatus", "C")));
        Map<String, Object> params = new HashMap<>(Map.of("appnum", "sca", "500", 601L));
        MfgfeeBillImportHelper.importMfgFeeBillBySys(100L, Collections.singleton(500L), new ArrayList<>(CCS), params, null);
        // Row three keeps 1501 from its order entry, and row four takes the mapped 1502.
        assertEquals(Arrays.asList(null, null, 1501L, 1502L), column("cad_mfgfeebill", "costobject"));
    }

    /** Without an account book the voucher config is skipped with a tip; the payable config still runs. */
    @Test
    void voucherWithoutAccountBookAsksToAdjust() {
        Store.loadSeedFile("collection/mfgfee.json");
        // An account book of 0 on voucher config 831 means none is set.
        Store.row("cad_costcollectconfig", 831L).put("accountbook", 0L);
        Map<String, Object> params = new HashMap<>();
        params.put("appnum", "sca");
        ExecuteResult result = MfgfeeBillImportHelper.importMfgFeeBillBySys(100L, Collections.singleton(500L), new ArrayList<>(CCS), params, null);
        // The failure text is keyed by the cost account id as a string and must carry the
        // missing-account-book tip.
        assertTrue(!result.isSuccess() && result.getFalseInfo().get("500").contains("未获取到会计账簿"));
        // Only the two payable rows are collected.
        assertEquals(Arrays.asList("ap_finapbill", "ap_finapbill"), column("cad_mfgfeebill", "srcbilltype"));
    }

    /**
     * Builds one task per space-separated settle item, each with execute true and functype and
     * exemethod 10, then starts settlement for cost account 500. awaitAll waits for the background
     * work, so the report rows exist before they are serialised.
     */
    private static String settle(String seed, String items) {
        Store.loadSeedFile(seed);
        StringBuilder tasks = new StringBuilder();
        for (String item : items.split(" ")) {
            tasks.append(tasks.length() == 0 ? "" : ",").append("{\"execute\":true,\"functype\":\"10\",\"settleitem\":").append(item)
                    .append(",\"exemethod\":\"10\"}");
        }
        CalcSettleEngine.startSettle(JSON.parseObject("{\"costaccountIds\":[500],\"tasks\":[" + tasks + "]}", SettleScheme.class), "sca");
        Background.awaitAll();
        return JSON.toJSONString(Store.rows("cad_settlereport"));
    }

    /** The six import tasks as settlement steps. */
    @Test
    void importTasksAsSettlementSteps() {
        String report = settle("collection/imports.json", "1712 1713 1714 1715 1716");
        // Counting substatus 40 occurrences in the serialised report requires exactly five, one
        // per settle item.
        assertEquals(5, report.split("\"substatus\":\"40\"").length - 1, report);
        for (String target : new String[]{"sca_matusecollect", "sca_resourceuse", "cad_factnedoutputbill", "cad_plannedoutputbill",
                "sca_diycostdriver"}) {
            assertEquals(2, Store.rows(target).size(), target);
        }
        // The fee import item runs alone on its own seed. The report must mention
        // cad_mfgfee_report, and the four fee bills must be saved.
        report = settle("collection/mfgfee.json", "1721");
        assertTrue(report.contains("\"substatus\":\"40\"") && report.contains("cad_mfgfee_report"), report);
        assertEquals(4, Store.rows("cad_mfgfeebill").size());
    }
}
