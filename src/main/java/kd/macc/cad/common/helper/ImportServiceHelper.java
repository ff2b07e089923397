/*
 * Imports cost bills by collection configuration. importBills resolves the period, has
 * CollConfigEngine read and convert source rows, and orders the source/target pairs. It then drops
 * source entries already collected into targets that still exist, numbers and saves the rest, and
 * records links and status in a CollectReport. Check mode runs the same conversion but hands the
 * targets back instead of saving or reporting. The result map always carries type, msg and
 * successQty. The remaining public methods build collection inputs: rule maps, ranges, source
 * filters and material cost lookups.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 按归集配置引入成本单据：取有效配置、收集引擎取源单并转换、保存目标单、写归集报告
 */
public class ImportServiceHelper {
    private static final Log logger = LogFactory.getLog(ImportServiceHelper.class);
    /**
     * Source entities whose production order entries can be narrowed by mftOrderEntryIds in
     * getSrcQFilters.
     */
    private static final Set<String> MFTORDERS = new HashSet<>(Arrays.asList("pom_mftorder", "om_mftorder", "prop_mftorder"));

    /**
     * 引入目标单并保存，返回 type（success/confirm/error）、msg、colReportId、successQty（新生成张数），出错时另有 error
     */
    public static Map<String, String> importBills(String targetEntity, String appnum, Long org, Long costAccountId, Long periodId,
            List<Long> costCenterIds, List<Long> manuOrgIds, List<Long> mftOrderEntryIds, String progressId) {
        // Fee bill targets report into cad_mfgfee_report and all others into cad_colreport;
        // passing a null checkResult selects the saving mode.
        return importBills(new CollectReport(isFeeBill(targetEntity) ? "cad_mfgfee_report" : "cad_colreport"), targetEntity, appnum,
                org, costAccountId, periodId, costCenterIds, manuOrgIds, mftOrderEntryIds, progressId, null);
    }

    /**
     * checkResult 不为空时只转换不保存（不写报告，report 可为空）：转换出的目标单放入 checkResult
     */
    public static Map<String, String> importBills(CollectReport report, String targetEntity, String appnum, Long org, Long costAccountId,
            Long periodId, List<Long> costCenterIds, List<Long> manuOrgIds, List<Long> mftOrderEntryIds, String progressId,
            List<DynamicObject> checkResult) {
        Map<String, String> result = new HashMap<>(8);
        // In check mode report may be null and is never used; finish also respects this.
        boolean check = checkResult != null;
        try {
            // A missing period falls back to the current period of the cost account, which may
            // itself be 0 when none is found.
            if (periodId == null || periodId == 0L) {
                periodId = getCurrentPeriodId(costAccountId, appnum);
            }
            if (!check) {
                report.init(org, costAccountId, periodId, targetEntity, appnum);
                report.logReportDetail(String.format(ResManager.loadKDString("按归集配置引入“%s”", "ImportServiceHelper_0",
                        "macc-cad-common"), targetEntity));
            }
            // A null production org list is passed on as null, but a null cost center list becomes
            // an empty array.
            CollConfigEngine engine = CollConfigEngine.buildEngine(org, costAccountId, periodId,
                    manuOrgIds == null ? null : manuOrgIds.toArray(new Long[0]),
                    costCenterIds == null ? new Long[0] : costCenterIds.toArray(new Long[0]), targetEntity, getRulesMap(org), appnum);
            Map<String, Object> collectParamMap = new HashMap<>(4);
            // The engine fills collectParamMap during the transfer; its matchAccountBookTip entry
            // is read after saving.
            TransferResult transferResult = engine.getTargetDynamicObject(report, mftOrderEntryIds, collectParamMap);
            // The configuration check runs after the transfer call, so an empty configuration list
            // ends in "confirm" with zero bills, whatever the transfer produced.
            if (CadEmptyUtils.isEmpty(engine.getValidCollConfigList(null))) {
                String msg = String.format(ResManager.loadKDString("未找到目标单为“%s”的归集配置方案，请先配置。", "ImportServiceHelper_1",
                        "macc-cad-common"), targetEntity);
                return finish(report, result, "confirm", msg, 0, check);
            }
            List<DynamicObject[]> pairs = new ArrayList<>(16);
            // Each configuration maps source rows to converted targets. Rows that converted to
            // null are left out, and each kept pair also carries its configuration at index 2 for
            // srcKey.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> entry : transferResult.getConfigSrcAndTargetBillMap().entrySet()) {
                String srcEntity = entry.getKey().getString("sourcebill.id");
                for (Map.Entry<DynamicObject, DynamicObject> pair : entry.getValue().entrySet()) {
                    if (pair.getValue() != null) {
                        pairs.add(new DynamicObject[]{pair.getKey(), pair.getValue(), entry.getKey()});
                    }
                }
                logger.info("归集配置{}（源单{}）转换出目标单{}张", entry.getKey().getLong("id"), srcEntity, entry.getValue().size());
            }
            // Sorting by source id, then entry sequence, then sub-entry sequence fixes the order
            // in which targets are numbered, saved and linked, whatever the map iteration order.
            pairs.sort(Comparator.comparingLong((DynamicObject[] p) -> p[0].getLong("id")).thenComparingLong(p -> p[0].getLong("entryseq"))
                    .thenComparingLong(p -> p[0].getLong("subentryseq")));
            MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
            // Check mode fills org and period, hands every target back and reports how many could
            // be created, without checking earlier reports for duplicates.
            if (check) {
                for (DynamicObject[] pair : pairs) {
                    fillScope(targetType, pair[1], org, periodId);
                    checkResult.add(pair[1]);
                }
                return finish(null, result, "success", String.format(ResManager.loadKDString("可生成“%1$s”%2$s张。", "ImportServiceHelper_4",
                        "macc-cad-common"), targetEntity, pairs.size()), pairs.size(), true);
            }
            // Source entries already linked to a target that still exists are skipped, so running
            // the import twice does not create the same bill twice.
            Set<String> collected = getCollectedKeys(report, org, costAccountId, targetEntity);
            List<DynamicObject[]> newPairs = new ArrayList<>(pairs.size());
            for (DynamicObject[] pair : pairs) {
                if (!collected.contains(srcKey(pair))) {
                    fillScope(targetType, pair[1], org, periodId);
                    newPairs.add(pair);
                }
            }
            // Only the new pairs are saved; the skipped ones are counted in the message as already
            // collected.
            saveTargets(report, targetEntity, targetType, org, newPairs, progressId);
            String msg = String.format(ResManager.loadKDString("生成“%1$s”%2$s张，源单已归集跳过%3$s张。", "ImportServiceHelper_2",
                    "macc-cad-common"), targetEntity, newPairs.size(), pairs.size() - newPairs.size());
            // A tip from the engine turns a successful run into "confirm", with the tip appended
            // to the message.
            Object tip = collectParamMap.get("matchAccountBookTip");
            if (tip != null) {
                return finish(report, result, "confirm", msg + tip, newPairs.size(), false);
            }
            return finish(report, result, "success", msg, newPairs.size(), false);
        } catch (Exception e) {
            // Any failure ends in an "error" result with the exception text in both msg and error;
            // outside check mode the report is also marked failed.
            logger.error("按归集配置引入失败", e);
            String msg = String.format(ResManager.loadKDString("引入失败：%s", "ImportServiceHelper_3", "macc-cad-common"), e);
            result.put("error", msg);
            return finish(report, result, "error", msg, 0, check);
        }
    }

    private static Map<String, String> finish(CollectReport report, Map<String, String> result, String type, String msg, int qty,
            boolean check) {
        // All three keys are set on every path; successQty is the number of new bills, and 0 on
        // error or when no configuration is found.
        result.put("type", type);
        result.put("msg", msg);
        result.put("successQty", String.valueOf(qty));
        if (!check && report != null) {
            report.logCheckDesc(msg);
            // "error" maps to FAILURE, "confirm" to WARNING and anything else to SUCCESS.
            CollectStatus status = "error".equals(type) ? CollectStatus.FAILURE
                    : "confirm".equals(type) ? CollectStatus.WARNING : CollectStatus.SUCCESS;
            report.logStatusChange(status, msg);
            // The report id is returned only when the report was written.
            result.put("colReportId", String.valueOf(report.getId()));
        }
        return result;
    }

    private static boolean isFeeBill(String targetEntity) {
        return "cad_mfgfeebill".equals(targetEntity) || "pct_mfgfee".equals(targetEntity);
    }

    private static Long getCurrentPeriodId(Long costAccountId, String appnum) {
        // Project cost accounting (appnum "pct") uses its own current-period lookup.
        if ("pct".equals(appnum)) {
            return PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
        }
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        return period == null ? 0L : period.getLong("id");
    }

    /** 成本核算对象规则（已审核）：key 核算组织+生成方式 */
    private static Map<String, DynamicObject> getRulesMap(Long org) {
        Map<String, DynamicObject> rulesMap = new HashMap<>(4);
        QFilter filter = new QFilter("accountorg", "=", org);
        filter.and("status", "=", "C");
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", "id,biztype,costcalcdimension", new QFilter[]{filter})) {
            // The key is the org id and the business type joined as text; for example, org 100 and
            // type A give "100A". A later rule of the same type replaces an earlier one.
            rulesMap.put(org + rule.getString("biztype"), rule);
        }
        return rulesMap;
    }

    /** 转换未赋值的核算组织、期间取引入范围的 */
    private static void fillScope(MainEntityType targetType, DynamicObject target, Long org, Long periodId) {
        // Only fields that the target entity has and that the conversion left at 0 are filled, so
        // mapped values are kept.
        if (targetType.findProperty("org") != null && target.getLong("org") == 0L) {
            target.set("org", org);
        }
        // An empty period id leaves the period unset.
        if (targetType.findProperty("period") != null && target.getLong("period") == 0L && !CadEmptyUtils.isEmpty(periodId)) {
            target.set("period", periodId);
        }
    }

    /** 源单分录标识：源单实体@最细分录id */
    private static String srcKey(DynamicObject[] pair) {
        DynamicObject src = pair[0];
        // The finest level present identifies the source row: the sub-entry id, else the entry id,
        // else the bill id. Example: sub-entry 0, entry 0 and bill 7 from source entity X give
        // "X@7".
        long entryId = src.getLong("subentryId");
        if (entryId == 0L) {
            entryId = src.getLong("entryId") == 0L ? src.getLong("id") : src.getLong("entryId");
        }
        // getCollectedKeys builds the same entity@id text from report rows, and saveTargets splits
        // it on "@", so a source entity name must not contain "@".
        return pair[2].getString("sourcebill.id") + "@" + entryId;
    }

    /** 以往归集报告记录的、生成的目标单仍存在的源单分录 */
    private static Set<String> getCollectedKeys(CollectReport report, Long org, Long costAccountId, String targetEntity) {
        QFilter filter = new QFilter("org", "=", org);
        filter.and("costaccount", "=", costAccountId);
        filter.and("billtype", "=", targetEntity);
        String reportEntity = isFeeBill(targetEntity) ? "cad_mfgfee_report" : "cad_colreport";
        Map<Long, List<String>> targetKeys = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(reportEntity,
                "billentity.srcbilltype as srcbilltype,billentity.srcentryid as srcentryid,billentity.targetbillid as targetbillid",
                new QFilter[]{filter})) {
            // Report rows without a target bill are ignored; one target can carry several source
            // entries.
            if (row.getLong("targetbillid") != 0L) {
                targetKeys.computeIfAbsent(row.getLong("targetbillid"), k -> new ArrayList<>())
                        .add(row.getString("srcbilltype") + "@" + row.getLong("srcentryid"));
            }
        }
        Set<String> keys = new HashSet<>(16);
        // Only targets that the target entity still returns count, so deleting a generated bill
        // lets its source entries be collected again. Example: a report links X@5 to target 9; if
        // bill 9 is gone, X@5 is imported again.
        if (!targetKeys.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(targetEntity, "id", new QFilter[]{new QFilter("id", "in", targetKeys.keySet())})) {
                keys.addAll(targetKeys.get(row.getLong("id")));
            }
        }
        return keys;
    }

    private static void saveTargets(CollectReport report, String targetEntity, MainEntityType targetType, Long org,
            List<DynamicObject[]> pairs, String progressId) {
        // The progress total is set before the empty check, so a run with no new bills still
        // reports 0 of 0.
        ProgressParamDto progress = CadEmptyUtils.isEmpty(progressId) ? null : ProgressHelper.getProgressParam(progressId);
        if (progress != null) {
            progress.setTotal(pairs.size());
            progress.setComplete(0);
        }
        if (pairs.isEmpty()) {
            return;
        }
        List<DynamicObject> noNumber = new ArrayList<>(pairs.size());
        DynamicObject[] targets = new DynamicObject[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            targets[i] = pairs.get(i)[1];
            // Numbers go only to entities that have a bill number field, and only to targets that
            // still lack one.
            if (targetType.findProperty("billno") != null && CadEmptyUtils.isEmpty(targets[i].getString("billno"))) {
                noNumber.add(targets[i]);
            }
        }
        if (!noNumber.isEmpty()) {
            // Numbers are fetched in one batch, using the first unnumbered target as the sample,
            // and handed out in list order.
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(targetEntity, noNumber.get(0), org, noNumber.size());
            for (int i = 0; i < noNumber.size(); i++) {
                noNumber.get(i).set("billno", numbers[i]);
            }
        }
        // All targets are saved in one call before any link is added, so each link reads its
        // target id after the save.
        SaveServiceHelper.save(targets);
        for (DynamicObject[] pair : pairs) {
            DynamicObject src = pair[0];
            // The key is split back into the source entity and the finest entry id; the bill id
            // comes from the source row itself.
            String[] key = srcKey(pair).split("@");
            report.addBillLink(key[0], src.getLong("id"), Long.parseLong(key[1]), pair[1].getLong("id"));
        }
        // The report is saved once, after all links are added.
        report.save();
        if (progress != null) {
            progress.setComplete(pairs.size());
        }
    }

    /** 归集配置id -> 所在归集方案 */
    public static Map<Long, DynamicObject> getCollPlan2ConfigsMap(Set<Long> configIds) {
        Map<Long, DynamicObject> planMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_costconfigplan", "id,number,configinfoentity.costconfig as configid",
                new QFilter[]{new QFilter("configinfoentity.costconfig", "in", configIds)})) {
            // A configuration that belongs to several plans keeps the last plan row returned.
            planMap.put(row.getLong("configid"), row);
        }
        return planMap;
    }

    /** 系统参数业务范围按老用户方式（按单据设归集范围）处理 */
    public static Boolean isOldUserForSysParamBizRange() {
        // Only the exact text "true" counts; a missing parameter defaults to "false".
        return "true".equals(CadBgParamUtils.getCadBgParamForString("isOldUserForSysParamBizRange", "false"));
    }

    /**
     * 归集范围：系统参数（cad_sysparam）字段 rangeType 列出归集的源单（逗号分隔），源单 -> 可归集的成本中心；
     * 未设置范围时返回 {"norange": []}
     */
    public static Map<String, List<Long>> getInnerSys(Long accountOrg, List<Long> costCenters, String rangeType, String appNum,
            CollectReport collectReport) {
        Map<String, List<Long>> rangeMap = new LinkedHashMap<>(8);
        QFilter filter = new QFilter("org", "=", accountOrg);
        filter.and("appnum", "=", appNum);
        // The field named by rangeType is read from every system parameter row of the org and app.
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", rangeType, new QFilter[]{filter})) {
            String range = row.getString(rangeType);
            if (CadEmptyUtils.isEmpty(range)) {
                continue;
            }
            // Each trimmed, comma-separated source entity gets its own copy of the cost center
            // list; blank items are skipped. A later item or row replaces an earlier entry for the
            // same source, so " srcA, srcB,,srcA" gives srcA and srcB.
            for (String srcEntity : range.split(",")) {
                if (!srcEntity.trim().isEmpty()) {
                    rangeMap.put(srcEntity.trim(), new ArrayList<>(costCenters));
                }
            }
        }
        // When no source is listed at all, the result is the single key "norange" with an empty
        // list.
        if (rangeMap.isEmpty()) {
            rangeMap.put("norange", new ArrayList<>());
        }
        return rangeMap;
    }

    /**
     * 源单取数条件：配置的过滤条件；已审核；映射到生产组织的字段在生产组织范围内；映射到成本中心的字段取值为范围内成本中心的来源数据；
     * 非成本核算对象的目标单，映射到记账日期（或业务日期，否则审核日期）的字段在当前期间内；指定生产订单分录时只取这些分录
     */
    public static List<QFilter> getSrcQFilters(Long calOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, DynamicObject config,
            Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap, Map<String, String> selectValueMappingMap,
            Map<String, Set<Long>> costCenterSourceTypeDataMap, List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap,
            Long costAccountId, Long curPeriodId, String appnum, Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap,
            CollectReport collectReport) {
        // The configured filters are copied, so adding conditions here never changes the list held
        // in collConfigFilterMap.
        List<QFilter> filters = new ArrayList<>(collConfigFilterMap.getOrDefault(config.getLong("id"), Collections.emptyList()));
        String srcEntity = config.getString("sourcebill.id");
        String targetEntity = config.getString("costbill.id");
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(srcEntity);
        // The audited-status condition is added only when the source entity has a billstatus
        // field.
        if (srcType.findProperty("billstatus") != null) {
            filters.add(new QFilter("billstatus", "=", "C"));
        }
        String manuOrgField = fieldMappingMap.get("manuorg");
        // The production org condition needs both a non-empty org list and a mapped field.
        if (!CadEmptyUtils.isEmpty(manuOrgIds) && !CadEmptyUtils.isEmpty(manuOrgField)) {
            filters.add(new QFilter(manuOrgField, "in", manuOrgIds));
        }
        QFilter costCenterFilter = getCostCenterFilter(srcType, fieldMappingMap.get("costcenter"), costCenterIds, costCenterSourceTypeDataMap);
        if (costCenterFilter != null) {
            filters.add(costCenterFilter);
        }
        // Cost object targets get no date condition, so they are collected regardless of period.
        boolean isCostObject = "cad_costobject".equals(targetEntity) || "pct_costobject".equals(targetEntity);
        if (!isCostObject && !CadEmptyUtils.isEmpty(curPeriodId)) {
            // getOrDefault falls back to bizdate only when no bookdate key exists; a bookdate key
            // mapped to an empty value goes straight to auditdate.
            String dateField = fieldMappingMap.getOrDefault("bookdate", fieldMappingMap.get("bizdate"));
            if (CadEmptyUtils.isEmpty(dateField)) {
                dateField = srcType.findProperty("auditdate") != null ? "auditdate" : null;
            }
            Date[] period = PeriodHelper.getPeriodStartAndEndTime(curPeriodId);
            if (dateField != null && period != null && period[0] != null && period[1] != null) {
                filters.add(new QFilter(dateField, ">=", period[0]));
                // The upper bound is the day after the period end, exclusive, so a period ending
                // at midnight of its last day still takes rows dated at any time that day.
                filters.add(new QFilter(dateField, "<", new Date(period[1].getTime() + 24L * 3600 * 1000)));
            }
        }
        // The production order entry filter applies only to the production order sources in
        // MFTORDERS.
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds) && MFTORDERS.contains(srcEntity)) {
            filters.add(new QFilter("treeentryentity.id", "in", mftOrderEntryIds));
        }
        return filters;
    }

    /** 成本中心取数字段（可多个，逗号分隔，任一满足）：成本中心字段取范围内成本中心，其他字段取成本中心映射的来源数据 */
    private static QFilter getCostCenterFilter(MainEntityType srcType, String costCenterField, List<Long> costCenterIds,
            Map<String, Set<Long>> sourceTypeDataMap) {
        // No mapped field, or the assgrp entry field, means no cost center condition.
        if (CadEmptyUtils.isEmpty(costCenterField) || "entries.assgrp".equals(costCenterField)) {
            return null;
        }
        QFilter filter = null;
        for (String field : costCenterField.split(",")) {
            if (field.isEmpty()) {
                continue;
            }
            // A single work-center field anywhere in the list drops the whole cost center
            // condition, including conditions already built for earlier fields.
            if (field.contains("workcenter")) {
                return null;
            }
            Set<Long> values = new HashSet<>(16);
            String filterField = field;
            // Fields whose path names a cost center are matched directly against the cost centers
            // in scope.
            if (field.contains("costcenter") || field.contains("costcentrer") || field.contains("cost_center")) {
                values.addAll(costCenterIds);
            } else {
                // The workshop field is matched through its workshop org and takes the source data
                // of every type.
                if ("productworkshop".equals(field)) {
                    filterField = "productworkshop.workshoporg";
                }
                // The property is found by the last segment of the path. For a basedata field only
                // the source data of its base entity is used; otherwise all source data is used.
                IDataEntityProperty prop = srcType.findProperty(field.substring(field.lastIndexOf('.') + 1));
                String baseEntity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
                for (Map.Entry<String, Set<Long>> entry : sourceTypeDataMap.entrySet()) {
                    if (baseEntity == null || "productworkshop".equals(field) || entry.getKey().equals(baseEntity)) {
                        values.addAll(entry.getValue());
                    }
                }
            }
            // -1 keeps the in-list non-empty even when no cost centers or source data are in
            // scope.
            values.add(-1L);
            QFilter one = new QFilter(filterField, "in", values);
            // Conditions for several fields are joined with or, so a row passes if any mapped
            // field matches.
            filter = filter == null ? one : filter.or(one);
        }
        return filter;
    }

    /** 核算组织下用户有权的生产组织 */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrg, String entity, String appnum) {
        return OrgHelper.getProOrgsByOrgEntity(accountOrg, entity, appnum);
    }

    /** 核算组织下有权的生产组织，供选择（值为生产组织id，标题为名称） */
    public static List<kd.bos.form.field.ComboItem> getPermProOrgsByAccOrg(Long accountOrg, String entity, String appnum) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        List<Long> orgIds = getUserHasPermProOrgsByAccOrg(accountOrg, entity, appnum);
        if (orgIds.isEmpty()) {
            return items;
        }
        // Captions are org names and values are the org ids as text, in the order the query
        // returns them.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", orgIds).toArray())) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /**
     * 物料标准成本（type "4"）：按请求（invorg、material、assist、configuredcode、tracknumber、lot、date、uniqueID）取核算组织、
     * 成本账簿下库存组织（0 为任一）对应成本类型中 date 时有效、已启用的物料成本信息；按 uniqueID 返回，取不到为空列表
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> matInfos, Long orgId, Long costAccountId,
            String type) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        Map<Long, Long> invOrgCostTypes = new HashMap<>(4);
        for (Map<String, Object> info : matInfos) {
            // Every request gets a list keyed by its uniqueID, empty when nothing is found; a
            // later request with the same uniqueID replaces the earlier list.
            List<Map<String, Object>> prices = new ArrayList<>(1);
            result.put(String.valueOf(info.get("uniqueID")), prices);
            long invOrg = toLongValue(info.get("invorg"));
            // Cost types are cached per inventory org, null results included, so each inventory
            // org is resolved only once; 0 means any inventory org.
            if (!invOrgCostTypes.containsKey(invOrg)) {
                invOrgCostTypes.put(invOrg, CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, invOrg == 0L ? null : invOrg));
            }
            Long costType = invOrgCostTypes.get(invOrg);
            Date date = (Date) info.get("date");
            // Without a cost type or a date, the request's list stays empty.
            if (costType == null || date == null) {
                continue;
            }
            QFilter filter = new QFilter("costtype", "=", costType);
            filter.and("material", "=", toLongValue(info.get("material")));
            // Only enabled cost info in force on the date counts: the effective date is inclusive
            // and the expiry date exclusive.
            filter.and("enable", "=", "1");
            filter.and("effectdate", "<=", date);
            filter.and("expdate", ">", date);
            for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "id,auxpty,configuredcode,tracknumber,lot,effectdate",
                    filter.toArray())) {
                // Auxiliary property, configuration code and track number must match as longs
                // (missing means 0), and the lot as trimmed text (missing means empty). So a
                // request without these values only matches cost info without them.
                if (row.getLong("auxpty") == toLongValue(info.get("assist")) && row.getLong("configuredcode") == toLongValue(info.get("configuredcode"))
                        && row.getLong("tracknumber") == toLongValue(info.get("tracknumber"))
                        && textOf(row.getString("lot")).equals(textOf(info.get("lot")))) {
                    Map<String, Object> price = new HashMap<>(4);
                    price.put("matcostinfo", row.getLong("id"));
                    price.put("costtype", costType);
                    price.put("effectdate", row.getDate("effectdate"));
                    prices.add(price);
                }
            }
        }
        return result;
    }

    private static String textOf(Object value) {
        // Null becomes the empty string, so a missing lot and a blank lot compare as equal.
        return value == null ? "" : value.toString().trim();
    }

    private static long toLongValue(Object value) {
        // Null, blank and the text "null" give 0; any other value must be a decimal long, or
        // Long.parseLong throws NumberFormatException.
        return value == null || value.toString().trim().isEmpty() || "null".equals(value.toString()) ? 0L : Long.parseLong(value.toString().trim());
    }
}
