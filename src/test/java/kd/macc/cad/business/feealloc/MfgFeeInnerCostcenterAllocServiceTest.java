/*
 * Covers the allocation of fees inside a cost center to cost objects. Import creates one bill per
 * receiving center and source type; a fee that already names a cost object is marked for direct
 * allocation. Allocation writes cost object shares and a calculation report, and deletion removes
 * both in background. A delta run imports only the differences against what was collected before,
 * and a missing sub-element relation stops the import before anything is written.
 */
package kd.macc.cad.business.feealloc;

import static kd.macc.cad.business.feealloc.MfgFeeNonProdAllocServiceTest.entries;
import static kd.macc.cad.business.feealloc.MfgFeeNonProdAllocServiceTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Background;
import kd.bos.standin.Store;
import kd.macc.cad.common.output.MfgAllocResult;

class MfgFeeInnerCostcenterAllocServiceTest {

    private final MfgFeeInnerCostcenterAllocService service = new MfgFeeInnerCostcenterAllocService();

    /**
     * Encodes each imported bill (id above 100000) as center, source type plus amount for each
     * source entry, and the directalloc flag, then sorts the strings so the comparison does not
     * depend on creation order.
     */
    private static String bills() {
        return Store.rows("cad_mfgfeeallocco").stream().filter(r -> (Long) r.get("id") > 100000L)
                .map(r -> r.get("benefcostcenter") + ":" + ((List<Map<String, Object>>) r.get("srcexpentry")).stream()
                        .map(s -> s.get("srctype") + "" + ((BigDecimal) s.get("colamt")).toPlainString()).collect(Collectors.joining()) + ":" + r.get("directalloc"))
                .sorted().collect(Collectors.joining(","));
    }

    /**
     * Lists the cost object shares of one bill as "object=amount" in stored order.
     */
    private static String shares(long id) {
        return entries("cad_mfgfeeallocco", id, "entryentity").stream()
                .map(e -> e.get("costobject") + "=" + ((BigDecimal) e.get("amount")).toPlainString()).collect(Collectors.joining(","));
    }

    @Test
    void importAllocateDelete() {
        Store.loadSeedFile("feealloc/inner.json");
        // Four bills are expected: A and D for each of centers 701 and 702.
        assertEquals(4, service.feeAllocInnerCostcenterImport(param("cad_mfgfeeallocco"), null).getSuccessQty());
        // fee of a center without basic standard (A), basic results (D), and the fee with a cost object, allocated directly
        assertEquals("701:A50:true,701:D350:false,702:A300:false,702:D150:false", bills());
        List<Long> ids = Store.rows("cad_mfgfeeallocco").stream().map(r -> (Long) r.get("id")).collect(Collectors.toList());
        long direct = Store.rows("cad_mfgfeeallocco").stream().filter(r -> Boolean.TRUE.equals(r.get("directalloc"))).map(r -> (Long) r.get("id")).findFirst().get();
        long basic701 = Store.rows("cad_mfgfeeallocco").stream().filter(r -> r.get("benefcostcenter").equals(701L) && Boolean.FALSE.equals(r.get("directalloc")))
                .map(r -> (Long) r.get("id")).findFirst().get();

        // The run as a whole reports "3" with one verify message, yet the 701 bills still receive
        // their shares.
        MfgAllocResult result = service.doAlloc(ids, "sca", null);
        assertEquals("3", result.getAllocStatus());
        assertEquals(1, result.getVerifyMsgs().size());
        // 350 is split 140:210, that is 40:60.
        assertEquals("9001=140.00,9002=210.00", shares(basic701));
        // The direct bill passes its 50 unchanged to its own cost object, at scale 0.
        assertEquals("9001=50", shares(direct));
        assertTrue(Store.row("cad_alloccalcreport", basic701) != null);

        // Both the bills and their calculation reports are removed in background, so the checks
        // wait on awaitAll.
        service.deleteInnerCostcenterBills(param("cad_mfgfeeallocco"));
        Background.awaitAll();
        assertTrue(Store.rows("cad_mfgfeeallocco").isEmpty());
        assertTrue(Store.rows("cad_alloccalcreport").isEmpty());
    }

    @Test
    void aDeltaRunImportsOnlyTheDifferences() {
        Store.loadSeedFile("feealloc/inner-delta.json");
        // Only two difference bills are expected, not a full re-import.
        assertEquals(2, service.feeAllocInnerCostcenterImport(param("cad_mfgfeeallocco"), null).getSuccessQty());
        // the fee grew from 300 to 360; the fee with a cost object is gone and is reversed on its cost object
        assertEquals("701:A-50:true,702:A60:false", bills());
    }

    @Test
    void anExpenseItemWithoutSubElementStopsTheImport() {
        Store.loadSeedFile("feealloc/inner.json");
        // Removing the sub-element relation for expense item 804 refuses the whole import, and no
        // bill is written.
        Store.rows("cad_subelementexpense").removeIf(r -> r.get("expenseitem").equals(804L));
        assertEquals("导入失败，【E04/Consumables】没有在成本子要素与费用项目关系表维护对应的成本子要素。",
                service.feeAllocInnerCostcenterImport(param("cad_mfgfeeallocco"), null).getFalseInfo().get("Error"));
        assertTrue(Store.rows("cad_mfgfeeallocco").isEmpty());
    }
}
