/*
 * Walks auxiliary production fee allocation bills through import, allocation, confirmation and
 * unconfirmation on seeded tables. It reuses the parameter and row helpers of the non-production
 * test. Confirming a public auxiliary bill creates a related bill for the receiving power center.
 * Unconfirming both bills removes that derived bill in background and returns the public bill to
 * status "1". The other tests cover the algebraic settlement between auxiliary centers and the
 * refusal to unconfirm once a downstream bill has a voucher.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Background;
import kd.bos.standin.Store;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;

class MfgFeeAuxProdAllocServiceTest {

    private final MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();

    /**
     * Flattens every sub entry of every com entry into "center=outamount" pairs in stored order;
     * toPlainString keeps the scale, so an amount of 80 at scale 2 prints as 80.00.
     */
    private static String outAmounts(long billId) {
        return entries("cad_auxprodalloc", billId, "comentity").stream()
                .flatMap(c -> ((List<Map<String, Object>>) c.get("comsubentity")).stream())
                .map(s -> s.get("subcostcenter") + "=" + ((BigDecimal) s.get("suboutamt")).toPlainString()).collect(Collectors.joining(","));
    }

    @Test
    void importAllocateConfirmUnconfirm() {
        Store.loadSeedFile("feealloc/aux.json");
        // With no cost center in scope, the import is refused and the expected message comes back
        // under the Error key.
        ExecuteResult missing = service.feeAllocAuxProdImport(param("cad_auxprodalloc"), null);
        assertEquals("存在【Repair】未设置成本中心间分配标准，不能进行引入操作。", missing.getFalseInfo().get("Error"));

        MfgFeeAllocImportParam scope = param("cad_auxprodalloc");
        // Adding centers 601 and 602 to the scope lets the single public bill be imported.
        scope.getImportCostCenterIds().addAll(Arrays.asList(601L, 602L));
        assertEquals(1, service.feeAllocAuxProdImport(scope, null).getSuccessQty());
        Map<String, Object> pub = Store.rows("cad_auxprodalloc").get(0);
        long pubId = (Long) pub.get("id");
        assertEquals(Boolean.TRUE, pub.get("publicaux"));

        service.doSelectAlloc(Collections.singletonList(pubId), "sca", null, false);
        // The three out amounts total 400: 80 + 200 + 120.
        assertEquals("601=80.00,701=200.00,702=120.00", outAmounts(pubId));

        // confirming the public bill imports the related-work bill of the power center: its fee,
        // its non-production share and the steam it got from the public bill
        Store.rows("cad_mfgfeebill").removeIf(r -> r.get("id").equals(1013L));
        assertEquals(Collections.emptyList(), service.doSelectConfirm(Collections.singletonList(pubId), "sca", "cad_auxprodalloc"));
        assertEquals("2", row("cad_auxprodalloc", pubId).get("allocstatus"));
        // The related bill is found as the only row whose id differs from the public bill's id.
        Map<String, Object> power = Store.rows("cad_auxprodalloc").stream().filter(r -> !r.get("id").equals(pubId)).findFirst().get();
        long powerId = (Long) power.get("id");
        assertEquals(0, new BigDecimal("1080").compareTo((BigDecimal) power.get("amount")));

        service.doSelectAlloc(Collections.singletonList(powerId), "sca", null, false);
        // direct method: the steam center (auxiliary) gets no share
        assertEquals("701=720.00,702=360.00", outAmounts(powerId));
        assertEquals(Collections.emptyList(), service.doSelectConfirm(Collections.singletonList(powerId), "sca", "cad_auxprodalloc"));

        // The derived bill is deleted in background, so the checks run only after awaitAll.
        assertEquals(Collections.emptyList(), service.doSelectUnConfirm(Arrays.asList(pubId, powerId), "sca", "cad_auxprodalloc"));
        Background.awaitAll();
        assertEquals("1", row("cad_auxprodalloc", pubId).get("allocstatus"));
        assertNull(row("cad_auxprodalloc", powerId));
    }

    @Test
    void algebraSettlesTheServicesBetweenAuxiliaryCenters() {
        Store.loadSeedFile("feealloc/aux-alloc.json");
        assertEquals("1", service.doSelectAlloc(Collections.singletonList(4101L), "sca", null, false).getAllocStatus());
        // X601 = 1000 + X603/4, X603 = 150 + X601/10: 601 carries out 0.9 X601, 603 0.75 X603
        assertEquals("603=0,701=638.46,702=319.23", outAmounts(4102L));
        assertEquals("601=0,701=192.31", outAmounts(4103L));
    }

    @Test
    void unconfirmIsRefusedWhenADownstreamBillHasAVoucher() {
        Store.loadSeedFile("feealloc/aux-unconfirm.json");
        // A voucher number on downstream basic bill 5101 makes unconfirm refuse; the auxiliary
        // bill keeps status "2" and the basic bill stays.
        row("cad_basicalloc", 5101L).put("vouchernum", "V-1");
        List<String> errors = service.doSelectUnConfirm(Collections.singletonList(4102L), "sca", "cad_auxprodalloc");
        assertEquals(Collections.singletonList("下游分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。"), errors);
        assertEquals("2", row("cad_auxprodalloc", 4102L).get("allocstatus"));
        assertTrue(row("cad_basicalloc", 5101L) != null);
    }
}
