/*
 * Builds one material-use collection bill from each source bill row, driven by the collection
 * config's field mapping entries, and then cleans up material version and auxiliary property
 * values across all the built bills. doTransfer handles one source bill. It either hands the work
 * to the configured plugin, or fills a new target field by field, where each mapping entry copies
 * a source field, evaluates a formula, or uses fixed configured data. It then stamps fixed header
 * values and records the source-to-target pair in the result map. doTransferAfter later walks that
 * map and loads material flags for the referenced materials into the context's shared material
 * property map. It then calls setVersion and setAuxpty on each target's first entry row.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Reads the inherited collConfig, fieldMappingEntryColl, context, formulaFieldMap and
 * costCenterTypeAndSourceFieldMap, so these must be filled before any transfer call.
 */
public class MaterialsUseTransfer extends AbstractBillTransfer {
    private Log logger = LogFactory.getLog(MaterialsUseTransfer.class);

    /**
     * Converts a single source bill; returning early anywhere below leaves no entry for this bill
     * in the result map, so the bill is silently not collected.
     */
    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        DynamicObject targetBill;
        // A null source bill produces neither a target nor an error message.
        if(bizBill == null) {
            return;
        }
        // When a plugin is configured, its result replaces all mapping and header stamping below,
        // including billstatus, org and billno.
        String policyclass = this.collConfig.getString("plugin");
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            targetBill = CostConfigService.doTransferForPlugin(bizBill, this.collConfig, this.fieldMappingEntryColl);
            //将结果放入map
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        // The target entity is the sca variant unless the app number is exactly "aca".
        String entity = "sca_matusecollect";
        if ("aca".equals(this.context.getParam().getAppnum())) {
            entity = "aca_matusecollect";
        }
        // The bookdate source field is searched first because the cost center lookup in mode 0
        // needs it whatever the mapping order is; it stays empty if no entry maps bookdate, and
        // the first match wins.
        String sourceDateField = "";
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        // The metadata is used to test whether a cost field is a basedata property, in which case
        // both the field and its "_id" companion are set.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        // One new target is created per call, and every entry mapping reuses row 0, so each entry
        // collection ends up with at most one row.
        DynamicObject materialBill = BusinessDataServiceHelper.newDynamicObject(entity);
        // 直接新增一个
        String sourceBillEntity = this.collConfig.getString("sourcebill.id");
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            // Mode "0" copies from the source field, "1" evaluates a formula, and "2" takes the
            // fixed sourcedata stored on the mapping entry; any other value leaves the field
            // untouched.
            switch (selectvalue) {
                case "0":
                    // A dotted cost field addresses an entry field: "entryentity.material" gives
                    // entry entity "entryentity" and field "material"; only the first two segments
                    // are used.
                    if (costField != null && costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = materialBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row = null;
                        // Reusing an existing row 0 keeps every mapped entry field on the same
                        // single row instead of adding one row per mapping.
                        if (!CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.get(0);
                        } else {
                            row = entryObjects.addNew();
                        }
                        //领料、生产及委外类来源单据带出返工标识
                        if ("im_materialreqoutbill".equals(sourceBillEntity) ||
                                "im_mdc_mftproorder".equals(sourceBillEntity) ||
                                "im_mdc_mftreturnorder".equals(sourceBillEntity) ||
                                "im_mdc_mftfeedorder".equals(sourceBillEntity) ||
                                "im_mdc_omoutbill".equals(sourceBillEntity) ||
                                "im_mdc_omreturnbill".equals(sourceBillEntity) ||
                                "im_mdc_omfeedbill".equals(sourceBillEntity)) {
                            // Only requisition, production and outsourcing source types carry the
                            // rework flag from the source entry.
                            row.set("isrework", bizBill.getBoolean("billentry.isrework"));
                        }
                        // This links the target row back to the source entry; it is rewritten by
                        // each entry mapping with the same value.
                        row.set("sourcebillentryid", bizBill.get("entryId"));
                        if ("costobject".equals(entryField)) {
                            // A missing source value becomes 0L; the cost object is set only if it
                            // loads from cache with billstatus "C", otherwise the field is cleared
                            // rather than left unset.
                            Object costObjectId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            DynamicObject costObject = null;
                            if (!CadEmptyUtils.isEmpty(String.valueOf(costObjectId))) {
                                costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, EntityMetadataCache.getDataEntityType("cad_costobject"));
                            }
                            if (costObject != null && "C".equals(costObject.getString("billstatus"))) {
                                row.set(entryField, costObject);
                            } else {
                                row.set(entryField, null);
                            }
                        } else if ("material".equals(entryField)) {
                            // Material sets both the object field and its "_id" field from the
                            // same source value.
                            row.set(entryField, bizBill.get(sourceField));
                            row.set(entryField + "_id", bizBill.get(sourceField));
                        } else if ("matversion".equals(entryField) || "auxpty".equals(entryField)) {
                            row.set(entryField, bizBill.get(sourceField));
                        } else if ("profitcenter".equals(entryField)) {
                            // The profitcenter source field may list several comma-separated
                            // source fields; the first whose value is non-empty according to
                            // CadEmptyUtils.isEmpty is used, e.g. "a,b" with a empty takes b.
                            String[] split = sourceField.split(",");
                            for (String s : split) {
                                String value = String.valueOf(bizBill.get(s));
                                if (!CadEmptyUtils.isEmpty(value)) {
                                    row.set(entryField, bizBill.get(s));
                                    break;
                                }
                            }
                        } else if (dataEntityType.findProperty(entryField) instanceof BasedataProp) {//基础资料字段
                            row.set(entryField, bizBill.get(sourceField));
                            row.set(entryField + "_id", bizBill.get(sourceField));
                        } else {
                            row.set(entryField, bizBill.get(sourceField));
                        }

                    } else {
                        // The header cost center is resolved from the source bill together with
                        // the bookdate source field found earlier.
                        if ("costcenter".equals(costField)) {
                            //获取成本中心
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, this.context.getCostCenterSourceDataMap(), null, sourceDateField, this.costCenterTypeAndSourceFieldMap);
                            // 按源单类型获取允许归集的成本中心范围
                            Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                            Boolean isOldUser = this.context.isOldUser();
                            // For old users, a resolved cost center must be in the allowed list
                            // for this source type; otherwise the whole bill is dropped here,
                            // after some fields may already have been set on the discarded target.
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                // A null cost center passes the check and is stored as null.
                                if (costCenter != null && !ccsIds.contains(costCenter.getLong("id"))) {
                                    this.logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                    return;
                                }
                            }
                            materialBill.set(costField, costCenter);
                        } else if (dataEntityType.findProperty(costField) instanceof BasedataProp) {//基础资料字段
                            materialBill.set(costField, bizBill.get(sourceField));
                            materialBill.set(costField + "_id", bizBill.get(sourceField));
                        } else {
                            materialBill.set(costField, bizBill.get(sourceField));
                        }
                    }
                    break;
                case "1":
                    // Mode 1 computes the value from an Excel-style formula over the source bill.
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        // continue skips to the next mapping entry, because it applies to the
                        // enclosing for loop, not to the switch.
                        continue;
                    }
                    //成本字段关联的所有源单字段
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。", "MaterialsUseTransfer_1", "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
                        return;
                    }
                    // A null result leaves the target field at its default instead of overwriting
                    // it.
                    if (value == null) {
                        continue;
                    }
                    if (costField != null && costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = materialBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row = null;
                        if (!CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.get(0);
                        } else {
                            row = entryObjects.addNew();
                        }
                        row.set("sourcebillentryid", bizBill.get("entryId"));
                        row.set(entryField, value);
                    } else {
                        materialBill.set(costField, value);
                    }

                    break;
                // Mode 2 uses configured constants: costobject takes the sourcedata object itself,
                // while the other fields take the sourcedata_id value.
                case "2":
                    if (costField != null && costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = materialBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row = null;
                        if (!CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.get(0);
                        } else {
                            row = entryObjects.addNew();
                        }
                        row.set("sourcebillentryid", bizBill.get("entryId"));
                        if ("costobject".equals(entryField)) {
                            row.set(entryField, field.get("sourcedata"));
                        } else if ("matversion".equals(entryField) || "auxpty".equals(entryField)) {
                            row.set(entryField, field.get("sourcedata_id"));
                        } else if (dataEntityType.findProperty(entryField) instanceof BasedataProp) {//基础资料字段
                            row.set(entryField, field.get("sourcedata_id"));
                            row.set(entryField + "_id", field.get("sourcedata_id"));
                        } else {
                            row.set(entryField, field.get("sourcedata_id"));
                        }

                    } else {
                        if ("costcenter".equals(costField)) {
                            // 按源单类型获取允许归集的成本中心范围
                            Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                            Boolean isOldUser = this.context.isOldUser();
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                // This is the same allowed-range check as mode 0, but on the
                                // configured id; it is skipped when no sourcedata object is
                                // configured.
                                long costCenterId = field.getLong("sourcedata_id");
                                if (field.get("sourcedata") != null && !ccsIds.contains(costCenterId)) {
                                    this.logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                    return;
                                }
                            }
                            materialBill.set(costField, field.get("sourcedata"));
                        } else if (dataEntityType.findProperty(costField) instanceof BasedataProp) {//基础资料字段
                            materialBill.set(costField, field.get("sourcedata_id"));
                            materialBill.set(costField + "_id", field.get("sourcedata_id"));
                        } else {
                            materialBill.set(costField, field.get("sourcedata_id"));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        //设置特定值
        materialBill.set("appnum", this.context.getParam().getAppnum());
        materialBill.set("sourcebillid", bizBill.get("id"));
        //归集单的组织由核算主体取
        materialBill.set("org_id", this.context.getParam().getCalOrgId());
        materialBill.set("org", this.context.getParam().getCalOrgId());
        materialBill.set("billstatus", "C");
        materialBill.set("collconfig", this.collConfig.getLong("id"));
        // The bill number joins the source bill number and entry sequence, e.g. "MR001" and entry
        // 3 give "MR001-3".
        materialBill.set("billno", bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq")));
        materialBill.set("srcbilltype", bizBill.getString("billtype"));
        //归集来源单据审核日期
        if (materialBill.get("nsrcauditdate") == null) {
            materialBill.set("nsrcauditdate", bizBill.getDate("auditdate"));
        }
        //来源类型=规则生成
        materialBill.set("source","CONFIG");
        //重新对来源单据审核日期赋值
        if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity) ||
                "im_mdc_mftfeedorder".equals(sourceBillEntity) || "im_materialreqoutbill".equals(sourceBillEntity) ||
                "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity) ||
                "im_mdc_omfeedbill".equals(sourceBillEntity)) {
            // For requisition, production and outsourcing sources, srcauditdate is recomputed from
            // the audit and book dates, replacing any mapped value.
            materialBill.set("srcauditdate", DateUtils.getPriceDate(bizBill.getDate("auditdate"), bizBill.getDate("bookdate")));
        }
        // The pair is recorded only after every mapping succeeded; doTransferAfter reads targets
        // from this map.
        materialBill.set("costaccount", this.context.getParam().getCostAccountId());
        //将结果放入map
        result.getSrcAndTargetBillsMap().put(bizBill, materialBill);
    }

    /**
     * Runs once after the individual transfers, and normalizes version and auxiliary property
     * across all targets in one batch.
     */
    @Override
    public void doTransferAfter(BillTransferResult result)
    {
        // The base post-processing runs before the entry rows here are adjusted.
        super.doTransferAfter(result);
        Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
        Collection<DynamicObject> materials = srcMap.values();

        // Only materials whose first entry row also carries a version or auxiliary property need
        // their flags loaded.
        Set<Long> materialIds = new HashSet<>(10);
        for (DynamicObject useMaterial : materials)
        {
            DynamicObjectCollection entryentity = useMaterial.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.isEmpty())
            {
                continue;
            }
            DynamicObject row = entryentity.get(0);
            if (CadEmptyUtils.isEmpty(row.getLong("material")))
            {
                continue;
            }
            if (CadEmptyUtils.isEmpty(row.getLong("auxpty")) && CadEmptyUtils.isEmpty(row.getLong("matversion")))
            {
                continue;
            }
            materialIds.add(row.getLong("material"));
        }
        // With no such material, nothing needs normalizing and no query is made.
        if (CadEmptyUtils.isEmpty(materialIds))
        {
            return;
        }
        QFilter idQf = new QFilter("id", "in", materialIds);
        // Try-with-resources closes the DataSet once its rows are copied into the context map.
        try (DataSet matObj = QueryServiceHelper.queryDataSet("materials", "bd_material", "id,isenablematerialversion,isuseauxpty",
                new QFilter[]{idQf}, null))
        {
            for (Row row : matObj)
            {
                Map<String, Boolean> propMap = new HashMap<>(2);
                propMap.put("isenablematerialversion", row.getBoolean("isenablematerialversion"));
                propMap.put("isuseauxpty", row.getBoolean("isuseauxpty"));
                // Lookups below use the entry row's material value as the key; a material absent
                // from this map gets its version and auxiliary property reset to 0.
                this.context.getMatPropMap().put(row.get("id"), propMap);
            }
        }

        // These assist flags are computed per calculation org and cost account, and only passed
        // through to the effective auxiliary property calculation.
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, this.context.getParam().getCalOrgId(), this.context.getParam().getCostAccountId());
        // The cache lives for this call only, so a repeated material and auxiliary property pair
        // is resolved once per batch.
        Map<String, Long> auxptyMap = new HashMap<>(10);
        for (DynamicObject useMaterial : materials)
        {
            DynamicObjectCollection entryentity = useMaterial.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.isEmpty())
            {
                continue;
            }
            DynamicObject row = entryentity.get(0);
            if (CadEmptyUtils.isEmpty(row.getLong("material")))
            {
                continue;
            }

            //处理有效版本
            if (!CadEmptyUtils.isEmpty(row.getLong("matversion")))
            {
                setVersion(row, row.get("material"), this.context.getMatPropMap());
            }
            //处理有效辅助属性
            if (!CadEmptyUtils.isEmpty(row.getLong("auxpty")))
            {
                setAuxpty(row, row.get("material"), row.getLong("auxpty"), this.context.getMatPropMap(), auxptyMap, materialMap);
            }
        }
    }

    /**
     * Keeps the row's version only when the material's flags say versions are enabled; an unknown
     * material or a disabled flag sets matversion to 0L.
     */
    private void setVersion(DynamicObject row, Object materialId, Map<Object, Map<String, Boolean>> matPropMap)
    {
        if (materialId == null)
        {
            return;
        }
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId))
        {
            matProp = matPropMap.get(materialId);
        }
        if (matProp != null)
        {
            //未启用物料版本
            if (!matProp.get("isenablematerialversion"))
            {
                row.set("matversion", 0L);
            }
        }
        else
        {
            row.set("matversion", 0L);
        }
    }

    /**
     * Replaces the row's auxiliary property with the effective costing value, or 0L when the
     * material does not use auxiliary properties or has no loaded flags.
     */
    private void setAuxpty(DynamicObject row, Object materialId, Long auxptyId, Map<Object, Map<String, Boolean>> matPropMap,
                           Map<String, Long> auxptyMap, Map<Long, Boolean> materialMap)
    {
        if (materialId == null)
        {
            return;
        }

        // The cache key joins material and auxiliary property ids, e.g. material 100 and auxpty 7
        // give "100@7".
        String key = String.format("%s@%s", materialId, auxptyId);
        //之前已经处理过了,直接使用之前的值
        if (auxptyMap.containsKey(key))
        {
            row.set("auxpty", auxptyMap.get(key));
            return;
        }

        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId))
        {
            matProp = matPropMap.get(materialId);
        }
        if (matProp != null)
        {
            //未启用物料辅助属性
            Long effectCostAuxpty = 0L;
            // When the material does not use auxiliary properties, the row is cleared and 0 is
            // cached for this pair.
            if (!matProp.get("isuseauxpty"))
            {
                row.set("auxpty", 0L);
                auxptyMap.put(key, effectCostAuxpty);
            }
            else
            {
                DynamicObject matObj = CostObjectHelper.getMaterialById(Long.parseLong(materialId.toString()));
                DynamicObject auxpty = BusinessDataServiceHelper.loadSingleFromCache(auxptyId, "bd_flexauxprop");
                // The effective value depends on the material, the flex property, the assist map
                // and the config's calmethod.
                effectCostAuxpty = CostObjectHelper.getEffectCostAuxptyNew(matObj, auxpty, materialMap, this.collConfig.getString("calmethod"));
                auxptyMap.put(key, effectCostAuxpty);
                row.set("auxpty", effectCostAuxpty);
            }
        }
        else
        {
            // An unknown material is cleared without caching, so the same pair goes through this
            // lookup again and again gets 0L.
            row.set("auxpty", 0L);
        }
    }
}
