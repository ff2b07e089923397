/*
 * Calls the storage-cost steps of StorCostProcessor one at a time on seeded update bill 1201 and
 * its established bill 1301. The steps are building the stock tabs, stopping sync, pushing changed
 * prices and restarting sync. Bills are read as DynamicObjects through BusinessDataServiceHelper.
 * Results are compared as sorted text using the added and num helpers of
 * BatModifyCostUpdateServiceTest. The second test calls the steps in the order stop, push, start.
 */
package kd.macc.cad.business.update;

import static kd.macc.cad.business.update.BatModifyCostUpdateServiceTest.added;
import static kd.macc.cad.business.update.BatModifyCostUpdateServiceTest.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

class StorCostProcessorTest {

    private final StorCostProcessor processor = new StorCostProcessor();

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void stockTabsOfTargetAndAttachedCostType() {
        Store.loadSeedFile("update/upd56-storcost.json");
        DynamicObject est = load(1301L, "cad_costupdateestablished");
        // Fills est's acctentry and storagecostentry from the bill; est is then read in memory
        // without being saved.
        processor.genStorageCostInfo(load(1201L, "cad_costupdatenew"), est);
        // per cost account: M1 5+2 for both sub-elements of the target, M2 under the attached cost type
        assertEquals("200/501/601:7:14,200/501/602:7:0,201/502/601:4:4", est.getDynamicObjectCollection("acctentry").stream()
                .map(e -> e.getLong("acctcostaccount_id") + "/" + e.getLong("acctmaterial_id") + "/" + e.getLong("acctsubelement_id") + ":"
                        + num(e.getBigDecimal("acctqty")) + ":" + num(e.getBigDecimal("acctdiffcost"))).sorted().collect(Collectors.joining(",")));
        // For M1 under 601, the difference is 10 in warehouse 91 and 4 in 92, that is 5 and 2
        // units at 2 each, which sum to the 14 of account 200. Sub-element 602 has no difference.
        assertEquals("91/501/601:10,91/501/602:0,92/501/601:4,92/501/602:0,93/502/601:4", est.getDynamicObjectCollection("storagecostentry").stream()
                .map(e -> e.getLong("warehouse_id") + "/" + e.getLong("stormaterial_id") + "/" + e.getLong("storsubelement_id") + ":"
                        + num(e.getBigDecimal("diffcost"))).sorted().collect(Collectors.joining(",")));
        // Building the tabs leaves the bill number E1 unchanged.
        assertEquals("E1", est.getString("billno"));
    }

    @Test
    void onlyChangedPricesArePushedAndSyncStopsAndRestarts() {
        Store.loadSeedFile("update/upd56-storcost.json");
        DynamicObject bill = load(1201L, "cad_costupdatenew");
        DynamicObject est = load(1301L, "cad_costupdateestablished");
        // Returns a success flag, an effect time and a text. Date(0) is the time passed in as the
        // fallback.
        ThreeTuple<Boolean, Date, String> stopped = processor.stopSyncBizBill(bill, est, new Date(0));
        assertTrue(stopped.item1);
        // The returned time has no millisecond part.
        assertEquals(0, stopped.item2.getTime() % 1000);
        // Only M1 gets a stopped sync row at this point.
        assertEquals("501:true", added("cal_syncbizbill", r -> r.get("material") + ":" + r.get("stopped")));
        assertTrue(processor.updateStorCostByMul(bill, est).item1);
        // Only changed prices are pushed: 601 of M1 under 302, and 601 of M2 under 303. 501/602
        // kept its price and has no row.
        assertEquals("302/501/601:10->12,303/502/601:3->4", added("cal_stdcostchange", r -> r.get("costtype") + "/" + r.get("materialid") + "/"
                + r.get("subelementid") + ":" + num(r.get("oldprice")) + "->" + num(r.get("newprice"))));
        // the failed keycol's material restarts too
        assertTrue(processor.startSyncBizBill(est, Collections.singleton(802L)).item1);
        // Both materials now have sync restarted.
        assertEquals("501:false,502:false", added("cal_syncbizbill", r -> r.get("material") + ":" + r.get("stopped")));
    }

    @Test
    void materialsWithoutTargetCostInfoKeepTheGivenEffectTime() {
        Store.loadSeedFile("update/upd56-storcost.json");
        // With no cost info for the target, no material supplies an effect time of its own.
        Store.rows("cad_matcostinfo").clear();
        Date given = new Date(1234567L);
        ThreeTuple<Boolean, Date, String> stopped = processor.stopSyncBizBill(load(1201L, "cad_costupdatenew"), load(1301L, "cad_costupdateestablished"), given);
        assertTrue(stopped.item1);
        // 1234567 ms keeps its 567 ms part, so the given time comes back as is rather than
        // truncated to whole seconds.
        assertEquals(given, stopped.item2);
        // No sync row is written.
        assertTrue(Store.rows("cal_syncbizbill").isEmpty());
    }
}
