/*
 * Checks the collection count reconciliation queries against seeded source and target bills. Each
 * test builds one parameter for org 100 and cost account 500 over a fixed date window. Total
 * queries return one row per source bill type; detail queries return one row per source entry with
 * a diff flag and a reason. The cost center check appends a CollectDiff for each source entry
 * whose cost center mapping fails for a collect run.
 */
package kd.macc.cad.business.numcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.standin.Store;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.utils.DateUtils;

class CollNumCheckHelperTest {

    /**
     * Start and end dates bound the window the queries look at; only the app number varies between
     * callers.
     */
    private static LogarithmParam param(String appnum) {
        LogarithmParam p = new LogarithmParam();
        p.setOrgId(100L);
        p.setCostaccountId(500L);
        p.setAppnum(appnum);
        p.setStartDate(DateUtils.parseShortDate("2026-01-01"));
        p.setEndDate(DateUtils.parseShortDate("2026-02-01"));
        return p;
    }

    /**
     * Indexes rows by one column; a later row with the same key replaces an earlier one.
     */
    private static Map<String, Row> byKey(DataSet ds, String key) {
        Map<String, Row> rows = new HashMap<>();
        for (Row row : ds) {
            rows.put(row.getString(key), row);
        }
        return rows;
    }

    /** Each source bill has entry 1 collected and entry 2 not: totals count 2 source entries against 1 target. */
    @ParameterizedTest
    @CsvSource({"B,sca,pom_mftorder,15,10,源单未归集", "C,sca,im_mdc_mftmanuinbill,10,4,源单未归集",
            "D,sca,pom_mftorderreport,11,8,源单未归集", "E,sca,im_materialreqoutbill,9,7,源单未归集",
            "F,aca,cal_costrecord_subentity,4,3,成本未归集", "PLAN_RESOURCE,sca,pom_mftorderreport,11,8,源单未归集",
            "PCT_RESOURCE,pct,pom_mftorderreport,11,8,源单未归集", "PCT_MATALLOC,pct,im_materialreqoutbill,9,7,成本未归集"})
    void totalsAndDetailsPerCode(String code, String appnum, String billtype, int srcQty, int tarQty, String reason) {
        Store.loadSeedFile("numcheck/codes.json");
        DataSet totals = CollNumCheckHelper.queryTotalNumDataSet(param(appnum), new String[] {code, "C"});
        // The check iterates a copy, so totals itself can still be read by byKey afterwards.
        totals.copy().forEach(r -> assertEquals(code, r.getString("targetbilltype")));
        Row total = byKey(totals, "billtype").get(billtype);
        // Quantities are sums (for example 15 against 10), while srcsize 2 and diffsize 1 count
        // entries: one collected entry and one not.
        assertEquals(srcQty, total.getBigDecimal("srcqty").intValue());
        assertEquals(tarQty, total.getBigDecimal("tarqty").intValue());
        assertEquals(2, total.getInteger("srcsize"));
        assertEquals(1, total.getInteger("diffsize"));
        assertEquals("0", total.getString("bizbillchange"));

        // Entry 1 is matched to source cost center 301 with diff "0"; entry 2 has diff "1", no
        // target id, and the reason passed in for the code.
        Map<String, Row> detail = byKey(CollNumCheckHelper.queryDetailConDataSet(param(appnum), new String[] {code}), "entryseq");
        assertEquals("0", detail.get("1").getString("diff"));
        assertEquals(301L, detail.get("1").getLong("billsrc"));
        assertEquals("1", detail.get("2").getString("diff"));
        assertNull(detail.get("2").getLong("tarid"));
        assertEquals(reason, detail.get("2").getString("diffreason"));
    }

    @Test
    void planChangeLogIsASourceEntryCollectedByItsOwnPlanBill() {
        Store.loadSeedFile("numcheck/codes.json");
        // The plan change log counts as its own source bill type, with quantity 2 and no
        // difference.
        Row log = byKey(CollNumCheckHelper.queryTotalNumDataSet(param("sca"), new String[] {"B"}), "billtype").get("pom_xmftorderlog");
        assertEquals(2, log.getBigDecimal("srcqty").intValue());
        assertEquals(0, log.getBigDecimal("diffqty").intValue());
        // Entry 1051 is traced to plan bill PO-2.
        Row detail = byKey(CollNumCheckHelper.queryDetailConDataSet(param("sca"), new String[] {"B"}), "entryId").get("1051");
        assertEquals("PO-2", detail.getString("tarbillno"));
        assertEquals(301L, detail.getLong("billsrc"));
    }

    @Test
    void unknownCodesAndShowDiffOnly() {
        Store.loadSeedFile("numcheck/codes.json");
        // An empty code array yields null, and so does an array holding only a blank and an
        // unknown code.
        assertNull(CollNumCheckHelper.queryTotalNumDataSet(param("sca"), new String[0]));
        assertNull(CollNumCheckHelper.queryDetailConDataSet(param("sca"), new String[] {"", "X"}));
        LogarithmParam p = param("sca");
        p.setShowdiffonly(true);
        List<String> seqs = new ArrayList<>();
        // With showdiffonly set, only unmatched entries remain; the unknown X adds nothing, and C
        // rows come before D rows.
        CollNumCheckHelper.queryDetailConDataSet(p, new String[] {"X", "C", "D"}).forEach(r -> seqs.add(r.getString("targetbilltype") + r.getString("entryseq")));
        assertEquals(List.of("C2", "D2"), seqs);
    }

    @Test
    void unauditedCostRecordIsReportedInTheDetailOnly() {
        Store.loadSeedFile("numcheck/codes.json");
        // The unaudited cost record CR-2 appears with its own reason and a source amount of 50.
        Row detail = byKey(CollNumCheckHelper.queryDetailConDataSet(param("aca"), new String[] {"F"}), "srcbillno").get("CR-2");
        assertEquals("核算成本记录未审核", detail.getString("diffreason"));
        assertEquals(50, detail.getBigDecimal("srcamt").intValue());
    }

    /** Entry 1 maps to the run's cost center, entry 2 to another one (not checked), entry 3 to none. */
    @Test
    void costCenterDiffOfACollectRun() {
        Store.loadSeedFile("numcheck/costcenter.json");
        List<CollectDiff> diffs = new ArrayList<>();
        // Diffs are appended to the passed list rather than returned; only 301 is checked, so
        // entry 2 on another center is skipped and entry 3, which has no center, is reported.
        CollNumCheckHelper.getCostCenterDiff("B", "2026-01-01～2026-02-01", 100L, "sca", List.of(301L), diffs, 901L);
        assertEquals(1, diffs.size());
        assertEquals("MO-1", diffs.get(0).getSrcBillNo());
        assertEquals(3, diffs.get(0).getSrcEntrySeq());
        // The suggestion is matched only by its prefix.
        assertTrue(diffs.get(0).getSuggest().startsWith("请检查单据的成本中心"));
    }

    @Test
    void noCostCenterDiffWhenARuleIsNotDirectProcess() {
        Store.loadSeedFile("numcheck/costcenter.json");
        Map<String, Object> rule = new HashMap<>();
        rule.put("id", 702L);
        rule.put("accountorg", 100L);
        rule.put("status", "C");
        rule.put("biztype", "A");
        // An audited rule with biztype "A" for org 100 makes the same run report no cost center
        // diff.
        Store.rows("cad_costobjectrule").add(rule);
        List<CollectDiff> diffs = new ArrayList<>();
        CollNumCheckHelper.getCostCenterDiff("B", "2026-01-01～2026-02-01", 100L, "sca", List.of(301L), diffs, 901L);
        assertTrue(diffs.isEmpty());
    }
}
