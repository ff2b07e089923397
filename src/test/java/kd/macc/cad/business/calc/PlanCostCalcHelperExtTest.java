/*
 * Tests the extended plan cost entry points, which take a list of parameter maps and return a
 * status map. Small helpers build those maps and find the result in force for a material, that is,
 * the row whose expiry date is the default one.
 */
package kd.macc.cad.business.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.macc.cad.common.utils.DateUtils;

class PlanCostCalcHelperExtTest {

    /**
     * Reads pairs of key and value. Keys must be strings, and an odd count fails with an array
     * index error on the last key.
     */
    static Map<String, Object> param(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> byMaterial(String entity, long material) {
        // Material ids are stored as Long, so equals against a boxed long matches. The first row
        // in force is returned, or null if there is none.
        return Store.rows(entity).stream().filter(r -> Long.valueOf(material).equals(r.get("material"))
            && DateUtils.getDeFaultExpDate().equals(r.get("expdate"))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> entries(Map<String, Object> row) {
        // Entry rows are stored as a list of maps under entryentity.
        return (List<Map<String, Object>>) row.get("entryentity");
    }

    @Test
    void splitRestructurePublishesResults() {
        Store.loadSeedFile("calc/plancost.json");
        java.util.Date bookDate = DateUtils.parseShortDate("2024-06-20");
        // The first map also sets the book date. The second gives its entry id as text and names a
        // process entry to stop at.
        Map<String, Object> info = PlanCostCalcHelperExt.planCostCalc(Arrays.asList(param("manuentryid", 10011L, "bookdate", bookDate),
            param("manuentryid", "10021", "processentryid", 30011L)), true);
        assertEquals("success", info.get("status"));
        // the cost info in force for the product ends where the new one starts
        assertEquals(bookDate, Store.row("cad_matcostinfo", 9011L).get("expdate"));
        Map<String, Object> eff = byMaterial("cad_calceffectiveresult", 11L);
        assertEquals(bookDate, eff.get("effectdate"));
        // The row of datatype 1 holds the total; get() fails the test if that row is missing.
        Map<String, Object> total = entries(eff).stream().filter(e -> "1".equals(e.get("datatype"))).findFirst().get();
        PlanCostCalcHelperTest.assertAmount("5.5833", total.get("stdprice"));
        Map<String, Object> matCost = byMaterial("cad_matcostinfo", 11L);
        // The effective result points at the new cost info row, which is marked syscopy.
        assertEquals(eff.get("matcostid"), matCost.get("id"));
        assertEquals("syscopy", matCost.get("datasource"));
        // up to process entry 30011: the later outsourced operation is left out
        List<Object> resources = entries(byMaterial("cad_calceffectiveresult", 41L)).stream().filter(e -> "2".equals(e.get("datatype")))
            .map(e -> e.get("resource")).collect(Collectors.toList());
        assertEquals(3, resources.size());
        // Resource 903 must not be among the three resource rows.
        assertTrue(!resources.contains(903L));

        // An entry id with no order yields only a message.
        Map<String, Object> none = PlanCostCalcHelperExt.planCostCalc(Collections.singletonList(param("manuentryid", 99999L)), false);
        assertEquals("没有需要计算的工单分录id。", none.get("msg"));
    }

    @Test
    void byProductCopiesTheMainResult() {
        Store.loadSeedFile("calc/plancost.json");
        Map<String, Object> info = PlanCostCalcHelperExt.planCostCalcNew(Collections.singletonList(param("manuentryid", 10013L)));
        assertEquals("success", info.get("status"));
        // The copy for 10013 carries its own key column and order entry sequence 3.
        Map<String, Object> copy = PlanCostCalcHelperTest.results(10013L).get(0);
        assertEquals("material:13", copy.get("keycol"));
        assertEquals(3, copy.get("orderentryseq"));
        // Its datatype 1 total equals the main product's total for 10011.
        assertEquals(PlanCostCalcHelperTest.sum(PlanCostCalcHelperTest.rows(PlanCostCalcHelperTest.results(10011L).get(0), "1")),
            PlanCostCalcHelperTest.sum(PlanCostCalcHelperTest.rows(copy, "1")));
        // Exactly one effective result is written for the by-product key.
        assertEquals(1L, Store.rows("cad_calceffectiveresult").stream().filter(r -> "material:13".equals(r.get("keycol"))).count());

        // already in effect: nothing more to calculate
        Map<String, Object> again = PlanCostCalcHelperExt.planCostCalcNew(Collections.singletonList(param("manuentryid", 10013L)));
        assertEquals("没有需要计算的工单分录id。", again.get("msg"));
    }
}
