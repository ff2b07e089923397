/*
 * Runs each single-scope calculation check against a Store seed file and asserts its pass flag,
 * summary text and detail lines. Each test builds a CalcCheckContext with ctx (org 100, app sca,
 * the given cost account and period) and sometimes narrows it to cost objects through the
 * costobjects parameter. The run helper then loads the seed and calls check. Details are compared
 * as a sorted set of message@costcenter strings, so their order does not matter. Several tests
 * then edit Store rows and call check directly, working on the rows the last run loaded.
 */
package kd.macc.cad.business.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;

import net.sf.json.JSONObject;

/** Each check on a scope with two faults and on a clean one, plus the rules they rest on. */
class CalcCheckActionsTest {

    /**
     * Org id and app number are fixed. Only the cost account and period vary, and tests move to
     * another period (for example 202407) to reach a scope whose seeded data yields no faults.
     */
    private static CalcCheckContext ctx(long costAccountId, long periodId) {
        CalcCheckContext ctx = new CalcCheckContext();
        ctx.setOrgId(100L);
        ctx.setCostAccountId(costAccountId);
        ctx.setPeriodId(periodId);
        ctx.setAppNum("sca");
        return ctx;
    }

    /**
     * The seed is loaded before the check, so the check reads the file's rows. Tests that change
     * Store rows afterwards call action.check directly instead of going through run.
     */
    private static SingleCalcCheckContext run(String seed, AbstractSingleCalcCheckAction action, CalcCheckContext ctx) {
        Store.loadSeedFile("check/" + seed);
        return action.check(ctx);
    }

    private static Set<String> details(SingleCalcCheckContext single) {
        return single.getCheckDetailResult().stream().map(d -> d.getCheckDetailResult() + "@" + d.getCostCenter())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * A clean scope must both pass and report no detail rows; a passing check that still lists
     * details fails this.
     */
    private static void assertClean(SingleCalcCheckContext single) {
        assertTrue(single.isPass());
        assertTrue(single.getCheckDetailResult().isEmpty());
    }

    /**
     * Arrays.toString renders the ids as [1001, 1002], which is valid JSON array text, so
     * costobjects becomes a list of ids. The same context is returned for chaining.
     */
    private static CalcCheckContext costObjects(CalcCheckContext ctx, Long... ids) {
        ctx.setCheckParamJs(JSONObject.fromObject("{\"costobjects\":" + Arrays.toString(ids) + "}"));
        return ctx;
    }

    @Test
    void costobjectStdPrice() {
        // Four cost objects in manufacturing org 200. With only 1001 and 1004 the check passes, so
        // both reported products come from 1002 and 1003.
        CalcCheckContext ctx = costObjects(ctx(10, 202406), 1001L, 1002L, 1003L, 1004L);
        ctx.setManuOrgIds(Collections.singletonList(200L));
        SingleCalcCheckContext single = run("stdprice.json", new CostobjectStdPriceCheckAction(), ctx);
        // 1002's only price expired before the period end; 1004 has an output bill in the period
        assertFalse(single.isPass());
        assertEquals(new TreeSet<>(Arrays.asList("成本核算对象“CO-Bolt”，产品“Bolt”未获取到对应的标准成本。@301",
                "成本核算对象“CO-Shaft”，产品“Shaft”未获取到对应的标准成本。@301")), details(single));
        assertEquals("成本核算对象上产品未获取到对应的标准成本，请检查。", single.getCheckResult());
        assertClean(run("stdprice.json", new CostobjectStdPriceCheckAction(), costObjects(ctx(10, 202406), 1001L, 1004L)));
    }

    @Test
    void factOutCostDiff() {
        // There is no costobjects parameter and no cost centers, so the whole account and period
        // is compared. Both inconsistent source bills are reported without a cost center.
        SingleCalcCheckContext single = run("factout.json", new FactOutCostDiffCheckAction(), ctx(10, 202406));
        assertEquals(new TreeSet<>(Arrays.asList("源单“IN-001”中物料的成本与存货不一致。@null", "源单“IN-002”中物料的成本与存货不一致。@null")),
                details(single));
        assertFalse(single.isPass());
        // only FO3 (cost object 1003): its record agrees, the type-A record of the same entry is left out
        assertClean(run("factout.json", new FactOutCostDiffCheckAction(), costObjects(ctx(10, 202406), 1003L)));
        // cost centers named: not compared
        CalcCheckContext byCenter = ctx(10, 202406);
        byCenter.setCostCenterIds(Collections.singletonList(301L));
        assertClean(run("factout.json", new FactOutCostDiffCheckAction(), byCenter));
    }

    @Test
    void matAllocCostDiff() {
        // Narrowing to cost object 1001 clears both faults, so neither MU2 nor MU4 falls in that
        // cost object's scope.
        SingleCalcCheckContext single = run("matalloc.json", new MatAllocCostDiffCheckAction(), ctx(10, 202406));
        // MU1 differs by 0.05 (tolerated), MU3 is in the cost-center allocation bill CCA1
        assertEquals(new TreeSet<>(Arrays.asList("“MU2”未导入到材料耗用分配单。@301", "“MU4/生产领料单”物料的标准成本与存货不一致。@301")),
                details(single));
        assertEquals("材料耗用分配单与存货核算对数存在差异。", single.getCheckResult());
        assertClean(run("matalloc.json", new MatAllocCostDiffCheckAction(), costObjects(ctx(10, 202406), 1001L)));
    }

    @Test
    void matAllocateConfirm() {
        // The summary counts both kinds of fault together: one unconfirmed material allocation
        // bill and one cost-center allocation that is not fully imported, giving 2.
        SingleCalcCheckContext single = run("allocconfirm.json", new MatAllocateConfirmCheckAction(), ctx(10, 202406));
        // CCA2 has both beneficiaries imported (CCA2_1, CCA2_2), CCA3 only one
        assertEquals(new TreeSet<>(Arrays.asList("材料耗用分配单据“MA1”未确认。@301", "成本中心间材料分配单据“CCA3”未导入到材料耗用分配单。@302")),
                details(single));
        assertEquals("存在2张分配单据未确认。", single.getCheckResult());
        assertClean(run("allocconfirm.json", new MatAllocateConfirmCheckAction(), ctx(10, 202407)));
        // an unconfirmed material allocation bill fails the check also without any cost-center allocation
        Store.rows("cad_costcenteralloc").clear();
        Store.rows("aca_matalloc").clear();
        // With both tables cleared, the count drops to 1.
        SingleCalcCheckContext alone = new MatAllocateConfirmCheckAction().check(ctx(10, 202406));
        assertFalse(alone.isPass());
        assertEquals("存在1张分配单据未确认。", alone.getCheckResult());
    }

    @Test
    void mfgFeeCollectAndSource() {
        // Cost account 500 with period 601 fails, while account 501 in the same period passes. One
        // message is for a collected group without a matching source, the other for a source
        // without a matching collection, both on center 302.
        SingleCalcCheckContext single = run("mfgfee.json", new MfgFeeCollectAndSourceDiffCheckAction(), ctx(500, 601));
        assertEquals(new TreeSet<>(Arrays.asList(
                "费用项目“编码：EI01，名称：Depreciation”归集的费用与源单数据存在差异，归集单单号：FEE-2、源单单号：V-001。@302",
                "费用项目“编号：EI02，名称：Power”源单数据与归集的费用存在差异，源单单号：AP-001。@302")), details(single));
        assertFalse(single.isPass());
        // The seeded fee bills are all still present after the check ran.
        assertEquals(7, Store.rows("cad_mfgfeebill").size());
        assertClean(run("mfgfee.json", new MfgFeeCollectAndSourceDiffCheckAction(), ctx(501, 601)));
        // sources gone: the collected groups no longer match anything
        Store.rows("gl_voucher").clear();
        Store.rows("ap_finapbill").clear();
        // Account 501 was clean while its sources existed. With vouchers and payables cleared,
        // each of its collected groups becomes unmatched, which gives four details.
        SingleCalcCheckContext noSource = new MfgFeeCollectAndSourceDiffCheckAction().check(ctx(501, 601));
        assertFalse(noSource.isPass());
        assertEquals(4, noSource.getCheckDetailResult().size());
    }

    @Test
    void plannedOutputProfitCenter() {
        CalcCheckContext ctx = ctx(10, 202406);
        // Profit-center accounting must be enabled on the context; the last assertion shows that
        // without it nothing is reported.
        ctx.setEnableProfitCenterCostAccount(true);
        SingleCalcCheckContext single = run("plannedout.json", new PlannedOutPutProfitCenterCheckAction(), ctx);
        assertEquals(new TreeSet<>(Arrays.asList("计划产量归集“PO2”对方利润中心与源单“MO1”不一致。@301", "成本核算对象“CO3”不存在利润中心。@302")),
                details(single));
        assertEquals("查看详情", single.getCheckResult());
        // the static entry on contexts built elsewhere (ctx now carries the period dates)
        SingleCalcCheckContext direct = new SingleCalcCheckContext();
        // doCheck fills a caller-supplied SingleCalcCheckContext, and its details must equal those
        // that check produced for the same context.
        PlannedOutPutProfitCenterCheckAction.doCheck(ctx, direct);
        assertEquals(details(single), details(direct));
        CalcCheckContext july = ctx(10, 202407);
        july.setEnableProfitCenterCostAccount(true);
        assertClean(run("plannedout.json", new PlannedOutPutProfitCenterCheckAction(), july));
        // profit-center accounting off: nothing is checked
        assertClean(run("plannedout.json", new PlannedOutPutProfitCenterCheckAction(), ctx(10, 202406)));
    }

    @Test
    void productStdCost() {
        // Both materials under the same cost type are reported with different name formats, and
        // the summary counts them as 2.
        SingleCalcCheckContext single = run("prodstd.json", new ProductStdCostCheckAction(), ctx(10, 202406));
        // K501: two records in June (the zero-length one does not count); K503 has one
        assertEquals(new TreeSet<>(Arrays.asList("物料“P1”在成本类型“CT1”下，当期存在多个标准成本。@null",
                "物料“编码：P2，名称：Shaft；辅助属性：7001”在成本类型“编码：CT1，名称：Standard”下，当期存在多个标准成本。@null")), details(single));
        assertEquals("2种物料存在多个标准成本。", single.getCheckResult());
        assertClean(run("prodstd.json", new ProductStdCostCheckAction(), ctx(10, 202407)));
        // Once the system parameter rows are gone, the check passes with no details.
        Store.rows("cad_sysparam").clear();
        assertClean(new ProductStdCostCheckAction().check(ctx(10, 202406)));
    }

    @Test
    void resourceFactedAbsorb() {
        SingleCalcCheckContext single = run("resabsorb.json", new ResourceFactedAbsorbCheckAction(), ctx(10, 202406));
        assertEquals(new TreeSet<>(Arrays.asList("资源耗用量归集单“RU1”未生成费用吸收成本单。@301", "费用吸收成本单“AB9”未匹配到资源耗用量归集单。@301")),
                details(single));
        assertEquals("当期费用吸收成本单数据存在差异。", single.getCheckResult());
        assertClean(run("resabsorb.json", new ResourceFactedAbsorbCheckAction(), ctx(10, 202407)));
        // RU1 without a valid price is not reported
        Store.rows("cad_resourcerate").clear();
        // Only the unmatched absorption bill AB9 remains.
        assertEquals(1, new ResourceFactedAbsorbCheckAction().check(ctx(10, 202406)).getCheckDetailResult().size());
        // Period 999 has no start and end dates in the seed, so the check fails with the
        // period-not-found message instead of comparing bills.
        SingleCalcCheckContext noPeriod = new ResourceFactedAbsorbCheckAction().check(ctx(10, 999));
        assertFalse(noPeriod.isPass());
        assertEquals("未找到期间开始日期结束日期。", noPeriod.getCheckResult());
    }

    @Test
    void resourcePlanQtyEmpty() {
        // Two bills are reported, one on center 301 and one on 302. The period 202407 run is
        // clean.
        SingleCalcCheckContext single = run("resplanqty.json", new ResourcePlanQtyEmptyCheckAction(), ctx(10, 202406));
        // RU2 has no quantity at all, RU3 one, RU4 no process entry
        assertEquals(new TreeSet<>(Arrays.asList("资源耗用量归集单“RU1”，“工序计划数量”为空。@301", "资源耗用量归集单“RU2”，“工序计划数量”为空。@302")),
                details(single));
        assertClean(run("resplanqty.json", new ResourcePlanQtyEmptyCheckAction(), ctx(10, 202407)));
        // Setting the cost account's pccurrqtyway to B stops empty planned quantities from being
        // reported.
        Store.row("cal_bd_costaccount", 10L).put("pccurrqtyway", "B");
        assertClean(new ResourcePlanQtyEmptyCheckAction().check(ctx(10, 202406)));
    }

    @Test
    void resourcePrice() {
        SingleCalcCheckContext single = run("resprice.json", new ResourcePriceCheckAction(), ctx(10, 202406));
        // R2's rate is not audited; R3's outsourcing price starts on the price date itself and covers it
        List<CalcCheckDetailResultInfo> list = single.getCheckDetailResult();
        assertEquals(new TreeSet<>(Arrays.asList(
                "资源“编码：R2，名称：Labour”在成本类型“编码：CT1，名称：Standard”下，未维护自制/外协资源标准费率价目表。@302")), details(single));
        // A list size of 1 shows the single detail is not a duplicate that the set collapsed.
        assertEquals(1, list.size());
        assertFalse(single.isPass());
        SingleCalcCheckContext july = run("resprice.json", new ResourcePriceCheckAction(), ctx(10, 202407));
        assertClean(july);
        Store.rows("cal_bd_costtypeorg").clear();
        // Without cost type org rows, the check fails with the no-cost-type message instead of
        // listing resources.
        SingleCalcCheckContext noCostType = new ResourcePriceCheckAction().check(ctx(10, 202406));
        assertFalse(noCostType.isPass());
        assertEquals("未找到成本类型。", noCostType.getCheckResult());
    }
}
