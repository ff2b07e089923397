/*
 * Builds one process-structure record ("cad_processstructure") per source row. Mapping rows may
 * target a header field or, with a dotted "entry.field" costfield, a field on the first row of an
 * entry collection. When a plugin is configured, the plugin builds the record instead. A formula
 * failure aborts the bill with an error message. The record is stored in the source-to-target map
 * keyed by the source bill. After mapping, its id, creation time and bill number are derived from
 * the source row.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProcessTransfer extends AbstractBillTransfer {

    private static Log logger = LogFactory.getLog(ProcessTransfer.class);

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // 组装目标单

        String policyclass = collConfig.getString("plugin");
        if(!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        // Stays empty unless a mapping row targets "srccreatetime"; the first such row supplies
        // the date field passed to the cost-center lookup.
        String sourceDateField ="";
        // 取源单创建时间对应的源单日期字段
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("srccreatetime".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        DynamicObject processPut = BusinessDataServiceHelper.newDynamicObject("cad_processstructure");
        processPut.set("id", ID.genLongId());
        collConfig.getString("sourcebill.id");


        for (DynamicObject field : fieldMappingEntryColl) {
            // 目标单字段
            final String costField = field.getString("costfield");
            // 源单字段
            final String sourceField = field.getString("sourcefield");
            // 映射方式: 0.源单字段,1.公式赋值,2.常量
            final String selectvalue = field.getString("selectvalue");
            switch (selectvalue) {
                case "0": // 源单字段
                    // A dotted costfield splits into an entry-collection name and a field name,
                    // and only the first two parts are used. Each collection gets at most one row:
                    // it is created on first use and reused afterwards, so all dotted mappings to
                    // one collection land on its first row.
                    if(costField != null && costField.contains(".")){
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];

                        DynamicObjectCollection entryObjects = processPut.getDynamicObjectCollection(entryEtity);

                        DynamicObject row = null;
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        row.set(entryField, bizBill.get(sourceField));
                    }else{
                        // Only a non-dotted "costcenter" target is resolved through the
                        // cost-center lookup, with null as the preset source value; every other
                        // header field copies the source value.
                        if ("costcenter".equals(costField)) {
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField,costCenterTypeAndSourceFieldMap);
                            processPut.set(costField, costCenter);
                        }  else {
                            processPut.set(costField, bizBill.get(sourceField));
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
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。","ProcessTransfer_0","macc-cad-business"),costField,e));
                        result.getErrorMsgList().add(msg);
                        // Aborts this bill: no target is mapped, and the tip carries the field
                        // name and the exception text.
                        return;
                    }
                    if(value == null){
                        continue;
                    }
                    // Formula results follow the same header-or-entry routing as source fields,
                    // including the single shared entry row.
                    if(costField != null && costField.contains(".")){
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];

                        DynamicObjectCollection entryObjects = processPut.getDynamicObjectCollection(entryEtity);

                        DynamicObject row = null;
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        row.set(entryField, value);
                    }else{
                        processPut.set(costField, value);
                    }
                    break;
                case "2": // 常量
                    // Constants always store the constant's id value, for header and entry fields
                    // alike, cost center included.
                    if(costField != null && costField.contains(".")){
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];

                        DynamicObjectCollection entryObjects = processPut.getDynamicObjectCollection(entryEtity);

                        DynamicObject row = null;
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        row.set(entryField,field.get("sourcedata_id"));
                    }else{
                        processPut.set(costField,field.get("sourcedata_id"));
                    }
                    break;
            }
        }

        // The final id is the source row's entryId, which replaces the generated id set before
        // mapping.
        processPut.set("id",bizBill.get("entryId"));
        processPut.set("createtime",new Date());
        // The bill number is billno, then entryseq, then the last five characters of entryId,
        // joined by "-". For example, "MO001", sequence "2" and entryId "1234567890123" give
        // "MO001-2-90123". An entryId string shorter than five characters makes substring throw.
        processPut.set("billno",bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq")).concat("-")
                .concat(bizBill.getString("entryId").substring(bizBill.getString("entryId").length()-5)));
        result.getSrcAndTargetBillsMap().put(bizBill, processPut);

    }
}
