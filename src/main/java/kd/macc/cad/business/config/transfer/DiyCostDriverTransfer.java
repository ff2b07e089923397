/*
 * Builds one sca_diycostdriver bill for each source business bill, driven by the inherited
 * collection configuration and its field-mapping rows. doTransfer either hands the whole
 * conversion to a configured plugin or walks the mapping rows, filling header fields or the first
 * entry row from source fields, formulas or values stored on the mapping row. It then stamps the
 * fixed header values and records the source-to-target pair in the result. doTransferAfter runs
 * once those pairs exist: it gathers material ids from every target's entryentity rows, loads them
 * in batches, and attaches the loaded material objects to the rows.
 */
package kd.macc.cad.business.config.transfer;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Relies on inherited state (collConfig, fieldMappingEntryColl, formulaFieldMap,
 * costCenterTypeAndSourceFieldMap, context), which must be prepared before doTransfer is called
 * for each source bill.
 */
public class DiyCostDriverTransfer extends AbstractBillTransfer {

    /**
     * Converts one source bill and stores the result in the result's source-to-target map; on a
     * formula failure it stores nothing and adds an error message instead.
     */
    @Override
    protected void doTransfer(DynamicObject bizBill,  BillTransferResult result) {
        // When a plugin is configured, its returned bill is used as is, so none of the mapping
        // logic or header stamping below applies to it.
        String policyclass = collConfig.getString("plugin");
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        // This first pass must finish before the main loop, because a bookdate mapping row may
        // come after a costcenter row, and every cost center lookup needs its source date field.
        // If no row maps bookdate, the field stays an empty string.
        String sourceDateField = "";
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }
        DynamicObject diyCostDriverBill = BusinessDataServiceHelper.newDynamicObject("sca_diycostdriver");

        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectValue = field.getString("selectvalue");
            // Mapping rows without a target field are ignored.
            if (costField == null) {
                continue;
            }
            // The value "0" copies a source field, "1" evaluates a formula, and "2" takes a value
            // stored on the mapping row itself; any other value maps nothing.
            switch (selectValue) {
                case "0":
                    // A dotted target names an entry and a field inside it; for example,
                    // "entryentity.material" gives entry "entryentity" and field "material".
                    if (costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = diyCostDriverBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        // Only one entry row is ever used: the first dotted mapping creates it and
                        // later ones reuse index 0, so all entry fields from one source bill end
                        // up on the same row.
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }
                        if ("costobject".equals(entryField)){
                            // 成本对象需要校验状态为已审核
                            DynamicObject costObject = null;
                            // A cost object that has no source value, cannot be loaded, or has a
                            // billstatus other than "C" leaves the row field cleared.
                            if(bizBill.get(sourceField)!=null){
                                costObject = BusinessDataServiceHelper.loadSingleFromCache(bizBill.get(sourceField), EntityMetadataCache.getDataEntityType("cad_costobject"));
                            }
                            if(costObject != null  && "C".equals(costObject.getString("billstatus"))){
                                row.set(entryField, costObject);
                                row.set(entryField + "_id", costObject.getPkValue());
                                continue;
                            }
                            row.set(entryField, null);
                            continue;
                        }
                        // The branch order matters: "materialgroup" also contains "material", so
                        // it must be tested before the material branch below.
                        if (costField.contains("costcenter")) {
                            //这里处理成本中心
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                            row.set(entryField, costCenter);
                            continue;
                        } else if (costField.contains("materialgroup")) {
                            // A null source value becomes 0L before the cache lookup; whether the
                            // field is set or cleared then depends only on whether that load
                            // returns an object.
                            Object matGroupId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            DynamicObject matGroup = BusinessDataServiceHelper.loadSingleFromCache(matGroupId, EntityMetadataCache.getDataEntityType("bd_materialgroup"));
                            if (matGroup != null) {
                                row.set(entryField, matGroup);
                                row.set(entryField + "_id", matGroup);
                                continue;
                            }
                            row.set(entryField, null);
                            continue;
                        } else if (costField.contains("matnum") || costField.contains("material")) {
                            Object matId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            row.set(entryField + "_id", matId);
                            continue;
                        } else if (costField.contains("auxpty")) {
                            Object auxptyId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            DynamicObject auxpty = BusinessDataServiceHelper.loadSingleFromCache(auxptyId, EntityMetadataCache.getDataEntityType("bd_flexauxprop"));
                            if (auxpty != null) {
                                row.set(entryField, auxpty);
                                row.set(entryField + "_id", auxpty);
                                continue;
                            }
                            row.set(entryField, null);
                            continue;
                        }
                        // Entry fields that match no special case receive the raw source value
                        // unchanged.
                        row.set(entryField, bizBill.get(sourceField));
                    } else {
                        // "costcentergroup" also contains "costcenter", so it is tested first;
                        // otherwise it would be resolved as a cost center.
                        if(costField.contains("costcentergroup")){
                            DynamicObject costCenterGroup = BusinessDataServiceHelper.loadSingleFromCache(bizBill.get(sourceField), EntityMetadataCache.getDataEntityType("cad_costcentergroup"));
                            diyCostDriverBill.set(costField, costCenterGroup);
                        }else if (costField.contains("costcenter")) {
                            //这里处理成本中心
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                            diyCostDriverBill.set(costField, costCenter);
                        } else if (costField.contains("manuorg")) {
                            // A missing or zero organization id clears the field without a lookup;
                            // for example, a source value of 0 sets the field to null.
                            Object manuOrdId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            if (manuOrdId == null || Long.parseLong(String.valueOf(manuOrdId))==0) {
                                diyCostDriverBill.set(costField, null);
                            }else{
                                DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache(manuOrdId, EntityMetadataCache.getDataEntityType("bos_org"));
                                if (manuOrg != null) {
                                    diyCostDriverBill.set(costField, manuOrg);
                                    diyCostDriverBill.set(costField + "_id", manuOrg.getLong("id"));
                                    // This continue moves to the next mapping row, skipping the
                                    // break that ends the switch; the effect is the same.
                                    continue;
                                }
                                diyCostDriverBill.set(costField, null);
                            }
                        } else {
                            diyCostDriverBill.set(costField, bizBill.get(sourceField));
                        }
                    }
                    break;
                case "1":
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        break;
                    }
                    // formulaFieldMap, keyed by target field, gives the source fields the formula
                    // refers to, which are passed to the evaluator.
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”根据计算公式取值失败，请检查计算公式是否正确，错误信息：%2$s。", "DiyCostDriverTransfer_0",  "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
                        return;
                    }
                    // A null formula result leaves the target field untouched, just like an empty
                    // formula.
                    if (value == null) {
                        break;
                    }
                    if (costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = diyCostDriverBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }
                        row.set(entryField, value);
                    } else {
                        diyCostDriverBill.set(costField, value);
                    }
                    break;
                case "2":
                    // The header cost center takes the stored object, while a cost center group is
                    // reloaded from cache by its stored id.
                    if("costcenter".equals(costField)){
                        diyCostDriverBill.set(costField, field.get("sourcedata"));
                    }else if("costcentergroup".equals(costField)){
                        DynamicObject costCenterGroup = BusinessDataServiceHelper.loadSingleFromCache(field.get("sourcedata_id"), EntityMetadataCache.getDataEntityType("cad_costcentergroup"));
                        diyCostDriverBill.set(costField, costCenterGroup);
                    }else if (costField != null && costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = diyCostDriverBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }
                        // A beneficiary cost center is reloaded from bos_costcenter only when the
                        // mapping row holds a stored value; otherwise the row field is cleared.
                        if("benefcostcenter".equals(entryField)){
                            DynamicObject costCenter = null;
                            if(field.get("sourcedata") != null){
                                costCenter = BusinessDataServiceHelper.loadSingleFromCache(field.get("sourcedata_id"), EntityMetadataCache.getDataEntityType("bos_costcenter"));
                            }
                            row.set(entryField, costCenter);
                        }else{
                            row.set(entryField, field.get("sourcedata"));
                        }
                    } else {
                        // Other header fields receive the stored id, not the object.
                        diyCostDriverBill.set(costField, field.get("sourcedata_id"));
                    }
                    break;
                default:
                    break;
            }
        }
        // These header values are written after the mapping loop, so they override any mapping row
        // that targets the same fields. The organization, cost account and app number come from
        // the run parameters, and the user fields come from the current request.
        CollConifgParam collConifgParam = context.getParam();
        diyCostDriverBill.set("appnum", collConifgParam.getAppnum());
        diyCostDriverBill.set("costdriver", collConfig.get("costdriver"));
        diyCostDriverBill.set("materialgroupstd", collConfig.get("materialgroupstd"));
        diyCostDriverBill.set("billstatus", "A");
        diyCostDriverBill.set("effectstatus", "A");
        diyCostDriverBill.set("creator", RequestContext.get().getUserId());
        diyCostDriverBill.set("createtime", new Date());
        diyCostDriverBill.set("modifier", RequestContext.get().getUserId());
        diyCostDriverBill.set("modifytime", new Date());
        diyCostDriverBill.set("auditor", RequestContext.get().getUserId());
        diyCostDriverBill.set("auditdate", new Date());
        diyCostDriverBill.set("org_id", collConifgParam.getCalOrgId());
        long costAccountId = collConifgParam.getCostAccountId();
        diyCostDriverBill.set("costaccount_id", costAccountId);
        diyCostDriverBill.set("sourcetype", "SYS");
        diyCostDriverBill.set("collconfig", collConfig.getLong("id"));
        // The map is keyed by the source bill; doTransferAfter reads all targets from its values.
        result.getSrcAndTargetBillsMap().put(bizBill, diyCostDriverBill);
    }

    /**
     * Runs after the superclass step and resolves material ids written by doTransfer into loaded
     * material objects across every target bill.
     */
    @Override
    protected void doTransferAfter(BillTransferResult result){
        super.doTransferAfter(result);
        Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
        Collection<DynamicObject> diyBills = srcMap.values();
        // A set removes ids repeated across rows and bills, so each material is loaded only once.
        Set<Long> materialIds = new HashSet<>(10);
        for (DynamicObject useMaterial : diyBills) {
            DynamicObjectCollection entryentity = useMaterial.getDynamicObjectCollection("entryentity");
            if(entryentity == null || entryentity.isEmpty()){
                continue;
            }
            for(DynamicObject row :entryentity){
                Long materialId =  row.getLong("material_id");
                // Both material_id and matnum_id are collected; empty ids, such as the 0L written
                // for a missing source value, are skipped.
                if (!CadEmptyUtils.isEmpty(materialId)) {
                    materialIds.add(materialId);
                }
                materialId =  row.getLong("matnum_id");
                if (!CadEmptyUtils.isEmpty(materialId)) {
                    materialIds.add(materialId);
                }
            }
        }
        // If no row carries a material id, no query runs.
        if(CadEmptyUtils.isEmpty(materialIds)){
            return;
        }
        if (!materialIds.isEmpty()) {
            // Ids are queried in chunks of at most 1000 to keep each "in" filter bounded; for
            // example, 2500 ids become chunks of 1000, 1000 and 500.
            List<List<Long>> cbLists = Lists.partition(new ArrayList<>(materialIds), 1000);
            for (List<Long> list : cbLists) {
                QFilter filter = new QFilter("id","in",list);
                // Only these material properties are loaded, so the attached objects carry just
                // these fields.
                String selectFields = "id,number,name,isuseauxpty,auxptyentry.isaffectprice";
                DynamicObject[] cbDyns = BusinessDataServiceHelper.load("bd_material", selectFields, filter.toArray());
                Map<Long,DynamicObject> cbMap = new HashMap<>(10);
                for(DynamicObject dyn:cbDyns){
                    cbMap.put(dyn.getLong("id"), dyn);
                }
                // Every row is scanned again for each chunk. A row whose id is not in the current
                // chunk is skipped here and filled when its own chunk is processed.
                for (DynamicObject useMaterial : diyBills) {
                    DynamicObjectCollection entryentity = useMaterial.getDynamicObjectCollection("entryentity");
                    if(entryentity == null || entryentity.isEmpty()){
                        continue;
                    }
                    for(DynamicObject row :entryentity){
                        Long materialId =  row.getLong("material_id");
                        if (!CadEmptyUtils.isEmpty(materialId)) {
                            DynamicObject cbDyn = cbMap.get(materialId);
                            if(cbDyn != null){
                                row.set("material", cbDyn);
                            }
                        }
                        materialId =  row.getLong("matnum_id");
                        if (!CadEmptyUtils.isEmpty(materialId)) {
                            DynamicObject cbDyn = cbMap.get(materialId);
                            if(cbDyn != null){
                                row.set("matnum", cbDyn);
                            }
                        }
                    }
                }
            }
            // After all chunks, any row that still has an id but no attached object has that
            // reference set to null explicitly.
            for (DynamicObject useMaterial : diyBills) {
                DynamicObjectCollection entryentity = useMaterial.getDynamicObjectCollection("entryentity");
                if(entryentity == null || entryentity.isEmpty()){
                    continue;
                }
                for(DynamicObject row :entryentity){
                    Long materialId =  row.getLong("material_id");
                    DynamicObject material = row.getDynamicObject("material");
                    if(!CadEmptyUtils.isEmpty(materialId) && material == null){
                        row.set("material", null);
                    }
                    materialId =  row.getLong("matnum_id");
                    material = row.getDynamicObject("matnum");
                    if(!CadEmptyUtils.isEmpty(materialId) && material == null){
                        row.set("matnum", null);
                    }
                }
            }
        }
    }
}
