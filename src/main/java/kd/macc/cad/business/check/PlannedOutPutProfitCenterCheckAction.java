/*
 * When profit-center costing is enabled for the context, checks before calculation that
 * planned-output collection bills agree with the profit centers of their sources. The instance
 * doCheck passes its two contexts to the static doCheck, which loads the period's planned-output
 * bills and their source entries through ProfitCenterCheckHelper. It then runs two independent
 * checks: whether each bill's counterpart profit center matches its source, and whether the keyed
 * cost objects have a profit center. Either failure marks the check as not passed with the same
 * summary text and appends one detail entry per error through addErrorInfo.
 */
package kd.macc.cad.business.check;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.Pair;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.ProfitCenterCheckHelper;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 单个计算前校验 计划产量归集利润中心校验
 */
public class PlannedOutPutProfitCenterCheckAction extends AbstractSingleCalcCheckAction {
    @Override
    protected void doCheck() {
        CalcCheckContext context = this.getContext();
        SingleCalcCheckContext singleCheckContext = this.getSingleCheckContext();
        doCheck(context, singleCheckContext);

    }

    /**
     * Static so the check can run without an instance. It returns without touching the single
     * context when either context is null, the cost account is empty, or profit-center costing is
     * disabled.
     */
    public static void doCheck(CalcCheckContext context, SingleCalcCheckContext singleCalcCheckContext) {
        if (context == null || singleCalcCheckContext == null) {
            return;
        }
        Long costAccountId = context.getCostAccountId();
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return;
        }
        if (!context.isEnableProfitCenterCostAccount()) {
            return;
        }
        // 查找期间内的计划产量归集单及其已归集的源单分录
        Pair<Map<Long, Long>, Map<Long, Set<Long>>> bill2SrcEntry = ProfitCenterCheckHelper.getPlanOutputBillsMap(costAccountId, context.getPeriodStartDate(), context.getPeriodEndDate());
        // A null pair, or a null map inside it, also ends the check with nothing recorded.
        if (bill2SrcEntry == null || bill2SrcEntry.getKey() == null || bill2SrcEntry.getValue() == null) {
            return;
        }
        // 校验计划产量归集单的对方利润中心与源单的利润中心是否一致
        Set<Long> proBills = new HashSet<>(bill2SrcEntry.getKey().values());

        // entryId2BillNo starts empty and is passed first to the profit-center lookup and then to
        // getErrorMessage, so those two calls have to stay in this order.
        Map<Long, String> entryId2BillNo = new HashMap<>(proBills.size());
        Map<Long, Set<Long>> src2ProfitCenter = ProfitCenterCheckHelper.getProBillProfitCenterMap(
                proBills, context.getPeriodStartDate(), context.getPeriodEndDate(), entryId2BillNo);
        Map<Long, Set<Long>> notExistBillMap = ProfitCenterCheckHelper.validateProfitCenterExistInPlanOutputBill(
                bill2SrcEntry.getKey(), bill2SrcEntry.getValue(), src2ProfitCenter);

        if (!CadEmptyUtils.isEmpty(notExistBillMap)) {
            singleCalcCheckContext.setPass(false);
            singleCalcCheckContext.setCheckResult(ResManager.loadKDString("查看详情",
                    "PlannedOutPutProfitCenterCheckAction_0", "macc-aca-algox"));

            Map<String, Tuple<Long, String>> errorMessage = ProfitCenterCheckHelper.getErrorMessage(
                    notExistBillMap, bill2SrcEntry.getKey(), bill2SrcEntry.getValue(), entryId2BillNo);
            addPlanOutputErrorMessages(errorMessage, singleCalcCheckContext);
        }


        // 校验成本核算对象是否存在利润中心
        Map<Long, Tuple<Long, String>> costObjectMap = ProfitCenterCheckHelper.validateCostObjectExistProfitCenter(bill2SrcEntry.getKey().keySet());
        if (!CadEmptyUtils.isEmpty(costObjectMap)) {
            singleCalcCheckContext.setPass(false);
            singleCalcCheckContext.setCheckResult(ResManager.loadKDString("查看详情",
                    "PlannedOutPutProfitCenterCheckAction_0", "macc-aca-algox"));
            addCostObjectErrorMessages(costObjectMap, singleCalcCheckContext);
        }
    }

    /**
     * Each entry key is a planned-output bill number. item1 becomes the detail row's cost center
     * and item2 fills the source bill slot of the message.
     */
    private static void addPlanOutputErrorMessages(Map<String, Tuple<Long, String>> errorMap, SingleCalcCheckContext singleCheckContext) {
        if (CadEmptyUtils.isEmpty(errorMap)) {
            return;
        }
        for (Map.Entry<String, Tuple<Long, String>> entry : errorMap.entrySet()) {
            String billNo = entry.getKey();
            Long costCenterId = entry.getValue().item1;
            addErrorInfo(String.format(ResManager.loadKDString("计划产量归集“%1$s”对方利润中心与源单“%2$s”不一致。",
                    "PlannedOutPutProfitCenterCheckAction_1", "macc-aca-algox"), billNo, entry.getValue().item2), costCenterId, singleCheckContext);
        }
    }


    /**
     * No empty guard is needed here because the caller calls this only for a non-empty map. item2
     * names the cost object and item1 is the cost center.
     */
    private static void addCostObjectErrorMessages(Map<Long, Tuple<Long, String>> errorMap, SingleCalcCheckContext singleCheckContext) {
        for (Map.Entry<Long, Tuple<Long, String>> entry : errorMap.entrySet()) {
            addErrorInfo(String.format(ResManager.loadKDString("成本核算对象“%s”不存在利润中心。",
                    "PlannedOutPutProfitCenterCheckAction_2", "macc-aca-algox"), entry.getValue().item2), entry.getValue().item1, singleCheckContext);
        }
    }

    /**
     * Builds one detail row from the formatted message and cost center and appends it to the
     * shared detail list.
     */
    private static void addErrorInfo(String message, Long costCenterId, SingleCalcCheckContext singleCheckContext) {
        CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
        info.setCheckDetailResult(message);
        info.setCostCenter(costCenterId);
        singleCheckContext.getCheckDetailResult().add(info);
    }

}
