/*
 * Declares the contract for turning source bill objects into target bill data under a collection
 * configuration, and a static factory that picks the implementation from the target entity id and
 * the app number. Callers look up a transfer with getTransferInstance, then pass the source
 * objects, the target entity and the shared CollConifgContext to doTransfer. The factory builds a
 * fresh instance on every call and keeps no state of its own.
 */
package kd.macc.cad.business.config.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.business.config.transfer.CostObjectTransfer;
import kd.macc.cad.business.config.transfer.DiyCostDriverTransfer;
import kd.macc.cad.business.config.transfer.FactOutPutTransfer;
import kd.macc.cad.business.config.transfer.MatAllocPctTransfer;
import kd.macc.cad.business.config.transfer.MatAllocTransfer;
import kd.macc.cad.business.config.transfer.MatUseTransfer;
import kd.macc.cad.business.config.transfer.MaterialsUseTransfer;
import kd.macc.cad.business.config.transfer.MfgFeeTransfer;
import kd.macc.cad.business.config.transfer.PlanFeeTransfer;
import kd.macc.cad.business.config.transfer.PlanOutPutTransfer;
import kd.macc.cad.business.config.transfer.PlanResourceTransfer;
import kd.macc.cad.business.config.transfer.ProcessTransfer;
import kd.macc.cad.business.config.transfer.ResourceUseTransfer;
import kd.macc.cad.business.config.transfer.WorkHoursFeeTransfer;
import kd.macc.cad.business.config.transfer.WorkQtyTransfer;

/**
 * 单据转换
 * 根据字段映射关系把获取到的来源单据转换为目标单据
 * doTransfer传出参{@link BillTransferResult}
 */
public interface IBillTransfer {
    /**
     * 单据转换
     *
     * @param srcBillObjs   源单据对象列表
     * @param tarBillEntity 目标单据实体
     * @param costCollConfigContext 收集配置上下文
     * @return 目标单据结果集
     */
    BillTransferResult doTransfer(DynamicObject[] srcBillObjs, DynamicObject tarBillEntity, CollConifgContext costCollConfigContext);


    // 根据传入目标单标识和应用标识，获取具体转换类
    static IBillTransfer getTransferInstance(String targetEntity, String appNum) {
        // Stays null for any target entity not listed below, so callers must check the result
        // before calling doTransfer.
        IBillTransfer billTransfer = null;
        // Switching on a String throws NullPointerException when targetEntity is null, so a target
        // entity id is required; appNum may be null.
        switch (targetEntity) {
            // Several pairs of ids share one implementation; for example, both cost-object ids
            // give a CostObjectTransfer.
            case "cad_costobject":
            case "pct_costobject":
                billTransfer = new CostObjectTransfer();
                break;
            case "cad_plannedoutputbill":
                billTransfer = new PlanOutPutTransfer();
                break;
            case "cad_factnedoutputbill":
                billTransfer = new FactOutPutTransfer();
                break;
            // Both matusecollect ids map to MaterialsUseTransfer whatever appNum is.
            case "sca_matusecollect":
            case "aca_matusecollect":
                billTransfer = new MaterialsUseTransfer();
                break;
            // This is the only case where appNum matters: "eca" gives MatUseTransfer, "aca" gives
            // MatAllocTransfer, and any other value, including null, leaves the result null.
            case "aca_matalloc":
                if ("eca".equals(appNum)) {
                    billTransfer = new MatUseTransfer();
                } else if ("aca".equals(appNum)) {
                    billTransfer = new MatAllocTransfer();
                }
                break;
            case "sca_resourceuse":
            case "pct_resourceuse":
                billTransfer = new ResourceUseTransfer();
                break;
            case "eca_workhoursfee":
                billTransfer = new WorkHoursFeeTransfer();
                break;
            case "cad_mfgfeebill":
            case "pct_mfgfee":
                billTransfer = new MfgFeeTransfer();
                break;
            case "sca_diycostdriver":
                billTransfer = new DiyCostDriverTransfer();
                break;
            case "sca_workqtycollec":
                billTransfer = new WorkQtyTransfer();
                break;
            case "cad_planfeebill":
                billTransfer = new PlanFeeTransfer();
                break;
            case "cad_planresource":
                billTransfer = new PlanResourceTransfer();
                break;
            case "cad_processstructure":
                billTransfer = new ProcessTransfer();
                break;
            case "pct_matalloc":
                billTransfer = new MatAllocPctTransfer();
                break;
            default:
                break;
        }
        return billTransfer;

    }

}
