/*
 * Builds one pct_matalloc bill for each collected source bill row by applying the collection
 * config's field mappings, then finishes the whole batch with period, currency, base unit,
 * material version and auxiliary property. doTransfer runs per source row and records each
 * source-to-target pair in the shared BillTransferResult map. doTransferAfter must run afterwards,
 * because it reads every target bill from that map and overwrites fields in batch. A configured
 * plugin replaces the mapping logic for a row. The context's material property map is filled by
 * the batch query and then read by setVersion and setAuxpty, so those helpers depend on that query
 * having run first.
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
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 归集生成 pct_matalloc 单据
 */
public class MatAllocPctTransfer extends AbstractBillTransfer {
    private static final Log logger = LogFactory.getLog(MatAllocPctTransfer.class);

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // A null source bill adds nothing to the result map, so it is simply not collected.
        if (bizBill == null) {
            return;
        }
        String policyclass = collConfig.getString("plugin");
        // When the config names a plugin, the plugin's output becomes the target bill and none of
        // the mapping below runs, including the org, billno and period fields set after the loop.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            // 由自定义插件转换
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;// 如果是从其它插件转单，则中断执行
        }
        String entity = "pct_matalloc";
        // The source field mapped to bookdate is found before the main loop because the cost
        // center lookup needs it; it stays empty if no mapping targets bookdate.
        String sourceDateField = "";
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }
        // The metadata tells base-data properties apart, so those targets also get their _id
        // value.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        DynamicObject materialBill = BusinessDataServiceHelper.newDynamicObject(entity);
        materialBill.set("posttype", this.collConfig.getString("posttype"));
        // 源单id
        String sourceBillEntity = this.collConfig.getString("sourcebill.id");
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            // Mappings with no target or with a nested (dotted) target are skipped; only top-level
            // fields of the new bill are written.
            if (StringUtils.isEmpty(costField) || costField.contains(".")) {
                continue;
            }
            // selectvalue "0" copies from the source bill, "1" evaluates a formula and "2" uses
            // the fixed value stored on the mapping row; any other value leaves the field
            // untouched.
            switch (selectvalue) {
                case "0":// 取取数过程中的字段
                    if ("costcenter".equals(costField)) {
                        DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, this.context.getCostCenterSourceDataMap(), null, sourceDateField, this.costCenterTypeAndSourceFieldMap);
                        Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                        Boolean isOldUser = this.context.isOldUser();
                        // For old users the bill range map lists the cost center ids allowed per
                        // source bill type; a resolved cost center outside that list drops the
                        // whole bill by returning before it reaches the result map, while a null
                        // cost center is still set.
                        if (isOldUser) {
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            if (costCenter != null && !ccsIds.contains(costCenter.getLong("id"))) {
                                logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                return;// 不归集当前单据
                            }
                        }
                        materialBill.set(costField, costCenter);
                    } else if ("costobject".equals(costField)) {
                        //判空
                        Object costObjectId = (bizBill.get(sourceField) == null) ? 0L : bizBill.get(sourceField);
                        DynamicObject costObject = null;
                        if (!CadEmptyUtils.isEmpty(String.valueOf(costObjectId))) {
                            costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, EntityMetadataCache.getDataEntityType("cad_costobject"));
                        }
                        // Only a cost object with billstatus "C" is kept; any other status, or no
                        // loaded object, clears the field to null.
                        if (costObject != null && "C".equals(costObject.getString("billstatus"))) {
                            materialBill.set(costField, costObject);
                        } else {
                            materialBill.set(costField, null);
                        }
                    } else if ("material".equals(costField)) {
                        // 物料同时设置对象和id
                        materialBill.set(costField, bizBill.get(sourceField));
                        // Both the property and its _id receive the same raw source value.
                        materialBill.set(costField + "_id", bizBill.get(sourceField));
                    } else if ("matversion".equals(costField) || "auxpty".equals(costField)) {
                        // 物料版本，辅助属性
                        materialBill.set(costField, bizBill.get(sourceField));
                    } else if ("profitcenter".equals(costField)) {
                        //利润中心从多个取值
                        String[] split = sourceField.split(",");
                        for (String s : split) {
                            String value = String.valueOf(bizBill.get(s));
                            if (!CadEmptyUtils.isEmpty(value)) {
                                materialBill.set(costField, bizBill.get(s));
                                break;
                            }
                        }

                    } else if (dataEntityType.findProperty(costField) instanceof BasedataProp) {
                        // 基础资料
                        materialBill.set(costField, bizBill.get(sourceField));
                        materialBill.set(costField + "_id", bizBill.get(sourceField));
                    } else {
                        // 非基础资料
                        materialBill.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1":// 公式取值
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        continue;
                    }
                    // formulaFieldMap supplies, per target field, the source fields the formula
                    // refers to.
                    Set<String> formulaFields = this.formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip",
                                String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。", "MatAllocPctTransfer_0", "macc-cad-business", new Object[0]),
                                        costField, e));
                        result.getErrorMsgList().add(msg);
                        return;// 不归集当前单据
                    }
                    if (value != null && !costField.contains(".")) {
                        materialBill.set(costField, value);
                    }
                    break;
                case "2":// 固定值
                    if ("costcenter".equals(costField)) {
                        Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                        Boolean isOldUser = this.context.isOldUser();
                        // Same old-user range rule as in case "0", but the id comes from the
                        // mapping's sourcedata_id, and the bill is dropped only when a fixed cost
                        // center is configured and absent from the list.
                        if (isOldUser) {
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            long costCenterId = field.getLong("sourcedata_id");
                            if (field.get("sourcedata") != null && !ccsIds.contains(costCenterId)) {
                                logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                return;// 不归集当前单据
                            }
                        }
                        materialBill.set(costField, field.get("sourcedata"));
                    } else if ("costobject".equals(costField)) {
                        materialBill.set(costField, field.get("sourcedata"));
                    } else if ("matversion".equals(costField) || "auxpty".equals(costField)) {
                        // Version and auxiliary property take the fixed id directly rather than
                        // the object.
                        materialBill.set(costField, field.get("sourcedata_id"));
                    } else {
                        // Base-data fixed values set both the property and its _id to
                        // sourcedata_id; other fields receive that id value as well.
                        if (dataEntityType.findProperty(costField) instanceof BasedataProp) {
                            // 基础资料取id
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
        // These identity and accounting fields are set after the loop, so they override anything a
        // mapping wrote to the same names.
        materialBill.set("sourcebillid", bizBill.get("id"));
        materialBill.set("sourcebillentryid", bizBill.get("entryId"));
        materialBill.set("org_id", context.getParam().getCalOrgId());
        materialBill.set("org", context.getParam().getCalOrgId());
        materialBill.set("billstatus", "A");
        materialBill.set("collconfig", this.collConfig.getLong("id"));
        // billno joins the source bill number and entry sequence with a hyphen, e.g. "MO001" and
        // "3" give "MO001-3".
        materialBill.set("billno", bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq")));
        materialBill.set("srcbilltype", bizBill.getString("billtype"));
        // nsrcauditdate falls back to the source audit date only when no mapping already filled
        // it.
        if (materialBill.get("nsrcauditdate") == null) {
            materialBill.set("nsrcauditdate", bizBill.getDate("auditdate"));
        }
        materialBill.set("costaccount", context.getParam().getCostAccountId());
        materialBill.set("period", context.getParam().getCurPeriodId());
        // Only this put marks the bill as collected; every early return above leaves the source
        // row out of the result.
        result.getSrcAndTargetBillsMap().put(bizBill, materialBill);
    }

    @Override
    public void doTransferAfter(BillTransferResult result) {
        super.doTransferAfter(result);
        Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
        // 归集结果---源单和转换的目标单
        Collection<DynamicObject> materials = srcMap.values();
        // 币别初始化
        Long currencyId = CurrencyHelper.getCurrency(this.context.getParam().getCostAccountId());
        // 期间ID
        long periodId = PeriodHelper.getProjectCostAccountCurrentPeriod(this.context.getParam().getCostAccountId());
        // materialIds keeps only materials whose bill carries an auxiliary property or a version,
        // and decides whether the fuller query path is needed.
        Set<Long> materialIds = new HashSet<>(materials.size());
        // 全量参与批量调用的物料id
        Set<Long> allMaterialIds = new HashSet<>(materials.size());
        // Every target bill gets the cost account's currency and current period, replacing the
        // period set in doTransfer; srcauxpty keeps the mapped auxiliary property before setAuxpty
        // may rewrite it.
        for (DynamicObject useMaterial : materials) {
            useMaterial.set("currency_id", currencyId);
            useMaterial.set("period_id", periodId);
            useMaterial.set("period", periodId);
            useMaterial.set("srcauxpty", useMaterial.getLong("auxpty"));
            Long materialId = useMaterial.getLong("material");
            // Bills without a material get no base unit, version or auxiliary property handling.
            if (CadEmptyUtils.isEmpty(materialId)) {
                continue;
            }
            allMaterialIds.add(materialId);
            if (CadEmptyUtils.isEmpty(useMaterial.getLong("auxpty")) && CadEmptyUtils.isEmpty(useMaterial.getLong("matversion"))) {
                continue;
            }
            materialIds.add(materialId);
        }
        if (CadEmptyUtils.isEmpty(materialIds)) {
            // 没有物料带版本或辅助属性时，只补充物料基本单位
            setMaterialBaseunitId(allMaterialIds, materials);
            return;
        }
        // The filter covers all materials, not only those with version or auxiliary property, so
        // this one query also supplies base units for every bill.
        QFilter idQf = new QFilter("id", "in", allMaterialIds);
        // materialid->baseunitid
        Map<Long, Long> matUnitMap = new HashMap<>(materialIds.size());
        try (DataSet matObj = QueryServiceHelper.queryDataSet("materials", "bd_material", "id,isenablematerialversion,isuseauxpty,baseunit", new QFilter[] { idQf }, null)) {
            for (Row row : matObj) {
                Map<String, Boolean> propMap = new HashMap<>(2);
                propMap.put("isenablematerialversion", row.getBoolean("isenablematerialversion"));
                propMap.put("isuseauxpty", row.getBoolean("isuseauxpty"));
                matUnitMap.put(row.getLong("id"), row.getLong("baseunit"));
                // Flags are stored in the shared context map keyed by the row's id object, which
                // setVersion and setAuxpty later look up with the bill's material value; a
                // material the query does not return gets no entry.
                this.context.getMatPropMap().put(row.get("id"), propMap);
            }
        }
        // All materials in allMaterialIds were queried, so every bill with a material gets a base
        // unit here.
        setBaseUnitId(materials, matUnitMap);
        // getAssistMap is called only for materials with version or auxiliary property; its result
        // is passed through to the effective auxiliary property calculation.
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, this.context.getParam().getCalOrgId(), this.context.getParam().getCostAccountId());
        // Caches the resolved auxiliary property per material and original auxiliary id within
        // this batch, so repeated combinations skip the lookups.
        Map<String, Long> auxptyMap = new HashMap<>(10);
        for (DynamicObject useMaterial : materials) {
            if (CadEmptyUtils.isEmpty(useMaterial.getLong("material"))) {
                continue;
            }
            // Version and auxiliary property are only rechecked when the bill carries a non-empty
            // value for them.
            if (!CadEmptyUtils.isEmpty(useMaterial.getLong("matversion"))) {
                setVersion(useMaterial, useMaterial.get("material"), this.context.getMatPropMap());
            }
            if (!CadEmptyUtils.isEmpty(useMaterial.getLong("auxpty"))) {
                setAuxpty(useMaterial, useMaterial.get("material"), useMaterial.getLong("auxpty"), this.context.getMatPropMap(), auxptyMap, materialMap);
            }
        }
    }

    /**
     * Used when no bill needs version or auxiliary property checks: queries only id and base unit
     * for all materials and applies them.
     */
    private static void setMaterialBaseunitId(Set<Long> allMaterialIds, Collection<DynamicObject> materials) {
        QFilter idQf = new QFilter("id", "in", allMaterialIds);
        // materialid->baseunitid
        Map<Long, Long> matUnitMap = new HashMap<>(allMaterialIds.size());
        try (DataSet matObj = QueryServiceHelper.queryDataSet("materials", "bd_material", "id,baseunit", new QFilter[] { idQf }, null)) {
            for (Row row : matObj) {
                matUnitMap.put(row.getLong("id"), row.getLong("baseunit"));
            }
        }
        setBaseUnitId(materials, matUnitMap);
    }

    /**
     * 设置基本单位
     */
    private static void setBaseUnitId(Collection<DynamicObject> materials, Map<Long, Long> matUnitMap) {
        // A bill whose material has no base unit in the map keeps its current value; otherwise
        // baseunit and baseunit_id both receive the unit id.
        for (DynamicObject useMaterial : materials) {
            Long materialId = useMaterial.getLong("material");
            Long unitId = matUnitMap.get(materialId);
            if (!CadEmptyUtils.isEmpty(unitId)) {
                useMaterial.set("baseunit_id", unitId);
                useMaterial.set("baseunit", unitId);
            }
        }
    }

    /**
     * 设置版本
     */
    private void setVersion(DynamicObject row, Object materialId, Map<Object, Map<String, Boolean>> matPropMap) {
        if (materialId == null) {
            return;
        }
        Map<String, Boolean> matProp = matPropMap.get(materialId);
        // Version is cleared to 0 when the material has no recorded properties or has versioning
        // disabled; otherwise the mapped version stays.
        if (matProp == null || !matProp.get("isenablematerialversion")) {
            row.set("matversion", 0L);
        }
    }

    private void setAuxpty(DynamicObject row, Object materialId, Long auxptyId, Map<Object, Map<String, Boolean>> matPropMap, Map<String, Long> auxptyMap, Map<Long, Boolean> materialMap) {
        if (materialId == null) {
            return;
        }
        // 物料+辅助属性作为缓存键
        String key = String.format("%s@%s", materialId, auxptyId);
        if (auxptyMap.containsKey(key)) {
            row.set("auxpty", auxptyMap.get(key));
            return;
        }
        Map<String, Boolean> matProp = matPropMap.get(materialId);
        if (matProp != null) {
            Long effectCostAuxpty = 0L;
            // A material that does not use auxiliary properties gets 0, and that 0 is cached for
            // the key.
            if (!matProp.get("isuseauxpty")) {
                row.set("auxpty", 0L);
                auxptyMap.put(key, effectCostAuxpty);
            } else {
                // Otherwise the material and the flex auxiliary property are loaded and the
                // effective value is computed with the config's calmethod, then cached and set.
                DynamicObject matObj = CostObjectHelper.getMaterialById(Long.parseLong(materialId.toString()));
                DynamicObject auxpty = BusinessDataServiceHelper.loadSingleFromCache(auxptyId, "bd_flexauxprop");
                effectCostAuxpty = CostObjectHelper.getEffectCostAuxptyNew(matObj, auxpty, materialMap, collConfig.getString("calmethod"));
                auxptyMap.put(key, effectCostAuxpty);
                row.set("auxpty", effectCostAuxpty);
            }
        } else {
            // A material with no property entry gets 0 and is not cached, so each such bill
            // repeats only the map lookup.
            row.set("auxpty", 0L);
        }
    }

}
