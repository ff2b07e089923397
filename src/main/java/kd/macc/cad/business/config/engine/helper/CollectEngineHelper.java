/*
 * Builds the comma-separated select list used to query a source bill for the collection engine,
 * from a configuration object, its field and rule mappings and the context. getSrcSelectFields
 * gathers standard header fields, every mapped and formula field, and derived aliases into a set.
 * It then works out the entry and sub-entry entity from dotted field paths and resolves which
 * field becomes auditdate. Finally it appends entry and sub-entry id and seq columns, plus extra
 * columns for particular source bills. The fixed strings below hold only those extra columns.
 */
package kd.macc.cad.business.config.engine.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 收集模式通用方法
 */
public class CollectEngineHelper {
    /**
     * Each constant starts with a comma because it is appended straight after the joined field
     * list.
     */
    private static final String MFTORDER_SELECTFIELDS = ",treeentryentity.id AS nodeId, treeentryentity.pid AS pnodeId,"
            + "treeentryentity.producttype AS producttype,"
            + "treeentryentity.auxproperty AS auxpty,transactiontype.isprocedure AS isprocedure,"
            + "transactiontype.isrework AS isrework,treeentryentity.planstatus AS planstatus,"
            + "treeentryentity.bizstatus AS bizstatus,treeentryentity.taskstatus AS taskstatus,"
            + "treeentryentity.closetime AS closetime,treeentryentity.closebookdate AS closebookdate";

    private static final String MFTMANUBILL_SELECTFIELDS = ",org AS invOrg,billentry.manubill AS manubill,billentry.manuentry AS manuentry";

    private static final String IMPRODUCEBILL_SELECTFIELDS = ",org AS invOrg,invscheme.number invschemenum";
    private static final String PROCESSREPORTBILL_SELECTFIELDS =
        ",sumentry.repsubentryentity.id as sonid,sumentry.repsubentryentity.seq as sonseq";
    private static final String GLVOUCHERBILL_SELECTFIELDS =
        ",vouchertype,entries.id AS voucherentry,entries.account.id AS accountId,entries.assgrp.id AS assgrpId,"
            + "entries.assgrp.value AS assgrpValue,entries.account.dc AS dc,entries.debitlocal AS debitlocal,"
            + "entries.creditlocal AS creditlocal";
    private static final String APFIBILL_SELECTFIELDS = ",detailentry.corebillno as corebillno,"
        + "detailentry.corebillentryseq as corebillentryseq,detailentry.corebillid as corebillid,"
        + "detailentry.corebillentryid as corebillentryid,detailentry.material as material";
    private static final String APBUSBILL_SELECTFIELDS =
        ",entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,"
            + "entry.corebillid as corebillid,entry.corebillentryid as corebillentryid,entry.e_material as material";
    /**
     * 拼接来源单据的查询字段
     *
     * @param config
     *            cad_assemblycollect/sca_diy_assemblycollect
     */
    public static String getSrcSelectFields(DynamicObject config, Map<String, String> fieldMappingMap,
        Map<String, String> ruleMappingMap, CollConifgContext configContext) {
        // A null config yields null rather than an empty list. fieldMappingMap, by contrast, is
        // iterated without a check and must not be null.
        if (config == null) {
            return null;
        }
        // The set drops duplicate expressions, but HashSet order is not insertion order, so the
        // order of the joined fields is not fixed.
        Set<String> srcFields = new HashSet<String>(10);

        String sourceBillEntity = config.getString("sourcebill.id");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntity);
        // id
        srcFields.add("id");
        // 单据编号
        if (sourceBillEntity.equals("cad_matcostinfo")) {
            // Every row gets a billno column: cad_matcostinfo always gets an empty literal; other
            // entities use billno, then number, then an empty literal.
            srcFields.add("'' AS billno");
        } else if (mainEntityType.findProperty("billno") != null) {
            srcFields.add("billno");
        } else if (mainEntityType.findProperty("number") != null) {
            srcFields.add("number AS billno");
        } else {
            srcFields.add("'' AS billno");
        }
        // 记账日期
        if (mainEntityType.findProperty("bookdate") != null) {
            srcFields.add("bookdate");
        }
        // 单据类型
        if (sourceBillEntity.equals("cal_costadjust_subentity")) {
            // 成本计算中的调整单比较特殊。billtype存的值是枚举，没有单据formid给过滤类型使用
            srcFields.add("'" + sourceBillEntity + "' AS billtype ");
        } else if (mainEntityType.findProperty("billtype") != null
            && mainEntityType.findProperty("billtype").getPropertyType().getName().endsWith("DynamicObject")) {
            // billtype or docbilltype is used only when its property type name ends with
            // DynamicObject, so that billformid can be selected from it; otherwise the entity id
            // itself is selected as a literal billtype.
            srcFields.add("billtype.billformid AS billtype ");
        } else if (mainEntityType.findProperty("docbilltype") != null
            && mainEntityType.findProperty("docbilltype").getPropertyType().getName().endsWith("DynamicObject")) {
            // 某些单据存在单据类型为docbilltype
            srcFields.add("docbilltype.billformid AS billtype ");
        } else {
            srcFields.add("'" + sourceBillEntity + "' AS billtype ");
        }
        // BOM
        if (mainEntityType.findProperty("bomid") != null) {
            IDataEntityProperty bomid = mainEntityType.findProperty("bomid");
            // 父实体
            IDataEntityType parentType = bomid.getParent();
            // 字段名称
            String name = bomid.getName();
            // When bomid sits on an entry rather than the header, the path is prefixed with the
            // entry's extend name. For example, an entry named billentry gives "billentry.bomid AS
            // bomid" and "billentry.bomid.version AS bomversion".
            if (!(parentType instanceof MainEntityType)) {
                String extendName = bomid.getParent().getExtendName();
                name = extendName + "." + name;
            }
            srcFields.add(name + " AS bomid");
            srcFields.add(name + ".version AS bomversion");
        }

        // 映射关系与规则
        Set<String> values = new HashSet<String>(16);
        // 分录实体
        String entryEntity = "";
        // 子实体
        String subEntryEntity = "";
        // 是否含单据分录
        boolean hasBillEntry = false;
        // hasBillEntry is tested on the raw mapping value, so it counts only when the value's
        // first path starts with "billentry.". Each value may hold several comma-separated paths,
        // and all of them are collected into values.
        for (Map.Entry<String, String> fieldMapping : fieldMappingMap.entrySet()) {
            String value = fieldMapping.getValue();
            if (value.startsWith("billentry.")) {
                hasBillEntry = true;
            }
            String[] splitValue = value.split(",");
            values.addAll(Arrays.asList(splitValue));
        }
        for (String value : values) {
            // entryEntity is the first segment of the first dotted path the set yields, e.g.
            // "billentry.qty" gives billentry; later paths never change it.
            if (CadEmptyUtils.isEmpty(entryEntity) && value.contains(".")) {
                entryEntity = value.split("\\.")[0];
            }
            // 获取子实体名称
            if (CadEmptyUtils.isEmpty(subEntryEntity) && value.split("\\.").length >= 3) {
                String[] split = value.split("\\.");
                String subEntry = split[1];
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                EntityType childreportentity = allEntities.get(subEntry);
                // 是否为分录实体的子实体
                if (childreportentity != null && childreportentity.getParent() != null
                    && entryEntity.equals(childreportentity.getParent().getName())) {
                    subEntryEntity = subEntry;
                }
            }

            if (!CadEmptyUtils.isEmpty(value)) {
                srcFields.add(value);
            }
            // Any path ending in material or material.masterid is also selected as material,
            // unless it is exactly material already. Blank materialNumber and materialName columns
            // are added too; e.g. "billentry.material.masterid" adds "billentry.material.masterid
            // AS material".
            if (value.endsWith("material.masterid") || value.endsWith("material")) {
                if (!"material".equals(value)) {
                    srcFields.add(value + " AS material");
                }
                srcFields.add("' ' AS materialNumber");
                srcFields.add("' ' AS materialName");
            }
            if (value.endsWith("repactivity")) {
                srcFields.add(value + ".unit AS repactivityunit");
            }
            if ("productworkshop".equals(value)) {
                srcFields.add(value + ".workshoporg");
            }
        }
        // Rule mapping values are added as they are; a null or empty ruleMappingMap is skipped.
        if (!CadEmptyUtils.isEmpty(ruleMappingMap)) {
            for (Map.Entry<String, String> ruleMapping : ruleMappingMap.entrySet()) {
                String value = ruleMapping.getValue();
                if (!CadEmptyUtils.isEmpty(value)) {
                    srcFields.add(value);
                }
            }
        }

        // Every field referenced by the configuration's formulas, as returned by
        // CostConfigService, is selected too.
        Map<String, Set<String>> formulaFieldMap = CostConfigService.getFormulaFieldMap(config);
        for (Map.Entry<String, Set<String>> formulaField : formulaFieldMap.entrySet()) {
            srcFields.addAll(formulaField.getValue());
        }

        // 此处值需要默认去掉
        srcFields.remove(entryEntity);
        // Bare entry or sub-entry names collected from the mappings are dropped because they name
        // entities, not fields. When no entry was found, this removes the empty string.
        srcFields.remove(subEntryEntity);
        // 沉淀收集用到来源的那个字段做适配，取值用新名称“auditdate”
        String srcCompareDateName = "auditdate";
        // Without a context the background parameter is read directly with the same auditdate
        // default. Both paths therefore give the same name unless the param's value was set
        // otherwise.
        if (configContext == null) {
            srcCompareDateName = CadBgParamUtils.getCadBgParamForString("srcAuditDateField", "auditdate");
        } else {
            srcCompareDateName = configContext.getParam().getSrcAuditDateField();
        }
        // 如果字段来源为其他字段，需要先移除后再新增取值
        srcFields.remove("auditdate");
        // The configured field wins if the entity has it, selected as itself or aliased to
        // auditdate; e.g. a setting x gives "x AS auditdate". Otherwise the entity's own auditdate
        // is used, and if neither exists no auditdate column is selected.
        if (mainEntityType.findProperty(srcCompareDateName) != null) {
            // 字段名称不相等时候，赋为auditdate
            if ("auditdate".equals(srcCompareDateName)) {
                srcFields.add("auditdate");
            } else {
                srcFields.add(srcCompareDateName + " AS auditdate");
            }
        } else if (mainEntityType.findProperty("auditdate") != null) {
            srcFields.add("auditdate");
        }

        String selectFields = String.join(",", srcFields);
        // 拼接分录ID
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            // Rows always carry entryId and entryseq: the entry's id and seq when an entry was
            // found, otherwise the header id and a constant seq of 1.
            selectFields =
                selectFields + "," + entryEntity + ".id AS entryId," + entryEntity + ".seq AS entryseq";
        } else {
            selectFields = selectFields + ",id AS entryId,1 AS entryseq";
        }
        if (!CadEmptyUtils.isEmpty(subEntryEntity)) {
            // subentryId and subentryseq fall back from the sub-entry to the entry, and then to
            // the header id with seq 1, so the columns exist for every source bill.
            selectFields = selectFields + "," + entryEntity + "." + subEntryEntity + ".id AS subentryId,"
                + entryEntity + "." + subEntryEntity + ".seq AS subentryseq";
        } else {
            if (!CadEmptyUtils.isEmpty(entryEntity)) {
                selectFields = selectFields + "," + entryEntity + ".id AS subentryId,"
                    + entryEntity + ".seq AS subentryseq";
            } else {
                selectFields = selectFields + ",id AS subentryId,1 AS subentryseq";
            }
        }

        // 特定来源单据的特殊处理
        if ("om_mftorder".equals(sourceBillEntity) || "pom_mftorder".equals(sourceBillEntity)
            || "prop_mftorder".equals(sourceBillEntity)) {
            selectFields = selectFields + MFTORDER_SELECTFIELDS;
        } else if ("im_mdc_mftmanuinbill".equals(sourceBillEntity) || "im_mdc_mftreturnbill".equals(sourceBillEntity)
            || "im_mdc_omcmplinbill".equals(sourceBillEntity)) {
            // Without a billentry mapping, empty manubill and manuentry literals keep the same
            // column set as the billentry case.
            if (hasBillEntry) {
                selectFields = selectFields + MFTMANUBILL_SELECTFIELDS;
            } else {
                selectFields = selectFields + ",org AS invOrg,'' AS manubill,'' AS manuentry";
            }
        } else if ("im_productinbill".equals(sourceBillEntity)) {
            selectFields = selectFields + IMPRODUCEBILL_SELECTFIELDS;
        } else if ("sfc_processreportbill".equals(sourceBillEntity)) {
            selectFields = selectFields + PROCESSREPORTBILL_SELECTFIELDS;
        } else if ("prop_processreportbill".equals(sourceBillEntity)) {
            selectFields = selectFields + PROCESSREPORTBILL_SELECTFIELDS;
        } else if ("gl_voucher".equals(sourceBillEntity)) {
            // 凭证取分录科目、核算维度及借贷金额
            selectFields = selectFields + GLVOUCHERBILL_SELECTFIELDS;
        } else if ("ap_finapbill".equals(sourceBillEntity)) {
            // 收集引擎处理采购发票取公共字段
            selectFields = selectFields + APFIBILL_SELECTFIELDS;
        } else if ("ap_busbill".equals(sourceBillEntity)) {
            // 应付业务单取公共字段
            selectFields = selectFields + APBUSBILL_SELECTFIELDS;
        } else if (("im_materialreqoutbill".equals(sourceBillEntity)
            // 领料单（生产，委外）、退料单（生产，委外）:取“是否返工”字段
            || "im_mdc_mftproorder".equals(sourceBillEntity)
            || "im_mdc_mftreturnorder".equals(sourceBillEntity)
            || "im_mdc_mftfeedorder".equals(sourceBillEntity)
            || "im_mdc_omoutbill".equals(sourceBillEntity)
            || "im_mdc_omreturnbill".equals(sourceBillEntity)
            || "im_mdc_omfeedbill".equals(sourceBillEntity)) && !selectFields.contains("billentry.isrework")) {
            // The substring test keeps isrework from being selected twice when a mapping already
            // includes billentry.isrework.
            selectFields += ",billentry.isrework";
        }
        return selectFields;
    }
}
