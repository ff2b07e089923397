/*
 * Calls CostConfigService and related helpers directly on the cfg seed, which is reloaded before
 * every test so each test starts from the same configs, plans, source bills and references.
 * FormRecorder serves as both the form and the operation arguments on the delete paths and records
 * notifications, page cache entries and the cancel state for the assertions. Source bills 2001 and
 * 2002 feed the formula, cost-center and plugin tests. Config 844 carries the transfer plugin that
 * the plan fee import at the end runs.
 */
package kd.macc.cad.business.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormRecorder;
import kd.bos.standin.Store;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.helper.ImportServiceHelper;

/** The collection config service: copy, delete, references, formulas, cost-center mapping and plugins */
class CostConfigServiceTest {

    /**
     * Reloads before each test because several tests delete configs or change rows.
     */
    @BeforeEach
    void seed() {
        Store.loadSeedFile("collection/cfg.json");
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void copyConfigToAnotherOrg() {
        // Copies config 841 into org 300 and returns the new id.
        Long id = CostConfigService.copyConfigBill(300L, 841L);
        DynamicObject copy = load(id, "cad_costcollectconfig");
        // The copy gets a fresh number from the sequence, here the first one.
        assertEquals("COSTCOLLECTCONFIG-000001", copy.getString("number"));
        assertEquals(300L, copy.getLong("org"));
        assertEquals(2, copy.getDynamicObjectCollection("fieldmapentity").size());
        assertEquals(510L, copy.getLong("costaccount"));
        assertEquals(2511L, copy.getLong("accountbook"));
        // The remark is not copied, and the source config keeps org 200.
        assertNull(copy.get("remark"));
        assertEquals(200L, load(841L, "cad_costcollectconfig").getLong("org"));
    }

    /**
     * Sets app id "sca" before deleting; the plan ids are passed as a set.
     */
    private static FormRecorder delete(long listOrg, Long... planIds) {
        FormRecorder form = new FormRecorder();
        form.showParameter.setAppId("sca");
        CostConfigService.delCostConfigByPlanBillIds(form.operationArgs, listOrg, new HashSet<>(Arrays.asList(planIds)), form);
        return form;
    }

    @Test
    void deletePlanChecksThenDeletesConfigs() {
        // Plan 941 is referenced, so the operation is cancelled with a single notification.
        FormRecorder used = delete(200L, 941L);
        assertTrue(used.operationArgs.isCancel());
        assertEquals(Collections.singletonList("当前配置单已被引用，删除失败。"), used.notifications);
        // Plan 944's config is being edited by another user, and the message names that user and
        // the bill number.
        assertEquals("张三正在编辑配置单【CFG-843】。删除失败。", delete(200L, 944L).notifications.get(0));
        // Two plan ids are rejected before any reference check.
        assertEquals("删除时仅能选择一张单据。", delete(100L, 941L, 942L).notifications.get(0));
        // Plan 942 under org 100 deletes its config 842, and plan 943 remains.
        FormRecorder free = delete(100L, 942L);
        assertFalse(free.operationArgs.isCancel());
        assertNull(Store.row("cad_costcollectconfig", 842L));
        assertEquals(100L, load(943L, "cad_costconfigplan").getLong("org"));
    }

    @Test
    void deleteRowsInTwoPhases() {
        FormRecorder form = new FormRecorder();
        form.dataEntity = load(942L, "cad_costconfigplan");
        // Selects the first config row of the plan.
        form.<EntryGrid>getControl("configinfoentity").setSelectRows(0);
        CostConfigService.deleteEntry(form, form, form.operationArgs);
        // The first phase only records the ids in pageCache under deleteConfigId as JSON array
        // text, and the config still exists.
        assertEquals("[842]", form.pageCache.get("deleteConfigId"));
        assertTrue(Store.row("cad_costcollectconfig", 842L) != null);
        // The second phase deletes the config and clears the cache key.
        CostConfigService.realDeleteEntry(form);
        assertNull(Store.row("cad_costcollectconfig", 842L));
        assertTrue(StringUtils.isEmpty(form.get("deleteConfigId")));

        form.dataEntity = load(941L, "cad_costconfigplan");
        // The first phase on plan 941 is refused because config 841 is referenced.
        CostConfigService.deleteEntry(form, form, form.operationArgs);
        assertEquals("配置单【CFG-841】已被引用，删除失败。", form.notifications.get(0));
        assertTrue(form.operationArgs.isCancel());
    }

    @Test
    void configReferences() {
        HashSet<Long> ids = new HashSet<>(Arrays.asList(841L, 842L));
        // Returns true if any of the ids is referenced; getConfigBillRef maps only the referenced
        // ids to their bill numbers.
        assertTrue(CostConfigService.configBillIsRef("cad_mfgfeebill", ids));
        assertEquals(Collections.singletonMap(841L, "CFG-841"), CostConfigService.getConfigBillRef("cad_mfgfeebill", ids));
        assertFalse(CostConfigService.configBillIsRef("cad_planfeebill", Collections.singleton(844L)));
    }

    @Test
    void formulaOverSourceFields() {
        DynamicObject bill = load(2001L, "im_materialreqoutbill");
        String formula = "{\"expression\":\"qty * price\"}";
        // ROUND and the literal 2 are not field names, so only qty and price are returned.
        assertEquals(new HashSet<>(Arrays.asList("qty", "price")), CostConfigService.getFormulaField("{\"expression\":\"ROUND(qty * price, 2)\"}"));
        // qty * price on bill 2001 gives 10, compared with compareTo.
        assertEquals(0, new java.math.BigDecimal("10").compareTo((java.math.BigDecimal) CostConfigService.execExcelFormula(bill,
                formula, CostConfigService.getFormulaField(formula))));
        Map<String, ?> fields = CostConfigService.getFormulaFieldMap(load(841L, "cad_costcollectconfig"));
        // Only totalamount of config 841 has a formula.
        assertEquals(Collections.singleton("totalamount"), fields.keySet());
        DynamicObject noQty = load(2002L, "im_materialreqoutbill");
        // amount / qty on bill 2002 throws ArithmeticException instead of returning a value.
        assertThrows(ArithmeticException.class, () -> CostConfigService.execExcelFormula(noQty, "{\"expression\":\"amount / qty\"}",
                new HashSet<>(Arrays.asList("amount", "qty"))));
    }

    /** The workshop maps to CC1 until 2026 and to CC2 from then on; a cost center field is taken as it is. */
    @Test
    void costCenterOfSourceRow() {
        // Source data is keyed as "entity@id", as the bos_adminorg@401 lookup below shows.
        Map<String, List<DynamicObject>> sources = new CostCenterRelationService()
                .getCostCenterSourceDataMap(new Long[]{301L, 302L}, Collections.emptyList());
        DynamicObject bill = load(2001L, "im_materialreqoutbill");
        // By the bill's own audit date, the workshop maps to cost center 302.
        assertEquals(302L, CostConfigService.getCostCenterBySrcBill(bill, "workshop", sources, null, "auditdate", null).getLong("id"));
        bill.set("auditdate", "2025-06-01");
        // An earlier audit date maps the same workshop to 301.
        assertEquals(301L, CostConfigService.getCostCenterBySrcBill(bill, "workshop", sources, null, "auditdate", null).getLong("id"));
        // The field list is comma separated: the missing field is passed over and costcenter is
        // read as it is, with no date field given.
        assertEquals(301L, CostConfigService.getCostCenterBySrcBill(bill, "nosuchfield,costcenter", sources, null, "", null).getLong("id"));
        // A date before every mapping of workshop 401 gives null.
        assertNull(CostConfigService.getCostCenterBySrcBillDate(java.sql.Date.valueOf("2019-01-01"), sources.get("bos_adminorg@401")));
    }

    @Test
    void transferThroughConfigPlugin() {
        DynamicObject bill = load(2001L, "im_materialreqoutbill");
        DynamicObject config = load(844L, "cad_costcollectconfig");
        // Transfers bill 2001 through config 844's field mappings, and the amount comes out as 10.
        DynamicObject target = CostConfigService.doTransferForPlugin(bill, config, config.getDynamicObjectCollection("fieldmapentity"));
        assertEquals(10, target.getBigDecimal("amount").intValue());
        CollConifgContext context = new CollConifgContext();
        context.getParam().setAppnum("sca");
        // The context's appnum is carried onto the target object.
        assertEquals("sca", CostConfigService.doTransferForPlugin(bill, config, null, context).getString("appnum"));
        config.set("plugin", "kd.macc.cad.NoSuchPlugin");
        // An unknown plugin class yields null instead of a target.
        assertNull(CostConfigService.doTransferForPlugin(bill, config, null));
        // the plan fee import runs the plugin for each source row of the config
        Map<String, String> ret = ImportServiceHelper.importBills("cad_planfeebill", "sca", 300L, 510L, null, Arrays.asList(301L, 302L),
                null, null, null);
        // Runs under org 300 and cost account 510 and creates one plan fee bill.
        assertEquals("1", ret.get("successQty"), ret.get("msg"));
        assertEquals("PLUGIN", Store.rows("cad_planfeebill").get(0).get("sourcetype"));
    }
}
