/*
 * Builds one planned-fee bill ("cad_planfeebill") from a source business bill. It walks the
 * inherited field-mapping rows and fills each target field from a source field, a formula or a
 * constant, then sets organisation, cost account, audit and source-link fields. When the
 * collection config names a plugin, CostConfigService.doTransferForPlugin builds the whole bill
 * instead. The finished bill is stored in the result's source-to-target map, keyed by the source
 * bill. A formula failure adds an error message and leaves that source bill without a mapped
 * target.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanFeeTransfer extends AbstractBillTransfer{

	@Override
	protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {		
		// 组装目标单		
        String policyclass = collConfig.getString("plugin");
        // Any non-empty plugin value skips all the mapping below, and the plugin's returned bill
        // is mapped as it is.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        // Stays empty when no mapping row targets "bookdate"; otherwise the first such row wins.
        // The value is passed to every cost-center lookup as its date-field argument.
        String sourceDateField = "";
        // 取记账日期对应的源单日期字段
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_planfeebill");
        String sourceBillEntity = collConfig.getString("sourcebill.id");
        for (DynamicObject field : fieldMappingEntryColl) {
            // 目标单字段
            String costField = field.getString("costfield");
            // 源单字段
            String sourceField = field.getString("sourcefield");
            // 映射方式: 0.源单字段,1.公式赋值,2.常量
            String selectValue = field.getString("selectvalue");
            // A null mapping type makes this string switch throw a NullPointerException. Any value
            // other than "0", "1" or "2" leaves the field unset.
            switch (selectValue) {
                case "0": // 源单字段
                    // The cost center is not copied raw. It is resolved through CostConfigService
                    // from the source field, the context's cost-center source data and the
                    // type-to-field map, with null as the preset source value.
                    if ("costcenter".equals(costField)) {
                        DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null,sourceDateField,costCenterTypeAndSourceFieldMap);
                        mfgFeeBill.set(costField, costCenter);
                    } else {
                        mfgFeeBill.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1": // 公式赋值
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        // Here continue leaves the switch and moves to the next mapping row, so an
                        // empty formula, or a null result below, just leaves the field unset.
                        continue;
                    }
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value = null;
                    try{
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    }catch (Exception e){
                        Map<String,Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”根据计算公式取值失败，请检查计算公式是否正确，错误信息：%2$s。","PlanFeeTransfer_1","macc-cad-business"),costField,e));
                        result.getErrorMsgList().add(msg);
                        // Aborts the whole bill: nothing is put in the source-to-target map, so
                        // this error message is the only output for this source bill.
                        return;
                    }
                    if(value == null){
                        continue;
                    }
                    mfgFeeBill.set(costField, value);

                    break;
                case "2": // 常量
                    // For the cost center the constant is stored as the whole referenced object;
                    // every other field gets only the constant's id value.
                    if ("costcenter".equals(costField)) {
                        mfgFeeBill.set(costField, field.get("sourcedata"));
                    } else {
                        mfgFeeBill.set(costField, field.get("sourcedata_id"));
                    }
                    break;
            }
        }
        CollConifgParam collConifgParam = context.getParam();
        mfgFeeBill.set("appnum", collConifgParam.getAppnum());
        // 编辑态
        mfgFeeBill.set("billstatus", "A");
        // Creator and modifier are both the current request user, and both timestamps are taken
        // when the bill is built.
        mfgFeeBill.set("creator", RequestContext.get().getUserId());
        mfgFeeBill.set("createtime", new Date());
        mfgFeeBill.set("modifier", RequestContext.get().getUserId());
        mfgFeeBill.set("modifytime", new Date());
        mfgFeeBill.set("org", collConifgParam.getCalOrgId());
        long costAccountId = collConifgParam.getCostAccountId();
        mfgFeeBill.set("costaccount", costAccountId);

        // 源单id
        mfgFeeBill.set("srcbillid", bizBill.getLong("id"));
        // 来源单据实体
        mfgFeeBill.set("srcbilltype", sourceBillEntity);
        // 来源类型: SYS-系统
        mfgFeeBill.set("sourcetype", "SYS");

        result.getSrcAndTargetBillsMap().put(bizBill, mfgFeeBill);
    }
}
