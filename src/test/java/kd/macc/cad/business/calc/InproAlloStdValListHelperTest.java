/*
 * Tests the standard value calculation for in-process allocation against seeded data. It also
 * checks that a running cost calculation on the same account blocks it.
 */
package kd.macc.cad.business.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;

class InproAlloStdValListHelperTest {

    @Test
    void standardValuesOfCustomDrivers() {
        Store.loadSeedFile("calc/inpro.json");
        assertEquals("引入成功3条数据。", InproAlloStdValListHelper.inproCal(100L, 900L, 202406L, "2"));
        // The seeded row 5 is gone after a successful run.
        assertNull(Store.row("cad_inproallocstdval", 5L));
        // driver 71 on CC61 per cost object (30 + 5 and 10); 72 reaches CC63 and CC65 through the standard for every center;
        // 73 has no cost object and is a driver of neither CC62 nor CC65 (only CC63 joins it), so its values are left out
        List<String> values = Store.rows("cad_inproallocstdval").stream()
            .map(r -> r.get("costcenter") + "/" + r.get("costdriver") + "/" + r.get("costobject") + "=" + ((BigDecimal) r.get("allocvalue")).toPlainString()
                + "/" + r.get("calmethod"))
            .sorted().collect(Collectors.toList());
        assertEquals(List.of("61/71/81=35/1", "61/71/82=10/1", "63/72/0=12/2"), values);
    }

    @Test
    void runningCalculationBlocksIt() {
        Store.loadSeedFile("calc/inpro.json");
        // Takes the CALCULATE mutex on account 900 first; taking it must succeed, which returns
        // null.
        assertNull(AcaMutexHelper.requireMutex(AcaMutexEnum.CALCULATE, 900L));
        try {
            assertEquals("当前成本账户正在执行成本计算，请稍后再试。", InproAlloStdValListHelper.inproCal(100L, 900L, 202406L, "2"));
            // Only the seeded row remains, so nothing was written or removed.
            assertEquals(1, Store.rows("cad_inproallocstdval").size());
        } finally {
            // Released in finally, because the held lock lives in a static map and would block
            // later runs.
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALCULATE, 900L);
        }
    }
}
