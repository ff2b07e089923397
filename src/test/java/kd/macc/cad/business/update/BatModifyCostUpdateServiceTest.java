/*
 * Drives the cost update service's entry points against seeded in-memory rows: batch-modified
 * prices, purchase prices, outsourcing prices and material cost info. It then checks the bills,
 * cost info, price-change rows and sync rows that each run leaves. Each test loads its seed first
 * and calls one service method. Where the update finishes in the background, the test waits with
 * Background.awaitAll before reading any result. Results are compared as sorted, joined text built
 * by the static helpers, which StorCostProcessorTest also imports, so row order never matters.
 */
package kd.macc.cad.business.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Background;
import kd.bos.standin.FormRecorder;
import kd.bos.standin.Store;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;

class BatModifyCostUpdateServiceTest {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so every test
     * gets its own service object.
     */
    private final BatModifyCostUpdateService service = new BatModifyCostUpdateService();

    /** Rows of the entity added by the run (ids above the seed's), each turned into text, sorted. */
    static String added(String entity, Function<Map<String, Object>, String> text) {
        // The 100000 cut-off is what tells run-written rows from seed rows. The cast means a row
        // whose id is not a Long throws ClassCastException, and a row without an id throws
        // NullPointerException on unboxing.
        return Store.rows(entity).stream().filter(r -> (Long) r.get("id") > 100000L).map(text).sorted().collect(Collectors.joining(","));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> entries(Map<String, Object> row, String entry) {
        // This is an unchecked cast of an entry field to its row list. A row lacking that entry
        // gives null, and the stream calls made on it then throw NullPointerException.
        return (List<Map<String, Object>>) row.get(entry);
    }

    static String num(Object v) {
        // stripTrailingZeros makes 10.650 and 10.65 read the same. toPlainString keeps 20 as "20"
        // rather than the 2E+1 that stripping alone would print.
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    private static String costInfos() {
        // Each new cost info becomes costtype/material=subelement:cost, with sub-elements joined
        // by "+", for example 302/501=601:6+602:1.5. Sub-elements keep their entry order; only
        // whole rows are sorted by added.
        return added("cad_matcostinfo", r -> r.get("costtype") + "/" + r.get("material") + "=" + entries(r, "entryentity").stream()
                .map(e -> e.get("subelement") + ":" + num(e.get("standardcost"))).collect(Collectors.joining("+")));
    }

    private static Map<String, Object> updateBill() {
        // Reads the first update bill, since the tests expect a run to create at most one. If the
        // run created none, this throws IndexOutOfBoundsException.
        return Store.rows("cad_costupdatenew").get(0);
    }

    @Test
    void twoBatchModifiedPricesRunToTheEnd() {
        Store.loadSeedFile("update/upd1-batmodify.json");
        // The null view and false last flag take the direct path, not the wizard path tested in
        // wizardPathOpensTheUpdateWizardInsteadOfUpdating.
        assertTrue(service.doUpdateByModifyCost(null, Arrays.asList(701L, 702L), 302L, null, 1001L, false));
        // The update finishes in the background, so every check below depends on this wait.
        Background.awaitAll();
        // 1.5 USD at 7.1 -> 10.65 in the cost type's currency
        assertEquals("10.65", num(Store.row("cad_batmodifyprice", 701L).get("price")));
        assertEquals("Y", updateBill().get("updatestatus"));
        assertEquals("batmodifyprice", updateBill().get("sourcepage"));
        // M1 under 302 gets the converted 10.65, and M2 gets 20, both under sub-element 601.
        assertEquals("302/501=601:10.65,302/502=601:20", costInfos());
        Map<String, Object> est = Store.rows("cad_costupdateestablished").get(0);
        // the old cost info of M1 ends where the new one starts: the time inventory accounting stopped syncing
        assertEquals(est.get("effecttime"), Store.row("cad_matcostinfo", 811L).get("expdate"));
        // Every new cost info row must start at the established bill's effect time. Any other row
        // contributes an "x" and breaks the match.
        assertEquals("501,502", added("cad_matcostinfo", r -> r.get("effectdate").equals(est.get("effecttime")) ? r.get("material").toString() : "x"));
        // Old to new price per material: M1 goes from 10 to 10.65, and M2 from 0 to 20.
        assertEquals("501:10->10.65,502:0->20", entries(est, "costupdateentry").stream()
                .map(e -> e.get("material") + ":" + num(e.get("oldprice")) + "->" + num(e.get("newprice"))).sorted().collect(Collectors.joining(",")));
        // stock of both warehouses revalued: M1 8 x 0.65, M2 2 x 20
        assertEquals("501:8:5.2,502:2:40", entries(est, "acctentry").stream()
                .map(e -> e.get("acctmaterial") + ":" + num(e.get("acctqty")) + ":" + num(e.get("acctdiffcost"))).sorted().collect(Collectors.joining(",")));
        // M1's 8 units split as 5 in warehouse 91 and 3 in 92. That gives 5 x 0.65 = 3.25 and 3 x
        // 0.65 = 1.95, which sum to the 5.2 of the account row.
        assertEquals("91/501:3.25,91/502:40,92/501:1.95", entries(est, "storagecostentry").stream()
                .map(e -> e.get("warehouse") + "/" + e.get("stormaterial") + ":" + num(e.get("diffcost"))).sorted().collect(Collectors.joining(",")));
        // One standard cost change row per material, matching the update entries above.
        assertEquals("501:10->10.65,502:0->20", added("cal_stdcostchange", r -> r.get("materialid") + ":" + num(r.get("oldprice")) + "->" + num(r.get("newprice"))));
        // Both materials' sync rows end unstopped once the update completes.
        assertEquals("501:false,502:false", added("cal_syncbizbill", r -> r.get("material") + ":" + r.get("stopped")));
        // the run released the update mutex of the target cost type
        assertNull(CalcMutexHelper.checkAndRequireXMutexAll("calc", Collections.singleton(302L)));
        // The check above took the mutex itself, so it is released here rather than left held.
        CalcMutexHelper.releaseXMutexAll("calc", Collections.singleton(302L));
    }

    @Test
    void duplicateSourceRowsAreRefusedBeforeAnyPriceIsTouched() {
        Store.loadSeedFile("update/upd1-duplicate.json");
        // The three source rows include a duplicate dimension, so the call throws instead of
        // returning false.
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.doUpdateByModifyCost(null, Arrays.asList(701L, 702L, 703L), 302L, null, 1001L, false));
        assertTrue(e.getMessage().contains("相同维度"));
        // Neither an update bill nor 703's price exists, so the duplicate check runs before both
        // are written.
        assertTrue(Store.rows("cad_costupdatenew").isEmpty());
        assertNull(Store.row("cad_batmodifyprice", 703L).get("price"));
    }

    @Test
    void rowsWithoutCostTypeMappingMakeNoBill() {
        Store.loadSeedFile("update/upd1-batmodify.json");
        // With cal_bd_costtypeorg emptied, the source rows map to no target. The call then returns
        // false and makes no bill.
        Store.rows("cal_bd_costtypeorg").clear();
        assertFalse(service.doUpdateByModifyCost(null, Arrays.asList(701L, 702L), 302L, null, 1001L, false));
        assertTrue(Store.rows("cad_costupdatenew").isEmpty());
        // the purchase-price calculation still ran for the source cost type
        assertEquals("10.65", num(Store.row("cad_batmodifyprice", 701L).get("price")));
    }

    @Test
    void missingExchangeRateStopsTheUpdate() {
        Store.loadSeedFile("update/upd1-batmodify.json");
        // With bd_exrate empty, the USD price cannot be converted, so the call throws and its
        // message must name the currency.
        Store.rows("bd_exrate").clear();
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.doUpdateByModifyCost(null, Arrays.asList(701L, 702L), 302L, null, 1001L, false));
        // The message is passed as the failure text, so a mismatch shows what was actually thrown.
        assertTrue(e.getMessage().contains("USD"), e.getMessage());
        // The failure comes before any update bill is written.
        assertTrue(Store.rows("cad_costupdatenew").isEmpty());
    }

    @Test
    void quickUpdateFromPurchasePrices() {
        Store.loadSeedFile("update/upd2-purprice.json");
        // An empty id list gives false, so only the second call produces the bill read below.
        assertFalse(service.doQuicklyUpdateByPurPrice(null, Collections.emptyList(), 302L, 1001L, false));
        assertTrue(service.doQuicklyUpdateByPurPrice(null, Arrays.asList(711L, 712L), 302L, 1001L, false));
        Background.awaitAll();
        // Purchase price 711 is recalculated to 17.5, and that value becomes M1's new cost.
        assertEquals("17.5", num(Store.row("cad_purprices", 711L).get("price")));
        assertEquals("Y", updateBill().get("updatestatus"));
        assertEquals("302/501=601:17.5,302/502=601:8", costInfos());
        // only M2 has stock
        assertEquals("502:0->8", added("cal_stdcostchange", r -> r.get("materialid") + ":" + num(r.get("oldprice")) + "->" + num(r.get("newprice"))));
    }

    @Test
    void wizardPathOpensTheUpdateWizardInsteadOfUpdating() {
        Store.loadSeedFile("update/upd2-purprice.json");
        FormRecorder view = new FormRecorder();
        // A view plus true as the last argument takes the wizard path. The bill is created but
        // left unstarted with status N.
        assertTrue(service.doQuicklyUpdateByPurPrice(view, Arrays.asList(711L, 712L), 302L, 1001L, true));
        Background.awaitAll();
        assertEquals("N", updateBill().get("updatestatus"));
        // The wizard receives the source row ids and a one-element list holding the new bill's id.
        Map<String, Object> params = view.shownForms.get(0).getCustomParams();
        assertEquals("cad_costupdatewizard", view.shownForms.get(0).getFormId());
        assertEquals(Arrays.asList(711L, 712L), params.get("toUpdatePKs"));
        assertEquals(Collections.singletonList(updateBill().get("id")), params.get("costUpdatePrimaryKey"));
        // Nothing is written to cad_matcostinfo, because the update itself is left to the wizard.
        assertTrue(Store.rows("cad_matcostinfo").isEmpty());
    }

    @Test
    void outsourcingPricesCopiedToTargetAndAttachedCostType() {
        Store.loadSeedFile("update/upd3-outprice.json");
        // Outsourcing prices go to target 302 and attached 303. No Background.awaitAll follows, so
        // the copies must already exist when the call returns.
        assertTrue(service.doQuicklyUpdateByOutPrice(null, Arrays.asList(721L, 722L), 302L, Collections.singletonList(303L), 1001L, false));
        // the target updates by period: copies start, and the target's old price ends, at the period start
        assertEquals("302/501:3:1,302/502:4:0,303/501:3:1,303/502:4:0", added("cad_outsourceprice",
                r -> r.get("costtype") + "/" + r.get("material") + ":" + num(r.get("price")) + ":" + entries(r, "entryentity").size()));
        assertEquals(kd.macc.cad.common.utils.DateUtils.parseShortDate("2026-01-01"), Store.row("cad_outsourceprice", 731L).get("expdate"));
        // Every row written by the run starts exactly where row 731 now ends, leaving no gap or
        // overlap.
        assertTrue(Store.rows("cad_outsourceprice").stream().filter(r -> (Long) r.get("id") > 100000L)
                .allMatch(r -> r.get("effectdate").equals(Store.row("cad_outsourceprice", 731L).get("expdate"))));
        // This path writes prices directly and creates no update bill.
        assertTrue(Store.rows("cad_costupdatenew").isEmpty());
    }

    @Test
    void updateFromMaterialCostInfoOfTargetAndAttachedCostType() {
        Store.loadSeedFile("update/upd4-matcostinfo.json");
        // Source rows 821 and 822 are existing cost infos, and their costs go to 302 and to the
        // attached 303.
        assertTrue(service.doUpdateByMatCostInfo(null, Arrays.asList(821L, 822L), 302L, Collections.singletonList(303L), 1001L, false));
        Background.awaitAll();
        // Each cost type gets M1 with 601 at 6 and 602 at 1.5, and M2 with 601 at 4.
        assertEquals("302/501=601:6+602:1.5,302/502=601:4,303/501=601:6+602:1.5,303/502=601:4", costInfos());
        Map<String, Object> est = Store.rows("cad_costupdateestablished").get(0);
        // There are 6 entries: two cost types times three material/sub-element pairs (501/601,
        // 501/602 and 502/601).
        assertEquals(6, entries(est, "costupdateentry").size());
        // lot is a dimension: stock of lot L9 is no stock of keycol material+L1; M2 is stocked under the attached cost type
        assertEquals("200/501/601:5:5,200/501/602:5:7.5,201/502/601:1:4", entries(est, "acctentry").stream()
                .map(e -> e.get("acctcostaccount") + "/" + e.get("acctmaterial") + "/" + e.get("acctsubelement") + ":" + num(e.get("acctqty")) + ":"
                        + num(e.get("acctdiffcost"))).sorted().collect(Collectors.joining(",")));
        // Change rows appear only where there is stock: M1 under the target cost type, M2 under
        // the attached one.
        assertEquals("302/501/601,302/501/602,303/502/601", added("cal_stdcostchange",
                r -> r.get("costtype") + "/" + r.get("materialid") + "/" + r.get("subelementid")));
    }

    @Test
    void busyCostTypeLeavesTheBillUnstarted() {
        Store.loadSeedFile("update/upd4-matcostinfo.json");
        // The test takes the calc mutex of 302 first, so the update finds its cost type busy.
        assertNull(CalcMutexHelper.checkAndRequireXMutexAll("calc", Collections.singleton(302L)));
        try {
            // This is the five-argument overload, with no attached cost types. It returns false
            // because the mutex is held.
            assertFalse(service.doUpdateByMatCostInfo(null, Arrays.asList(821L, 822L), 302L, 1001L, false));
            Background.awaitAll();
            // The bill is still created but stays at N, never started.
            assertEquals("N", updateBill().get("updatestatus"));
        } finally {
            // Released in finally, so a failed assertion cannot leave 302 locked for later tests.
            CalcMutexHelper.releaseXMutexAll("calc", Collections.singleton(302L));
        }
    }

    @Test
    void failedUpdateRollsBackRestartsSyncAndFreesTheMutex() {
        Store.loadSeedFile("update/upd4-matcostinfo.json");
        // Removing cad_keycol row 802 makes the background update fail part-way.
        Store.rows("cad_keycol").removeIf(r -> Long.valueOf(802L).equals(r.get("id")));
        // The call still returns true; the failure only shows later, in the bill status.
        assertTrue(service.doUpdateByMatCostInfo(null, Arrays.asList(821L, 822L), 302L, 1001L, false));
        Background.awaitAll();
        // F marks the failed run, and no established bill remains afterwards.
        assertEquals("F", updateBill().get("updatestatus"));
        assertTrue(Store.rows("cad_costupdateestablished").isEmpty());
        // M1 was stopped before the failure and syncs again; its old cost info is kept
        assertTrue(Store.rows("cal_syncbizbill").stream().anyMatch(r -> Long.valueOf(501L).equals(r.get("material")) && Boolean.FALSE.equals(r.get("stopped"))));
        // The far-future expiry shows that M1's old cost info was not cut at the new effect time.
        assertEquals(kd.macc.cad.common.utils.DateUtils.parseShortDate("2999-12-31"), Store.row("cad_matcostinfo", 811L).get("expdate"));
        // The mutex is free again after the failure. This check takes it, hence the release on the
        // next line.
        assertNull(CalcMutexHelper.checkAndRequireXMutexAll("calc", Collections.singleton(302L)));
        CalcMutexHelper.releaseXMutexAll("calc", Collections.singleton(302L));
    }
}
