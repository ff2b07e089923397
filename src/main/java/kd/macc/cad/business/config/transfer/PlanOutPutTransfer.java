/*
 * Builds one planned-output bill ("cad_plannedoutputbill") per source bill or source row, then
 * reconciles the cost objects that all the built bills reference. doTransfer either hands off to a
 * configured plugin or fills target fields from mapping rows (source field, formula or constant).
 * It resolves and range-checks the cost center, then sets organisation, account, bill number,
 * source links and close status before storing the bill in the result's source-to-target map.
 * doTransferAfter reads that map, loads the referenced cost objects in batches and keeps a
 * reference only when its status is "C". A source bill gets no target either when the cost-center
 * range check fails (logged only) or when a formula fails (reported in the error list).
 */
package kd.macc.cad.business.config.transfer;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *  计划产出单归集转单规则
 */
public class PlanOutPutTransfer extends AbstractBillTransfer{

    private Log logger = LogFactory.getLog(PlanOutPutTransfer.class);
    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // 组装目标单

        String policyclass = collConfig.getString("plugin");
        if(!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        // Stays empty unless a mapping row targets "bizdate"; the first such row supplies the
        // source date field for every cost-center lookup.
        String sourceDateField ="";
        // 取业务日期对应的源单日期字段
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bizdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        // Metadata of the target entity. It is used below to tell whether a mapped field is a
        // basedata property, which gets both the field and its "_id" companion set.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cad_plannedoutputbill");

        DynamicObject plannedOutPut = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
        String sourceBillEntity = collConfig.getString("sourcebill.id");


        for (DynamicObject field : fieldMappingEntryColl) {
            // 目标单字段
            final String costField = field.getString("costfield");
            // 源单字段
            final String sourceField = field.getString("sourcefield");
            // 映射方式: 0.源单字段,1.公式赋值,2.常量
            final String selectvalue = field.getString("selectvalue");
            switch (selectvalue) {
                case "0": // 源单字段
                    if ("costcenter".equals(costField)) {
                        // For the two manufacturing-order entity types, a source row flagged
                        // isprocedure takes its cost center from its work center.
                        if ("pom_mftorder".equals(sourceBillEntity)||"om_mftorder".equals(sourceBillEntity)) {
                            if(bizBill.getBoolean("isprocedure")){
                                //工序取工作中心对应的成本中心
                                Map<Long, Long> proEntryIdWorkCenterMap =  (Map)context.getConfigProEntryIdWorkCenterMap().get(collConfig);
                                Object srcCostCenterSourceData = null;
                                if(!CadEmptyUtils.isEmpty(proEntryIdWorkCenterMap)) {
                                    srcCostCenterSourceData  = proEntryIdWorkCenterMap.get(bizBill.getLong("entryId"));
                                    if (srcCostCenterSourceData==null) {
                                        srcCostCenterSourceData = proEntryIdWorkCenterMap.get(bizBill.getLong("pnodeId"));
                                    }
                                }
                                DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(),srcCostCenterSourceData,sourceDateField,costCenterTypeAndSourceFieldMap);
                                plannedOutPut.set(costField, costCenter);
                            }else{
                                DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null,sourceDateField,costCenterTypeAndSourceFieldMap);
                                plannedOutPut.set(costField, costCenter);
                            }

                        } else {
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null,sourceDateField,costCenterTypeAndSourceFieldMap);
                            plannedOutPut.set(costField, costCenter);
                        }
                        // Reads back the cost center set by whichever branch ran, so the range
                        // check below covers all three branches.
                        DynamicObject costCenter = (DynamicObject) plannedOutPut.get(costField);
                        Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
                        Boolean isOldUser = context.isOldUser();
                        //老用户根据新用户的取值方式
                        if("aca".equals(context.getParam().getAppnum())&&isOldUser) {
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            if (null != costCenter && (!ccsIds.contains(costCenter.getLong("id")))) {
                                logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                // Drops this source bill entirely: no target bill is mapped and no
                                // error message is added; the log line is the only trace.
                                return;
                            }
                        }

                    } else {
                        if ("costobject".equals(costField)) {
                            //特殊处理
                            Object costObjectId = bizBill.get(sourceField)==null?Long.valueOf(0l):bizBill.get(sourceField);
                            plannedOutPut.set(costField+"_id", costObjectId);

                        } else {
                            // material always gets the same source value in both the field and its
                            // "_id" companion, whatever the metadata says.
                            if ("material".equals(costField)) {
                                //特殊处理
                                plannedOutPut.set(costField, bizBill.get(sourceField));
                                plannedOutPut.set(costField+"_id", bizBill.get(sourceField));
                            } else {
                                // Basedata fields get the source value in both the field and its
                                // "_id" companion; other fields get only the plain value.
                                if(dataEntityType.findProperty(costField) instanceof BasedataProp){
                                    plannedOutPut.set(costField, bizBill.get(sourceField));
                                    plannedOutPut.set(costField+"_id", bizBill.get(sourceField));
                                }else{
                                    plannedOutPut.set(costField, bizBill.get(sourceField));
                                }

                            }

                        }
                    }
                    break;
                case "1": // 公式赋值
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        continue;
                    }
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value = null;
                    try{
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    }catch (Exception e){
                        Map<String,Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。","PlanOutPutTransfer_1","macc-cad-business"),costField,e));
                        result.getErrorMsgList().add(msg);
                        // Aborts this bill: no target is mapped, and the tip carries the field
                        // name and the exception text.
                        return;
                    }
                    if(value == null){
                        continue;
                    }
                    plannedOutPut.set(costField, value);

                    break;
                case "2": // 常量
                    if ("costcenter".equals(costField)) {
                        Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
                        Boolean isOldUser = context.isOldUser();
                        //老用户根据新用户的逻辑
                        if("aca".equals(context.getParam().getAppnum())&&isOldUser) {
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            // Unlike the source-field branch, this check runs before the cost
                            // center is set. It is skipped when the constant has no referenced
                            // object.
                            long costCenterId = field.getLong("sourcedata_id");
                            if (field.get("sourcedata")!=null&&(!ccsIds.contains(costCenterId))) {
                                logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                return;
                            }
                        }
                        plannedOutPut.set(costField, field.get("sourcedata"));
                    } else {
                        if ("costobject".equals(costField)) {
                            // A constant cost object sets only the object field, not costobject_id
                            // directly.
                            plannedOutPut.set(costField, field.get("sourcedata"));
                        } else {
                            if(dataEntityType.findProperty(costField) instanceof BasedataProp) {
                                plannedOutPut.set(costField, field.get("sourcedata"));
                                plannedOutPut.set(costField+"_id", field.get("sourcedata_id"));
                            } else {
                                // Constants for non-basedata fields store the constant's id value,
                                // not the object.
                                plannedOutPut.set(costField, field.get("sourcedata_id"));
                            }

                        }
                    }
                    break;
            }
        }

        //主组织
        plannedOutPut.set("accountorg", context.getParam().getCalOrgId());
        // The account organisation is set as both the field and its "_id" companion, from the
        // calculation org id.
        plannedOutPut.set("accountorg_id", context.getParam().getCalOrgId());
        // 应用编码
        plannedOutPut.set("appnum", context.getParam().getAppnum());
        // 源单ID
        plannedOutPut.set("sourcebill", bizBill.get("id"));
        // 源单分录ID
        plannedOutPut.set("sourcebillentry", bizBill.get("entryId"));
        plannedOutPut.set("billstatus", "C");
        // 归集方案配置
        plannedOutPut.set("collconfig", collConfig.getLong("id"));

        // 单据号加上子行行号
        final String entrySeq = bizBill.getString("entryseq");
        // The bill number is the source billno plus "-" plus the row sequence. For example,
        // "MO001" with sequence "3" gives "MO001-3", and with an empty sequence it gives
        // "MO001-1".
        if(CadEmptyUtils.isEmpty(entrySeq)){
            plannedOutPut.set("billno", bizBill.getString("billno").concat("-").concat("1"));
        }else{
            plannedOutPut.set("billno", bizBill.getString("billno").concat("-").concat(entrySeq));
        }

        plannedOutPut.set("srcbilltype", bizBill.getString("billtype"));
        plannedOutPut.set("source","10");
        // Close fields are set only for the three manufacturing-order entity types; for other
        // sources they are left as the new bill has them.
        if ("pom_mftorder".equals(sourceBillEntity)
                || "om_mftorder".equals(sourceBillEntity)
                || "prop_mftorder".equals(sourceBillEntity)) {
            // 如果订单已关闭，则计划产出单直接关闭
            String bizStatus = bizBill.getString("bizstatus");
            // For a closed order (bizstatus "C") the output bill is closed by the current user
            // with style "0". Otherwise every close field is reset to its open value.
            if ("C".equals(bizStatus)) {
                plannedOutPut.set("closeuser", RequestContext.get().getCurrUserId());
                plannedOutPut.set("closestyle", "0");
                plannedOutPut.set("closestatu", "1");

            }else{
                plannedOutPut.set("closeuser", 0L);
                plannedOutPut.set("closestyle", " ");
                plannedOutPut.set("closedatetime",null);
                plannedOutPut.set("closestatu","0");
            }
        }
        // 核算账簿
        plannedOutPut.set("costaccount", context.getParam().getCostAccountId());
        plannedOutPut.set("costaccount_id", context.getParam().getCostAccountId());

        result.getSrcAndTargetBillsMap().put(bizBill, plannedOutPut);
    }

    // 取出生成的计划单，回填已审核的成本对象，未审核的成本对象清空
    @Override
    protected void doTransferAfter(BillTransferResult result) {
        // Runs the inherited step first, then reconciles the cost objects on the bills in the map.
        super.doTransferAfter(result);
        Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
        Collection<DynamicObject> planDyns=srcMap.values();
        // Collects the distinct non-empty cost object ids across all built bills; duplicates
        // collapse in the set.
        Set<Long> cbIds=new HashSet<>(10);
        for (DynamicObject cbDyn:planDyns){
            Long cbId =cbDyn.getLong("costobject_id");
            if (!CadEmptyUtils.isEmpty(cbId)){
                cbIds.add(cbId);
            }
        }
        if(!cbIds.isEmpty()){
            // Guava splits the ids into lists of at most 1000 for the "in" filter. For example,
            // 2500 ids give batches of 1000, 1000 and 500, each loaded separately.
            List<List<Long>> cbLists = Lists.partition(new ArrayList<>(cbIds), 1000);
            for(List<Long> list: cbLists){
                QFilter filter=new QFilter("id","in",list);
                String selectFields ="id,billno,costcenter,billstatus,material,bomversion,auxpty,isoutsource";
                DynamicObject[] cbDyns=BusinessDataServiceHelper.load("cad_costobject",selectFields,filter.toArray());
                Map<Long,DynamicObject> cbMap=new HashMap<>(10);
                for(DynamicObject dyn: cbDyns){
                    cbMap.put(dyn.getLong("id"),dyn);
                }
                // Each batch rescans every built bill. A bill whose cost object is not in this
                // batch finds no map entry and waits for its own batch.
                for(DynamicObject planDyn:planDyns){
                    Long cbId=planDyn.getLong("costobject_id");
                    if (CadEmptyUtils.isEmpty(cbId)){
                        continue;
                    }
                    DynamicObject cbDyn =cbMap.get(cbId);
                    // A cost object the load did not return keeps its existing reference. A loaded
                    // one in status "C" is replaced by the loaded object; any other status clears
                    // the object and sets its id to 0.
                    if(cbDyn!=null) {
                        if ("C".equals(cbDyn.getString("billstatus"))) {
                            planDyn.set("costobject",cbDyn);
                        }else{
                            planDyn.set("costobject",null);
                            planDyn.set("costobject_id",0l);
                        }
                    }
                }
            }
        }
    }
}
