/*
 * Exercises the purchase-price pricing plugin on seeded price data. Each test reloads the seed
 * file, edits a few rows through row() or Store, then calls pricingPluginCall via price(). The
 * call always uses org 100, cost type 302, calc rule 401 and app "sca". Results are compared as
 * the sorted text from prices(). Because every test reloads the seed first, a row edit only
 * affects the test that makes it.
 */
package kd.macc.cad.business.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.macc.cad.common.price.PricePluginPojo;

class PurchasePriceForPurPricesTest {

    /**
     * Renders each result as material=amount[supplier@quota:unitprice,...], with "m" after a
     * manual price. Trailing zeros are stripped so 11.60 and 11.6 compare equal, and entries are
     * sorted so the assertion does not depend on result order.
     */
    private static String prices(List<PricePluginPojo> res) {
        return res.stream().map(p -> p.getMaterialId() + "=" + p.getAmount().stripTrailingZeros().toPlainString() + "["
                + p.getSuppliers().stream().map(s -> s.getSupplierId() + "@" + s.getQuoaratio().stripTrailingZeros().toPlainString() + ":"
                + s.getUnitPrice().stripTrailingZeros().toPlainString() + (s.isManualPrice() ? "m" : "")).collect(Collectors.joining(","))
                + "]").sorted().collect(Collectors.joining(" "));
    }

    private static List<PricePluginPojo> price() {
        // Cost type 302 and calc rule 401 are the rows the BOM-rule and manual-price tests edit,
        // so those edits reach this call.
        return new PurchasePriceForPurPrices().pricingPluginCall("cad_purprices", 100L, 302L, 401L, "sca", new HashMap<>());
    }

    private static Map<String, Object> row(String entity, long id) {
        return Store.row(entity, id);
    }

    @Test
    void twoMaterialsFromTwoSuppliersByQuota() {
        Store.loadSeedFile("price/prc1-purprices.json");
        List<PricePluginPojo> res = price();
        // M1: 10 x 60% + (2 USD x 7) x 40%; M2: S2 has no price, S1 takes the whole quota; M3 is made in house (BOM setting A)
        assertEquals("501=11.6[1101@60:10,1102@40:14] 502=5[1101@100:5]", prices(res));
        // The cost detail of the first result carries element 10001 and sub-element 601, as given
        // by the seed data.
        assertEquals(10001L, res.get(0).getCostInfoDetailList().get(0).getElement());
        assertEquals(601L, res.get(0).getCostInfoDetailList().get(0).getSubElement());
    }

    /** Quotas that do not add up to 100 are scaled to 100 unrounded: 30 and 30 weigh the same. */
    @Test
    @SuppressWarnings("unchecked")
    void quotasScaledToAHundred() {
        Store.loadSeedFile("price/prc1-purprices.json");
        ((List<Map<String, Object>>) row("cad_purprices", 481L).get("pursupentry")).forEach(e -> e.put("quotaratio", new BigDecimal("30")));
        // Both quotas at 30 sum to 60, so each supplier weighs 30/60 = 50%. M1 then costs 10 x 0.5
        // + 14 x 0.5 = 12.
        List<PricePluginPojo> res = price();
        assertTrue(prices(res).startsWith("501=12[1101@50:10,1102@50:14]"), prices(res));
        // compareTo is used rather than equals, so a result of 12.00 still matches 12.
        assertEquals(0, new BigDecimal("12").compareTo(res.get(0).getCostInfoDetailList().get(0).getPrice()));
    }

    @Test
    void manualPriceStandsInForAMissingSupplierPrice() {
        Store.loadSeedFile("price/prc1-purprices.json");
        // The manual price on row 482 only counts once the calc rule's ismanualspecified flag is
        // on.
        row("cad_calcrule", 401L).put("ismanualspecified", Boolean.TRUE);
        row("cad_purprices", 482L).put("manualprice", new BigDecimal("6"));
        // S2's gap is filled by the manual 6, so 502 costs 5 x 0.5 + 6 x 0.5 = 5.5, and S2 carries
        // the "m" marker.
        assertTrue(prices(price()).endsWith("502=5.5[1101@50:5,1102@50:6m]"));
    }

    @Test
    void bomRuleCostTypeKeepsPurchasedMaterialsOnly() {
        Store.loadSeedFile("price/prc1-purprices.json");
        // With the BOM rule on, the manufacturing-info row added below decides the result.
        // Material 502 with materialattr 10030 in org 100 drops out, and 503, which the first test
        // leaves unpriced, is now kept.
        row("cad_costtype", 302L).put("isstartbomrule", Boolean.TRUE);
        Map<String, Object> info = new HashMap<>();
        info.put("masterid", 502L);
        info.put("materialattr", "10030");
        info.put("useorg", 100L);
        info.put("enable", "1");
        info.put("status", "C");
        info.put("id", 491L);
        Store.put("bd_materialmftinfo", info);
        // M2 is self-made by its manufacturing info, M1 and M3 have none (purchased)
        assertEquals("501,503", price().stream().map(p -> String.valueOf(p.getMaterialId())).sorted().collect(Collectors.joining(",")));
    }

    @Test
    void resourceOutPluginPricesNothing() {
        Store.loadSeedFile("price/prc1-purprices.json");
        PurchasePriceForResourceOut plugin = new PurchasePriceForResourceOut();
        // The resource-out plugin returns an empty list both from pricing and from getMaterials.
        assertTrue(plugin.pricingPluginCall("cad_resourceout", 100L, 302L, 401L, "sca", new HashMap<>()).isEmpty());
        assertTrue(plugin.getMaterials(Collections.singletonList(100L)).isEmpty());
    }
}
