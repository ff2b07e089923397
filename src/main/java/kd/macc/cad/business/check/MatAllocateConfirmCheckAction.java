/*
 * Runs one cost-calculation check that finds allocation bills blocking the calculation and fails
 * the check when any exist. It looks for three problems: material consumption allocation bills
 * that are not confirmed, inter-cost-center material allocation bills that are not confirmed, and
 * confirmed inter-cost-center bills that were not fully imported into consumption allocation
 * bills. Each problem bill adds one detail row with its cost center and message. A running count
 * of these rows decides the final result.
 */
package kd.macc.cad.business.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocateConfirmCheckAction extends AbstractSingleCalcCheckAction {
    private static final Log logger = LogFactory.getLog(MatAllocateConfirmCheckAction.class);

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        // Each of the three templates takes one bill number through its single %s placeholder.
        String detailDesc1 = ResManager.loadKDString("材料耗用分配单据“%s”未确认。", "MatAllocateConfirmCheckAction_1",  "macc-cad-business", new Object[0]);
        String detailDesc2 = ResManager.loadKDString("成本中心间材料分配单据“%s”未确认。", "MatAllocateConfirmCheckAction_2",  "macc-cad-business", new Object[0]);
        String detailDesc3 = ResManager.loadKDString("成本中心间材料分配单据“%s”未导入到材料耗用分配单。", "MatAllocateConfirmCheckAction_3",  "macc-cad-business", new Object[0]);
        int count = 0;
        // 材料耗用分配单本身未确认
        DynamicObject[] noConfirmAollBills = this.getUnConfirmAllocBills("sca_matalloc", context,
                this.getCheckCostobjectQFilter(context, "entryentity.costobejctentry"));
        if (noConfirmAollBills != null && !CadEmptyUtils.isEmpty(noConfirmAollBills)) {
            for (DynamicObject noConfirmAollBill : noConfirmAollBills) {
                String billno = noConfirmAollBill.getString("billno");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(noConfirmAollBill.getLong("costcenter.id"));
                info.setCheckDetailResult(String.format(detailDesc1, billno));
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }
            count += noConfirmAollBills.length;
        }
        // 成本中心间材料分配单未确认
        DataSet costCenterMatAllocBillDataSet = CostCenterAllocHelper.getUnConfirmCostCenterMatAllocBillDataSet(context);
        // Each unconfirmed inter-cost-center row adds one detail and counts as one problem, with
        // no grouping.
        for (Row row : costCenterMatAllocBillDataSet) {
            String billno =  row.getString("billno");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(row.getLong("costcenter"));
            info.setCheckDetailResult(String.format(detailDesc2, billno));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
            ++count;
        }
        // 对比成本中心间材料分配单和材料耗用分配单单据数量存在差异
        Map<String, Integer> existsCostCenterBill = new HashMap<>(512);
        Map<String, Long> billNoCostCenterMap = new HashMap<>(512);
        costCenterMatAllocBillDataSet = CostCenterAllocHelper.getConfirmCostCenterMatAllocBillDataSet(context);
        costCenterMatAllocBillDataSet = costCenterMatAllocBillDataSet.groupBy(new String[] {"billno", "costcenter"}).sum("count").finish();
        for (Row row : costCenterMatAllocBillDataSet) {
            String billNo = row.getString("billno");
            existsCostCenterBill.put(billNo, existsCostCenterBill.getOrDefault(billNo, 0) + row.getInteger("count"));
            billNoCostCenterMap.put(billNo, row.getLong("costcenter"));
        }
        // 已由成本中心间材料分配单导入的材料耗用分配单，扣减数量
        DataSet matAllocDataSet = CostCenterAllocHelper.getExistsMatAllocBillFromCostCenterMatAlloc(context);
        for (Row row : matAllocDataSet) {
            String billNo = row.getString("billno");
            // Imported bill numbers carry a suffix after the last underscore, which must be
            // stripped to match the source bill number. For example, "X_2" becomes "X". A number
            // with no underscore cannot be matched, so it is logged and skipped.
            int lastIndex = billNo.lastIndexOf("_");
            if (lastIndex < 0) {
                logger.error("材料耗用分配单据编码解析异常：{}", billNo);
                continue;
            }
            // 去除多余后缀
            billNo = billNo.substring(0, lastIndex);
            // Each imported bill lowers its source's expected count by one. For example, a source
            // with count 3 and two imports is left at 1 and gets reported. A source with no
            // confirmed entry goes negative and is never reported.
            existsCostCenterBill.put(billNo, existsCostCenterBill.getOrDefault(billNo, 0) - 1);
        }
        // Stops early when no confirmed inter-cost-center bills exist and no unconfirmed bills
        // were found.
        if (existsCostCenterBill.isEmpty() && count == 0) {
            return;
        }
        for (Map.Entry<String, Integer> billNo2Count : existsCostCenterBill.entrySet()) {
            // Only a positive remainder means some of the expected imports are missing.
            if (billNo2Count.getValue() > 0) {
                String billNo = billNo2Count.getKey();
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(billNoCostCenterMap.get(billNo));
                info.setCheckDetailResult(String.format(detailDesc3, billNo));
                this.getSingleCheckContext().getCheckDetailResult().add(info);
                ++count;
            }
        }
        // The count sums all three kinds of problem. The check is marked as failed only here; when
        // the count is zero, the pass flag is left unchanged.
        if (count > 0) {
            String checkDesc = String.format(ResManager.loadKDString("存在%s张分配单据未确认。", "MatAllocateConfirmCheckAction_0",  "macc-cad-business", new Object[0]), count);
            this.getSingleCheckContext().setCheckResult(checkDesc);
            this.getSingleCheckContext().setPass(false);
        }
    }
}
