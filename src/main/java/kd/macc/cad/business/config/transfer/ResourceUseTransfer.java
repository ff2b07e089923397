/*
 * Turns one source business bill into a resource-usage target bill, or hands the whole conversion
 * to CostConfigService when the collection config names a plugin. Otherwise it builds an empty
 * sca_resourceuse bill, or a pct_resourceuse bill for the pct app. It then passes over
 * fieldMappingEntryColl three times. The first pass finds the source date field, the second
 * decides how the source entry id is picked, and the third fills fields by mapping mode. After
 * that it stamps the fixed header values and records the source/target pair in the result. The
 * inherited collConfig, mappings, formulaFieldMap and context are read, never changed. An early
 * return leaves no pair in the result.
 */
package kd.macc.cad.business.config.transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 资源使用量集中
 */

public class ResourceUseTransfer extends AbstractBillTransfer {

    /**
     * Used only to log why a source bill is left out by the old-user cost center range check.
     */
    private Log logger = LogFactory.getLog(ResourceUseTransfer.class);

    /**
     * Gives one of three outcomes: a source/target pair in result, an error tip in result's error
     * list, or nothing at all when the old-user range check rejects the cost center.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {

        // When the config names a plugin, no mapping below runs. The plugin's target bill is
        // recorded as it is returned.
        String policyclass = collConfig.getString("plugin");

        // Maps a manufacture entry id to a material id. It is read only in the material branch for
        // adjustment bills.
        Map<Long, Long> maunToMaterialMap = this.context.getManuToMaterialMap();
        //政策类
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill,
                    collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }

        // The target entity depends on the app number, so the same mappings can fill either
        // resource-use entity.
        String entity = "sca_resourceuse";

        if ("pct".equals(context.getParam().getAppnum())) {
            entity = "pct_resourceuse";
        }

        // The first mapping whose target is bookdate supplies the date field that the cost center
        // lookup uses. It stays "" when no such mapping exists.
        String sourceDateField = "";
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                // 入账日期
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        // Acts as a flag: it becomes "true" when a resource mapping's source path has more than
        // two dot segments. For example "entry.subentry.resource" splits into 3 parts. It then
        // decides that srcentryid prefers subentryId.
        String entryName = "";
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if (!"resource".equals(costField)) {
                continue;
            }

            String sourceField = field.getString("sourcefield");
            String[] fieldNames = StringUtils.split(sourceField, ".");
            if (fieldNames.length > 2) {
                entryName = "true";
                break;
            }
        }


        // The metadata is used only to test whether a target property is basedata, which decides
        // whether the "_id" companion is also set.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        DynamicObject resourceBill = BusinessDataServiceHelper.newDynamicObject(entity);

        // The source bill entity is the key for the old-user range list, the adjustment-bill
        // material rule and the price-date rule.
        String sourceBillEntity = collConfig.getString("sourcebill.id");

        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            switch (selectvalue) {
                case "0":
                    // 字段映射
                    if (costField != null && costField.contains(".")) {
                        // 分录
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];

                        DynamicObjectCollection entryObjects = resourceBill
                                .getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        // Every entry mapping writes into the same row: the first one creates it
                        // and later ones reuse index 0. So this code fills at most one row per
                        // entry.
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }
                        if ("costobject".equals(entryField)) {
                            // A null source id becomes 0L before the cached load. The cost object
                            // is kept only when its billstatus is "C"; otherwise the field is
                            // cleared.
                            Object costObjectId = bizBill.get(sourceField) == null ? 0L
                                    : bizBill.get(sourceField);
                            DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache(
                                    costObjectId,
                                    EntityMetadataCache.getDataEntityType("cad_costobject"));
                            if (costObject != null && "C".equals(costObject.getString("billstatus"))) {
                                row.set(entryField, costObject);
                            } else {
                                row.set(entryField, null);
                            }
                        } else if ("workhour".equals(entryField)) {
                            // 工时：来源为报工活动时取活动单位
                            if (sourceField.contains("repactivity")) {
                                // The value comes from the fixed repactivityunit property, not
                                // from the mapped source field.
                                row.set(entryField, bizBill.get("repactivityunit"));
                            } else {
                                row.set(entryField, bizBill.get(sourceField));
                                row.set(entryField + "_id", bizBill.get(sourceField));
                            }
                        } else if ("material".equals(entryField)) {
                            // 物料
                            if (sourceBillEntity.equals("sfc_reportresource_adjust")
                                    && CostObjectEnum.BIZTYPE_PZ.getValue()
                                    .equals(collConfig.getString("calmethod"))
                                    && sourceField.equals("sumentry.manufactureentryid")) {
                                // Applies only when all three hold: the source is
                                // sfc_reportresource_adjust, calmethod equals BIZTYPE_PZ, and the
                                // source field is sumentry.manufactureentryid. The manufacture
                                // entry id is then swapped for its material id, and a missing key
                                // gives null.
                                row.set(entryField,
                                        maunToMaterialMap.get(bizBill.get(sourceField)));
                                row.set(entryField + "_id",
                                        maunToMaterialMap.get(bizBill.get(sourceField)));
                            } else {
                                row.set(entryField, bizBill.get(sourceField));
                                row.set(entryField + "_id", bizBill.get(sourceField));
                            }
                        } else {
                            // Basedata targets get both the object field and its "_id" column;
                            // plain fields get only the value.
                            IDataEntityProperty property = dataEntityType.findProperty(entryField);
                            if (property instanceof BasedataProp) {
                                row.set(entryField, bizBill.get(sourceField));
                                row.set(entryField + "_id", bizBill.get(sourceField));
                            } else {
                                row.set(entryField, bizBill.get(sourceField));
                            }

                        }


                    } else {
                        // The cost center is resolved from the source field, the bookdate source
                        // field and the context's cost center source data and type maps.
                        if ("costcenter".equals(costField)) {
                            // 成本中心根据计算成本中心属性取值
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill,
                                    sourceField,
                                    this.context.getCostCenterSourceDataMap(), null,
                                    sourceDateField, this.costCenterTypeAndSourceFieldMap);
                            // 老用户不归集非目标单据上的成本中心
                            Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                            Boolean isOldUser = this.context.isOldUser();
                            // For old users, a resolved cost center whose id is not in the range
                            // list for this source bill entity ends the whole conversion. The
                            // source bill then yields no target bill and no error.
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                if (costCenter != null && !ccsIds.contains(costCenter.getLong("id"))) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                    return;
                                }
                            }
                            resourceBill.set(costField, costCenter);
                        } else if ("resource".equals(costField)) {
                            // The resource is always written to both the field and its "_id"
                            // column, with no metadata check.
                            resourceBill.set(costField, bizBill.get(sourceField));
                            resourceBill.set(costField + "_id", bizBill.get(sourceField));
                        } else {
                            IDataEntityProperty property = dataEntityType.findProperty(costField);
                            if (property instanceof BasedataProp) {
                                resourceBill.set(costField, bizBill.get(sourceField));
                                resourceBill.set(costField + "_id", bizBill.get(sourceField));
                            } else {
                                resourceBill.set(costField, bizBill.get(sourceField));
                            }
                        }
                    }
                    break;
                case "1":
                    // 公式
                    String formulaStr = field.getString("formula");
                    // The continue moves on to the next mapping, so an empty formula leaves the
                    // target field untouched.
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        continue;
                    }

                    // The field set registered for this target field is passed to the formula
                    // evaluator together with the source bill.
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService
                                .execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        // A failing formula adds a localized tip naming the field and the
                        // exception, then stops. Fields set so far are discarded with the
                        // unrecorded bill.
                        Map<String, Object> msg = new HashMap<String, Object>(2);
                        msg.put("tip", String.format(
                                ResManager.loadKDString(
                                        "字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。",
                                        "ResourceUseTransfer_1",
                                        "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
                        return;
                    }
                    // A null formula result skips the field rather than writing null.
                    if (value == null) {
                        continue;
                    }
                    if (costField != null && costField.contains(".")) {
                        // 分录
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];

                        DynamicObjectCollection entryObjects = resourceBill
                                .getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }
                        // Formula results go in as they are, with no basedata "_id" companion.
                        row.set(entryField, value);
                    } else {
                        resourceBill.set(costField, value);
                    }
                    break;
                case "2":
                    // 常量
                    if (costField != null && costField.contains(".")) {
                        // 分录
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];

                        DynamicObjectCollection entryObjects = resourceBill
                                .getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }

                        // For constants, costobject takes the stored sourcedata object, while
                        // other fields take the sourcedata_id value. Basedata targets also fill
                        // their "_id" column.
                        if ("costobject".equals(entryField)) {
                            row.set(entryField, field.get("sourcedata"));
                        } else {
                            IDataEntityProperty property = dataEntityType.findProperty(entryField);
                            if (property instanceof BasedataProp) {
                                row.set(entryField, field.get("sourcedata_id"));
                                row.set(entryField + "_id", field.get("sourcedata_id"));
                            } else {
                                row.set(entryField, field.get("sourcedata_id"));
                            }
                        }

                    } else {
                        // 成本中心
                        if ("costcenter".equals(costField)) {
                            // 老用户不归集非目标单据上的成本中心
                            Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                            Boolean isOldUser = this.context.isOldUser();
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                // The constant cost center is checked by its sourcedata_id, and
                                // only when a sourcedata object is present. A rejected id ends the
                                // conversion just like the mapped case.
                                long costCenterId = field.getLong("sourcedata_id");
                                if (field.get("sourcedata") != null && !ccsIds.contains(costCenterId)) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                    return;
                                }
                            }
                            resourceBill.set(costField, field.get("sourcedata"));
                        } else {

                            IDataEntityProperty property = dataEntityType.findProperty(costField);
                            if (property instanceof BasedataProp) {
                                resourceBill.set(costField, field.get("sourcedata_id"));
                                resourceBill.set(costField + "_id", field.get("sourcedata_id"));
                            } else {
                                resourceBill.set(costField, field.get("sourcedata_id"));
                            }
                        }

                    }
                    break;
                default:
                    break;
            }
        }


        // These assignments run after the mapping loop, so they replace any mapped value for the
        // same fields. The exception is nsrcauditdate, which is filled only when still null.
        resourceBill.set("appnum", context.getParam().getAppnum());
        // 源单id
        resourceBill.set("srcbillid", bizBill.get("id"));
        //源单分录id
        Object srcEntryId = null;
        // The entry id is picked in order: subentryId when the resource path flag is set and the
        // property exists, then entryId, then the bill id itself.
        if (!CadEmptyUtils.isEmpty(entryName)) {
            if (bizBill.containsProperty("subentryId")) {
                srcEntryId = bizBill.get("subentryId");
            }
        }
        if (srcEntryId == null) {
            if (bizBill.containsProperty("entryId")) {
                srcEntryId = bizBill.get("entryId");
            } else {
                srcEntryId = bizBill.get("id");
            }
        }

        resourceBill.set("srcentryid", srcEntryId);
        resourceBill.set("org_id", context.getParam().getCalOrgId());
        resourceBill.set("org", context.getParam().getCalOrgId());
        resourceBill.set("billstatus", "C");
        resourceBill.set("collconfig", collConfig.getLong("id"));
        String enTrySeq = bizBill.containsProperty("entryseq") ? bizBill.getString("entryseq") : "";
        String subEnTrySeq = bizBill.containsProperty("subentryseq") ? bizBill.getString("subentryseq") : "";
        // The bill number joins billno, entry seq and subentry seq with dashes. For example
        // "BN001", "3" and no subentryseq give "BN001-3-".
        resourceBill.set("billno", bizBill.getString("billno").concat("-").concat(enTrySeq).concat("-").concat(subEnTrySeq));
        resourceBill.set("srcbilltype", bizBill.getString("billtype"));
        resourceBill.set("source", "CONFIG");
        // A mapped nsrcauditdate is kept; only a missing one falls back to the source audit date.
        if (resourceBill.get("nsrcauditdate") == null) {
            resourceBill.set("nsrcauditdate", bizBill.getDate("auditdate"));
        }

        // 价格日期
        if ("pom_mftorderreport".equals(sourceBillEntity)
                || "om_processreport".equals(sourceBillEntity)
                || "sfc_reportresource_adjust".equals(sourceBillEntity)
                || "sfc_processreportbill".equals(sourceBillEntity)
                || "prop_processreportbill".equals(sourceBillEntity)) {
            // Only these five report-type source bills get a price date, which is derived from
            // their audit and book dates.
            resourceBill.set("pricedate",
                    DateUtils.getPriceDate(bizBill.getDate("auditdate"), bizBill.getDate("bookdate")));
        }

        // The cost account is set on both the field and its "_id" column from the run parameters.
        resourceBill.set("costaccount", context.getParam().getCostAccountId());
        resourceBill.set("costaccount_id", context.getParam().getCostAccountId());

        // The pair is recorded only when every mapping succeeded without an early return.
        result.getSrcAndTargetBillsMap().put(bizBill, resourceBill);
    }
}
