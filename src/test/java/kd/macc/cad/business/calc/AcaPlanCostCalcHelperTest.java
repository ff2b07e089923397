/*
 * Tests plan cost calculation on manufacturing orders against seeded data. Each test reloads the
 * seed file, may change a seeded row, and runs AcaPlanCostCalcHelper.planCostCalc for a set of log
 * ids. It then reads results and log fields through helpers shared with PlanCostCalcHelperTest.
 */
package kd.macc.cad.business.calc;

import static kd.macc.cad.business.calc.PlanCostCalcHelperTest.assertAmount;
import static kd.macc.cad.business.calc.PlanCostCalcHelperTest.log;
import static kd.macc.cad.business.calc.PlanCostCalcHelperTest.logs;
import static kd.macc.cad.business.calc.PlanCostCalcHelperTest.results;
import static kd.macc.cad.business.calc.PlanCostCalcHelperTest.rows;
import static kd.macc.cad.business.calc.PlanCostCalcHelperTest.sum;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;

class AcaPlanCostCalcHelperTest {

    @Test
    void planCostWithRouteOfPlainOrders() {
        // Reloaded in every test, so changes made by another test do not carry over.
        Store.loadSeedFile("calc/plancost.json");
        AcaPlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L, 7002L, 7003L), false);
        // The sum of the datatype 1 rows of the first result for entry 10011.
        assertEquals(new BigDecimal("558.33"), sum(rows(results(10011L).get(0), "1")));
        // the plain order 10012 is costed by its route 602: 0.2 h of resource 901 at 40 + 5 per unit, times 40 / 0.8
        List<Map<String, Object>> resources = rows(results(10012L).get(0), "0");
        assertAmount("450", sum(resources));
        // Quantities are compared with compareTo, so 8 and 8.00 count as equal.
        assertTrue(resources.stream().allMatch(e -> new BigDecimal("8").compareTo((BigDecimal) e.get("needqty")) == 0));
        // Entry 10021, reached through the third log, gets resource rows totalling 363.
        assertAmount("363", sum(rows(results(10021L).get(0), "0")));
        // The last log records success.
        assertEquals("执行成功", log(7003L, "execlog"));
    }

    @Test
    void byProductKeycolTakesTheAccountDimensions() {
        Store.loadSeedFile("calc/plancost.json");
        // The seed is changed before the run: tree entry 0 gets a bom and tree entry 2 gets
        // auxiliary property 77.
        PlanCostCalcHelperTest.treeEntry(1001L, 0).put("bomid", 4001L);
        PlanCostCalcHelperTest.treeEntry(1001L, 2).put("auxproperty", 77L);
        AcaPlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L), false);
        // the cost account's calckeyfield "[material,auxpty]"
        assertEquals("material:13;auxproperty:77", results(10013L).get(0).get("keycol"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void orderWithOnlyBackflushedComponentsGetsNoResult() {
        Store.loadSeedFile("calc/plancost.json");
        // Every stock entry of 2001 gets issue mode C.
        for (Map<String, Object> row : (List<Map<String, Object>>) Store.row("pom_mftstock", 2001L).get("stockentry")) {
            row.put("issuemode", "C");
        }
        // The third argument is true here, unlike the other tests in this class.
        AcaPlanCostCalcHelper.planCostCalc("pom_mftorder", logs(7001L), true);
        assertTrue(results(10011L).isEmpty());
        // The log is marked 02 and its text starts with the deleted-order message, and no result
        // is written.
        assertEquals("02", log(7001L, "status"));
        assertTrue(((String) log(7001L, "execlog")).startsWith("当前工单已被删除"));
    }
}
