/*
 * Tests the plan cost calculation end to end. Each test loads the plancost seed into Store, runs
 * PlanCostCalcHelper.planCostCalc on calc log rows, and then reads the saved
 * sca_plancostcalcresult rows and the updated log rows straight from Store. The static helpers
 * pick result rows by order entry and entry rows by calcbasis, and they sum needamount so totals
 * can be checked against hand-worked figures. Seed rows such as the BOM id, the co-product
 * valuation, the cost info and the cost type currency are changed in place before a run. Reloading
 * the seed starts a variant from fresh rows, while a run without a reload builds on what the
 * previous run saved.
 */
package kd.macc.cad.business.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.macc.cad.common.utils.DateUtils;

class PlanCostCalcHelperTest {

    /**
     * Loads one log object per id, in the order given, and passes them to the helper in that
     * order.
     */
    static List<DynamicObject> logs(long... ids) {
        List<DynamicObject> logs = new ArrayList<>();
        for (long id : ids) {
            logs.add(BusinessDataServiceHelper.loadSingle(id, "sca_plancostcalclog"));
        }
        return logs;
    }

    /**
     * Matches through Long.valueOf, so a stored orderentryid must be a Long; an Integer with the
     * same value would not match, and the list would come back empty. The rows keep Store order,
     * so for an entry that was calculated twice, index 0 is the first run's result.
     */
    static List<Map<String, Object>> results(long orderEntryId) {
        return Store.rows("sca_plancostcalcresult").stream().filter(r -> Long.valueOf(orderEntryId).equals(r.get("orderentryid")))
            .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Map<String, Object> result, String calcBasis) {
        // Keeps only the entry rows whose calcbasis equals the given code string exactly; the
        // tests read resource and fee rows under "0" and material rows under "1" and "2".
        return ((List<Map<String, Object>>) result.get("entryentity")).stream().filter(e -> calcBasis.equals(e.get("calcbasis")))
            .collect(Collectors.toList());
    }

    static BigDecimal sum(List<Map<String, Object>> rows) {
        // A row without needamount counts as zero, and the reduce starts at BigDecimal.ZERO, so an
        // empty list sums to 0 with scale 0.
        return rows.stream().map(e -> e.get("needamount") == null ? BigDecimal.ZERO : (BigDecimal) e.get("needamount"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    static void assertAmount(String expected, Object actual) {
        // Compares with compareTo, so scale is ignored and "105" passes against 105.00. The plain
        // assertEquals on BigDecimal elsewhere also pins the scale, so "558.33" there would fail
        // against 558.330.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    /**
     * Reads the stored log row rather than the DynamicObject handed to the helper, so it sees what
     * the calculation saved.
     */
    static Object log(long id, String field) {
        return Store.row("sca_plancostcalclog", id).get(field);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> treeEntry(long orderId, int index) {
        // Returns the stored entry map itself, so a put on it changes the order that the next
        // calculation reads.
        return ((List<Map<String, Object>>) Store.row("pom_mftorder", orderId).get("treeentryentity")).get(index);
    }

    @Test
    void planCostOfReleasedEntries() {
        Store.loadSeedFile("calc/plancost.json");
        PlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L, 7002L, 7003L, 7005L), false);

        // components: 200 x (2.5 + 0.125) and 100 x 0.3333; the backflushed row gives nothing
        Map<String, Object> result = results(10011L).get(0);
        // 200 x 2.625 = 525 and 100 x 0.3333 = 33.33 give 558.33; because this is assertEquals on
        // BigDecimal, the sum must also have scale 2.
        assertEquals(new BigDecimal("558.33"), sum(rows(result, "1")));
        assertEquals(new BigDecimal("558.33"), sum(rows(result, "2")));
        assertEquals("material:11", result.get("keycol"));
        assertEquals("执行成功", log(7001L, "execlog"));
        assertEquals("02", log(7001L, "status"));
        // a component without cost info keeps its quantity only, and the log names it
        assertEquals("当前工单对应的组件清单“油漆”未在物料成本信息中获取到价格。", log(7002L, "execlog"));
        assertAmount("105", sum(rows(results(10012L).get(0), "1")));
        // Log 7005 ends with a message that starts by saying the order has been deleted.
        assertTrue(((String) log(7005L, "execlog")).startsWith("当前工单已被删除"));
        // procedure order: resources of its process plan, per unit times qty / yield; the outsourced operation at the route's price
        List<Map<String, Object>> resources = rows(results(10021L).get(0), "0");
        // 363 is the total of every resource row under basis "0". The two checks below each pin
        // one row: resource 903 on process entry 30012 at amount 120, and resource 902 at quantity
        // 15.
        assertAmount("363", sum(resources));
        assertTrue(resources.stream().anyMatch(e -> Long.valueOf(903L).equals(e.get("resource")) && Long.valueOf(30012L).equals(e.get("manftechentryid"))
            && new BigDecimal("120").compareTo((BigDecimal) e.get("needamount")) == 0));
        assertTrue(resources.stream().anyMatch(e -> Long.valueOf(902L).equals(e.get("resource"))
            && new BigDecimal("15").compareTo((BigDecimal) e.get("needqty")) == 0));

        // a second run expires the result in effect at the release date and starts the new one there
        PlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L), false);
        // Index 0 is read as the first run's result and index 1 as the new one, which starts at
        // the release date and runs to the default expiry date.
        List<Map<String, Object>> all = results(10011L);
        assertEquals(2, all.size());
        Date release = (Date) log(7001L, "releasedate");
        assertEquals(release, all.get(0).get("expdate"));
        assertEquals(release, all.get(1).get("effectdate"));
        assertEquals(DateUtils.getDeFaultExpDate(), all.get(1).get("expdate"));
        // trytimes counts both runs of log 7001.
        assertEquals(2, log(7001L, "trytimes"));
    }

    @Test
    void outsourcedOrderTakesItsFee() {
        Store.loadSeedFile("calc/plancost.json");
        PlanCostCalcHelper.planCostCalc("om_mftorder", logs(7004L), true);
        List<Map<String, Object>> fees = rows(results(50011L).get(0), "0");
        // 20 x 7.5 and the auxiliary fee 20 x 0.8
        assertEquals(Arrays.asList("150.00", "16.00"), fees.stream().map(e -> ((BigDecimal) e.get("needamount")).setScale(2).toPlainString())
            .collect(Collectors.toList()));
        // The operator field of log 7004 is still null after this run.
        assertEquals(null, log(7004L, "operator"));

        // The reload wipes the results of the first run, so get(0) below reads the result of the
        // run without outsourcing prices.
        Store.loadSeedFile("calc/plancost.json");
        Store.rows("cad_outsourceprice").clear();
        PlanCostCalcHelper.planCostCalc("om_mftorder", logs(7004L), true);
        assertEquals("未获取到当前工单的委外加工费。", log(7004L, "execlog"));
        // Without a price, a result is still saved, since get(0) succeeds, but it has no fee rows.
        assertTrue(rows(results(50011L).get(0), "0").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void byProductSharesTheMainCost() {
        Store.loadSeedFile("calc/plancost.json");
        // Giving the first tree entry BOM 4001 brings in the co-product, material 13 on order
        // entry 10013.
        treeEntry(1001L, 0).put("bomid", 4001L);
        PlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L), false);
        // weights 100 (main) and 10 x 0.5: the by-product takes 5/105 of every row, nothing is lost
        Map<String, Object> main = results(10011L).get(0);
        Map<String, Object> by = results(10013L).get(0);
        assertEquals(13L, by.get("material"));
        // The by-product gets 558.33 x 5 / 105 = 26.587, rounded to 26.59, and the main product
        // gets 558.33 - 26.59 = 531.74, so the two still add up to 558.33.
        assertEquals(new BigDecimal("531.74"), sum(rows(main, "1")));
        assertEquals(new BigDecimal("26.59"), sum(rows(by, "1")));
        assertEquals(sum(rows(main, "1")), sum(rows(main, "2")));
        assertEquals(sum(rows(by, "1")), sum(rows(by, "2")));

        // valued at its own standard cost instead: 10 x 1.5, deducted from the main product
        Store.loadSeedFile("calc/plancost.json");
        treeEntry(1001L, 0).put("bomid", 4001L);
        Map<String, Object> cop = ((List<Map<String, Object>>) Store.row("pdm_mftbom", 4001L).get("copentry")).get(0);
        // Setting copvaluation "2" values the co-product at its own standard cost instead of a
        // weighted share.
        cop.put("copvaluation", "2");
        PlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L), false);
        assertEquals(new BigDecimal("15.00"), sum(rows(results(10013L).get(0), "0")));
        // The main product's basis "0" rows carry the negative of the co-product's 15.00, so the
        // two cancel out.
        assertEquals(new BigDecimal("-15.00"), sum(rows(results(10011L).get(0), "0")));

        // without a standard cost of its own the main product's result is not saved, and the log says why
        Store.loadSeedFile("calc/plancost.json");
        treeEntry(1001L, 0).put("bomid", 4001L);
        ((List<Map<String, Object>>) Store.row("pdm_mftbom", 4001L).get("copentry")).get(0).put("copvaluation", "2");
        // Removing cost info 9003 leaves the co-product without a standard cost of its own.
        Store.rows("cad_matcostinfo").removeIf(r -> Long.valueOf(9003L).equals(r.get("id")));
        PlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L), false);
        assertTrue(results(10011L).isEmpty());
        assertTrue(((String) log(7001L, "execlog")).endsWith("未在物料成本信息中获取到价格。"), (String) log(7001L, "execlog"));
    }

    @Test
    void failureMarksTheLogsAndRethrows() {
        Store.loadSeedFile("calc/plancost.json");
        // Removing the currency from cost type 500 makes the calculation throw.
        Store.row("cad_costtype", 500L).remove("currency");
        assertThrows(RuntimeException.class, () -> PlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L), true));
        // The log is set to status "03" even though the exception propagates, and no result row is
        // left in Store.
        assertEquals("03", log(7001L, "status"));
        assertTrue(Store.rows("sca_plancostcalcresult").isEmpty());
    }
}
