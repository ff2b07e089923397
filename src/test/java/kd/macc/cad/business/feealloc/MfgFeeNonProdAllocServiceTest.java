/*
 * Tests non-production fee allocation end to end: import, proportional allocation, confirmation
 * and unconfirmation by plan period, and cascading deletion of unconfirmed downstream bills. It
 * also owns the package-level helpers param, row and entries that the auxiliary, basic and inner
 * allocation tests import statically.
 */
package kd.macc.cad.business.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Background;
import kd.bos.standin.Store;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

class MfgFeeNonProdAllocServiceTest {

    private final MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();

    /**
     * Builds a scope for org 100, cost account 10, period 202601 and app "sca"; the cost center id
     * list starts empty, and callers add to it.
     */
    static MfgFeeAllocImportParam param(String entity) {
        MfgFeeAllocImportParam p = new MfgFeeAllocImportParam();
        p.setOrg(100L);
        p.setCostaccount(10L);
        p.setPeriod(202601L);
        p.setAppnum("sca");
        p.setEntityType(entity);
        return p;
    }

    static Map<String, Object> row(String entity, long id) {
        return Store.row(entity, id);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> entries(String entity, long id, String entry) {
        return (List<Map<String, Object>>) row(entity, id).get(entry);
    }

    @Test
    void importAllocateConfirmUnconfirmDelete() {
        Store.loadSeedFile("feealloc/nonprod.json");
        ExecuteResult imported = service.feeAllocNonProdImport(param("cad_nonprodalloc"), null);
        assertEquals(2, imported.getSuccessQty());
        // One imported bill is expected to hold 1200, compared with compareTo so that scale
        // differences do not matter.
        assertTrue(Store.rows("cad_nonprodalloc").stream().anyMatch(r -> new BigDecimal("1200").compareTo((BigDecimal) r.get("amount")) == 0));

        // Bill 2003 is already allocated and is reported as such, while 2001 is allocated and the
        // run status is "1".
        MfgAllocResult alloc = service.doAlloc(Arrays.asList(2001L, 2003L), "sca", null, false, 0L);
        assertEquals("1", alloc.getAllocStatus());
        assertEquals(Collections.singletonList("NP3:单据已分配，不能再分配。"), alloc.getVerifyMsgs());
        List<Map<String, Object>> shares = entries("cad_nonprodalloc", 2001L, "entryentity");
        assertEquals(Arrays.asList(601L, 701L, 702L), shares.stream().map(e -> e.get("benefcostcenter")).collect(Collectors.toList()));
        // 1000 by 3:5:4, the rounding rest on the last share
        assertEquals(Arrays.asList("250.00", "416.67", "333.33"),
                shares.stream().map(e -> ((BigDecimal) e.get("allocamt")).toPlainString()).collect(Collectors.toList()));
        assertEquals("1", row("cad_nonprodalloc", 2001L).get("allocstatus"));

        // A successful confirm leaves verifyMsgs null, and sets allocstatus "2" and billstatus
        // "C".
        assertNull(service.doConfirmByPlanPeriod(Collections.singletonMap(202601L, Arrays.asList(2001L)), "sca", null, false).getVerifyMsgs());
        assertEquals("2", row("cad_nonprodalloc", 2001L).get("allocstatus"));
        assertEquals("C", row("cad_nonprodalloc", 2001L).get("billstatus"));
        service.doUnConfirmByPlanPeriod(Collections.singletonMap(202601L, Arrays.asList(2001L)), "sca", null, false);
        assertEquals("1", row("cad_nonprodalloc", 2001L).get("allocstatus"));

        MfgFeeAllocImportParam scope = param("cad_nonprodalloc");
        scope.getImportCostCenterIds().add(502L);
        // Scoped to center 502 with true, the deletion removes bill 2003 but keeps 2001.
        service.deleteNonProdAndRelaBills(scope, true);
        Background.awaitAll();
        assertNull(row("cad_nonprodalloc", 2003L));
        assertTrue(row("cad_nonprodalloc", 2001L) != null);
        // NP3 (confirmed) reaches an auxiliary and a basic cost center: their unconfirmed bills go
        assertNull(row("cad_auxprodalloc", 4001L));
        // Auxiliary bill 4002 is kept, unlike 4001.
        assertTrue(row("cad_auxprodalloc", 4002L) != null);
        assertNull(row("cad_basicalloc", 5001L));
        assertNull(row("cad_mfgfeeallocco", 6001L));
    }

    @Test
    void disabledDriverStopsTheImport() {
        Store.loadSeedFile("feealloc/nonprod.json");
        // Disabling cost driver 32 refuses the import with zero bills created.
        Store.row("cad_costdriver", 32L).put("enable", "0");
        ExecuteResult result = service.feeAllocNonProdImport(param("cad_nonprodalloc"), null);
        assertEquals("导入失败，“Warehouse”下【E02/Rent】需要重新维护对应的分配标准。", result.getFalseInfo().get("Error"));
        assertEquals(0, result.getSuccessQty());
    }

    @Test
    void planAllocationByPeriodSkipsClosedPeriodsAndFailsWithoutDriverValues() {
        Store.loadSeedFile("feealloc/nonprod.json");
        // Pointing plan bill 3001 at driver 99 leaves it without driver values, so it stays "0";
        // bill 3002 is reported for its closed period, and the run returns "3".
        Store.row("cad_plannonprodalloc", 3001L).put("costdriver", 99L);
        MfgAllocResult result = service.doAllocByPlanPeriod(Arrays.asList(3001L, 3002L), "sca", null, true, 9L);
        assertEquals("3", result.getAllocStatus());
        assertEquals(Collections.singletonList("PNP2:计划方案的当前期间已关账，不允许进行操作。"), result.getVerifyMsgs());
        assertEquals("0", row("cad_plannonprodalloc", 3001L).get("allocstatus"));
    }
}
