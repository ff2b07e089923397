/*
 * Drives basic cost center allocation bills through import, allocation, confirmation by plan
 * period, unconfirmation and deletion. The import takes both fee bills (source type "A") and bills
 * derived from auxiliary bill 4102 (source type "B"). Allocation splits each bill by the basic
 * centers' machine-hour standard. The remaining tests check that the standard validation reports a
 * fee lacking a standard, and that allocation fails when no basic receiver exists.
 */
package kd.macc.cad.business.feealloc;

import static kd.macc.cad.business.feealloc.MfgFeeNonProdAllocServiceTest.entries;
import static kd.macc.cad.business.feealloc.MfgFeeNonProdAllocServiceTest.param;
import static kd.macc.cad.business.feealloc.MfgFeeNonProdAllocServiceTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Background;
import kd.bos.standin.Store;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

class MfgFeeBasicAllocServiceTest {

    private final MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();

    /**
     * Limits the import to centers 701 and 710; each call returns a fresh parameter, so the list
     * never accumulates.
     */
    private static MfgFeeAllocImportParam scope() {
        MfgFeeAllocImportParam p = param("cad_basicalloc");
        p.getImportCostCenterIds().addAll(Arrays.asList(701L, 710L));
        return p;
    }

    /**
     * Renders rows as "center=amount" in list order, with the column names passed in because they
     * differ between main and sub entries.
     */
    private static String shares(List<Map<String, Object>> rows, String center, String amount) {
        return rows.stream()
                .map(e -> e.get(center) + "=" + ((BigDecimal) e.get(amount)).toPlainString()).collect(Collectors.joining(","));
    }

    @Test
    @SuppressWarnings("unchecked")
    void importAllocateConfirmUnconfirmDelete() {
        Store.loadSeedFile("feealloc/basic.json");
        // Without a cost center scope the import is refused, and the expected message comes back
        // under Error.
        assertEquals("导入失败，“WS2/Workshop 2”维护了多个分配标准。",
                service.doImport(param("cad_basicalloc"), null, "2026-01", 1).getFalseInfo().get("Error"));

        assertEquals(3, service.doImport(scope(), null, "2026-01", 1).getSuccessQty());
        // Ids above 100000 select the bills created by the import and leave out the seeded ones.
        List<Long> ids = Store.rows("cad_basicalloc").stream().map(r -> (Long) r.get("id")).filter(id -> id > 100000L).collect(Collectors.toList());
        // Source type "B" marks the bill built from auxiliary bill 4102.
        Map<String, Object> fromAux = Store.rows("cad_basicalloc").stream().filter(r -> "B".equals(r.get("srcbilltype")) && ids.contains(r.get("id"))).findFirst().get();
        assertEquals(4102L, fromAux.get("srcbillid"));

        assertEquals("1", service.doAlloc(ids, "sca", null, false, 0L).getAllocStatus());
        // pool 500 and non-production 200 by machine hours 70:30 of the basic centers (the power center is left out)
        Set<String> results = ids.stream().filter(id -> "A".equals(row("cad_basicalloc", id).get("srcbilltype")))
                .map(id -> shares(entries("cad_basicalloc", id, "entryentity"), "entrycostcenter", "entryamount")).collect(Collectors.toSet());
        // Compared as a set because the order of the imported bills is not fixed: 500 × 0.7 = 350
        // and 200 × 0.7 = 140.
        assertEquals(new HashSet<>(Arrays.asList("701=350.00,702=150.00", "701=140.00,702=60.00")), results);
        List<Map<String, Object>> sub = (List<Map<String, Object>>) entries("cad_basicalloc", (Long) fromAux.get("id"), "comentity").get(0).get("comsubentity");
        // The auxiliary share of 720 splits as 720 × 0.7 = 504 and 720 × 0.3 = 216.
        assertEquals("701=504.00,702=216.00", shares(sub, "subcostcenter", "subamt"));

        service.doConfirmByPlanPeriod(Collections.singletonMap(202601L, ids), "sca", null, false);
        assertEquals("2", row("cad_basicalloc", ids.get(0)).get("allocstatus"));
        // Only the first bill is unconfirmed, and it returns to status "1".
        service.doUnConfirmByPlanPeriod(Collections.singletonMap(202601L, ids.subList(0, 1)), "sca", null, false);
        assertEquals("1", row("cad_basicalloc", ids.get(0)).get("allocstatus"));

        service.delRelateBills(param("cad_basicalloc"), false);
        // Deletion finishes in background; inner cost center bill 6201 is removed along with the
        // basic bills.
        Background.awaitAll();
        assertTrue(Store.rows("cad_basicalloc").isEmpty());
        assertNull(row("cad_mfgfeeallocco", 6201L));
    }

    @Test
    void aFeeWithoutStandardOnACenterWithStandardsIsReported() {
        Store.loadSeedFile("feealloc/basic.json");
        // Adds an allocation-mode "C" fee for expense item 801 on center 710; no standard is
        // maintained for it.
        Store.rows("cad_mfgfeebill").add(new java.util.HashMap<>(Map.of("id", 1022L, "billno", "F22", "org", 100L, "costaccount", 10L,
                "period", 202601L, "appnum", "sca", "allocmold", "C", "costcenter", 710L, "expenseitem", 801L, "totalamount", BigDecimal.TEN)));
        Set<String> errors = new HashSet<>();
        // validateAllocStand returns the message and also collects it into errors, which holds
        // exactly one entry.
        assertEquals("“Plant pool”下【E01/Office】未维护分配标准，请检查成本中心间分配标准。", service.validateAllocStand(scope(), errors));
        assertEquals(1, errors.size());
    }

    @Test
    void aBillWithoutBasicReceiversFails() {
        Store.loadSeedFile("feealloc/basic.json");
        // With orgduty 5 on both basic centers, bill 5201 finds no receiver, so allocation returns
        // "3" and the bill stays at "0".
        Store.row("bos_costcenter", 702L).put("orgduty", 5L);
        Store.row("bos_costcenter", 701L).put("orgduty", 5L);
        assertEquals("3", service.doAlloc(Collections.singletonList(5201L), "sca", null, false, 0L).getAllocStatus());
        assertEquals("0", row("cad_basicalloc", 5201L).get("allocstatus"));
    }
}
