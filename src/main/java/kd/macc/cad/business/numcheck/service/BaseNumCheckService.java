/*
 * Compares source-bill entries with the target bills created from them, both as a summary per bill
 * type and as a per-entry detail. Subclasses supply both sides. The protected builders give the
 * source side from the target entity's configs: each source bill is queried with the config
 * filter, the date range and the organisation limits. Quantity, organisation and cost center are
 * read through the same field mappings the collection uses. The two public methods then union or
 * join the sides and add difference, reason and suggestion columns. param must be set before any
 * call.
 */
package kd.macc.cad.business.numcheck.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 源单与目标单数量核对：目标单由各实现类查询；源单取目标单的归集配置（cad_costcollectconfig）所指源单在期间内的分录，
 * 数量、生产组织、成本中心等按配置的字段映射取值（与归集引擎同一取数字段、同一成本中心映射）。
 */
public abstract class BaseNumCheckService {

    protected static final Log logger = LogFactory.getLog(BaseNumCheckService.class);

    /** 汇总时不参与比较的日期取固定值 */
    private static final String FIXED_DATE = "to_date('2000-01-01','yyyy-MM-dd')";

    /** 目标单数量字段（多个时取和） */
    private static final Map<String, String[]> QTY_FIELDS = new HashMap<>(16);

    static {
        // Quantity fields per target entity. For the resource-use bills the three fields are
        // summed; for example, 2 + 5 + 0 gives 7. A target entity not listed here gets a zero
        // source quantity.
        String[] entryQty = {"entryentity.qty"};
        String[] resourceQty = {"entryentity.factbatch", "entryentity.facthour", "entryentity.factuse"};
        QTY_FIELDS.put("cad_plannedoutputbill", new String[] {"qty"});
        QTY_FIELDS.put("cad_planresource", new String[] {"qty"});
        QTY_FIELDS.put("cad_factnedoutputbill", entryQty);
        QTY_FIELDS.put("sca_matusecollect", entryQty);
        QTY_FIELDS.put("aca_matusecollect", entryQty);
        QTY_FIELDS.put("sca_resourceuse", resourceQty);
        QTY_FIELDS.put("pct_resourceuse", resourceQty);
        QTY_FIELDS.put("sca_matalloc", new String[] {"useqty"});
        QTY_FIELDS.put("aca_matalloc", new String[] {"useqty"});
        QTY_FIELDS.put("pct_matalloc", new String[] {"useqty"});
    }

    /**
     * Column order of every source row built in addSrcRows. Rows are filled by position, so names,
     * types and indices must change together.
     */
    private static final String[] SRC_FIELDS = {"id", "entryId", "entryseq", "srcbillno", "billtype", "billtypeName",
            "manuorg", "srcauditdate", "srcqty", "billsrc"};
    private static final DataType[] SRC_TYPES = {DataType.LongType, DataType.LongType, DataType.IntegerType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.DateType,
            DataType.BigDecimalType, DataType.LongType};
    /** 耗用单（核算成本记录来源）明细另带的源单信息 */
    private static final String[] SRC_BILL_FIELDS = {"billstatus", "srcamt", "bizobject", "bookdate", "project"};
    /**
     * Appended after SRC_FIELDS only for the detail check of matalloc targets, at positions 10 to
     * 14.
     */
    private static final DataType[] SRC_BILL_TYPES = {DataType.StringType, DataType.BigDecimalType, DataType.AnyType,
            DataType.DateType, DataType.LongType};

    /**
     * Filter values of the check; nearly every method reads it, so it must be set before any data
     * set is built.
     */
    protected LogarithmParam param;

    public LogarithmParam getParam() {
        return param;
    }

    public void setParam(LogarithmParam param) {
        this.param = param;
    }

    /**
     * Summary targets; getTotalNumResultDs reads tarid, manuorg, billtype, billtypename, tarqty
     * and tarauditdate from this set.
     */
    public abstract DataSet getTotalNumTarResultDs();

    /**
     * Summary sources; this set needs entryId, manuorg, billtype, billtypeName, srcauditdate and
     * srcqty.
     */
    public abstract DataSet getTotalNumSrcResultDs();

    /**
     * Detail targets, joined by sourcebillentry. tarbillno, tarid, tarqty and tarauditdate must be
     * present; taramt is added as 0.0 when absent.
     */
    public abstract DataSet getDetailConTarResultDs();

    /**
     * Detail sources; the SRC_FIELDS columns are needed, and the five extra columns are added with
     * defaults when absent.
     */
    public abstract DataSet getDetailConSrcResultDs();

    public abstract String getTarEntity();

    /**
     * 按源单类型（显示生产组织时再按生产组织）汇总源单与目标单的数量、分录数与最晚审核日期，给出差异；
     * 源单审核日期晚于目标单的标记为源单有变动（bizbillchange='1'）。
     */
    public DataSet getTotalNumResultDs() {
        DataSet targetDs = getTotalNumTarResultDs();
        DataSet srcDs = getTotalNumSrcResultDs();
        DataSet resultDs = null;
        // Both sides are given the same nine columns, with zeros and the fixed date standing in
        // for the other side's fields, so the union lines up and max over dates never sees null.
        if (targetDs != null) {
            // 一张目标单对应一条源单分录，按目标单计数
            resultDs = targetDs.groupBy(new String[] {"tarid", "manuorg", "billtype", "billtypename"}).sum("tarqty")
                    .max("tarauditdate").finish()
                    .select("manuorg,billtype,billtypename,tarauditdate,tarqty,1 tarsize," + FIXED_DATE
                            + " srcauditdate,0.0 srcqty,0 srcsize");
        }
        if (srcDs != null) {
            // Source rows without an entry id (entryId 0 or less) are not counted, and each
            // remaining entry counts 1 in srcsize.
            srcDs = srcDs.filter("entryId>0").select("manuorg,billtype,billtypeName," + FIXED_DATE
                    + " tarauditdate,0.0 tarqty,0 tarsize,srcauditdate,srcqty,1 srcsize");
            // When there is no target set, the source rows alone make the result.
            resultDs = resultDs == null ? srcDs : resultDs.union(srcDs);
        }
        // This is reached only when both sides are null.
        if (resultDs == null) {
            return null;
        }
        if (param.isShowBizOrg()) {
            resultDs = resultDs.groupBy(new String[] {"manuorg", "billtype", "billtypename"}).sum("srcqty").sum("srcsize")
                    .max("srcauditdate").sum("tarqty").sum("tarsize").max("tarauditdate").finish()
                    .addField(FIXED_DATE, "stdate");
        } else {
            // Without organisation display, all organisations merge per bill type, and manuorg
            // becomes the constant 0 so the output columns stay the same.
            resultDs = resultDs.groupBy(new String[] {"billtype", "billtypename"}).sum("srcqty").sum("srcsize")
                    .max("srcauditdate").sum("tarqty").sum("tarsize").max("tarauditdate").finish()
                    .addField(FIXED_DATE, "stdate").addField("0L", "manuorg");
        }
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        // Differences are source minus target; for example, 10 on the source side against 8 on the
        // target side gives diffqty 2.
        fieldNames.add("srcqty-tarqty as diffqty");
        fieldNames.add("srcsize-tarsize as diffsize");
        fieldNames.remove("srcauditdate");
        fieldNames.remove("tarauditdate");
        // A side with no rows kept the fixed date as its maximum, which equals stdate, so it is
        // shown as null.
        fieldNames.add("case when stdate=srcauditdate then null else srcauditdate end srcauditdate");
        fieldNames.add("case when stdate=tarauditdate then null else tarauditdate end tarauditdate");
        // The comparison reads the grouped dates, so when only source rows exist, the fixed date
        // on the target side sets the flag to 1.
        fieldNames.add("case when srcauditdate>tarauditdate then '1' else '0' end as bizbillchange");
        return resultDs.select(fieldNames.toArray(new String[0]));
    }

    /**
     * 明细核对：源单分录左关联目标单（entryId = sourcebillentry），给出差异标识、差异原因与建议。
     * 输出列与耗用单明细相同，各单据类型的结果可以合并。
     */
    public DataSet getDetailConResultDs() {
        DataSet targetDs = getDetailConTarResultDs();
        DataSet srcDs = getDetailConSrcResultDs();
        // Both sides are required; if either is null there is no result.
        if (srcDs == null || targetDs == null) {
            return null;
        }
        // Sources other than matalloc lack these five columns, so defaults are added to let the
        // join's select list resolve.
        srcDs = addMissingFields(srcDs, new String[] {"srcamt", "bizobject", "bookdate", "project", "billstatus"},
                new String[] {"0.0", "0L", "null", "0L", "''"});
        targetDs = addMissingFields(targetDs, new String[] {"taramt"}, new String[] {"0.0"});
        // The left join keeps every source entry. Target columns are null where no target has that
        // entry as sourcebillentry, and an entry with two targets yields two rows.
        DataSet resultDs = srcDs.leftJoin(targetDs).on("entryId", "sourcebillentry")
                .select(new String[] {"id", "srcauditdate", "srcbillno", "billstatus", "billtype", "billtypeName", "manuorg",
                        "entryId", "entryseq", "srcqty", "srcamt", "bizobject", "bookdate", "project", "billsrc"},
                        new String[] {"tarbillno", "tarid", "tarqty", "tarauditdate", "sourcebillentry", "taramt"})
                .finish();
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        String noCostCenter = ResManager.loadKDString("源单未找到匹配的成本中心。", "BaseNumCheckService_0", "macc-cad-business");
        String noCostCenterSuggest = ResManager.loadKDString("请检查成本中心映射来源数据是否正确。", "BaseNumCheckService_1",
                "macc-cad-business");
        String qtyDiff = ResManager.loadKDString("源单与目标单据存在差异", "BaseNumCheckService_2", "macc-cad-business");
        String unCollect = ResManager.loadKDString("源单未归集", "BaseNumCheckService_3", "macc-cad-business");
        String reImport = ResManager.loadKDString("建议重新执行引入", "BaseNumCheckService_4", "macc-cad-business");
        // A row differs when it has no target or when the quantities disagree.
        fieldNames.add("case when tarid is null or srcqty<>tarqty then '1' else '0' end diff");
        // The first true branch wins. A missing cost center is reported even when a matching
        // target exists; after that comes a quantity mismatch, then a missing target.
        fieldNames.add(String.format("case when billsrc is null then '%1$s' when tarid is not null and srcqty<>tarqty then '%2$s'"
                + " when tarid is null then '%3$s' else '' end diffreason", noCostCenter, qtyDiff, unCollect));
        // Both a mismatch and a missing target lead to the same re-import suggestion.
        fieldNames.add(String.format("case when billsrc is null then '%1$s' when tarid is not null and srcqty<>tarqty then '%2$s'"
                + " when tarid is null then '%2$s' else '' end suggest", noCostCenterSuggest, reImport));
        resultDs = resultDs.select(fieldNames.toArray(new String[0]));
        // Only rows whose project equals the requested project remain; sources without project
        // data carry 0 and are dropped.
        if (param.getProjectId() != null) {
            resultDs = resultDs.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    return Objects.equals(param.getProjectId(), row.getLong("project"));
                }
            });
        }
        // This is applied last, on the computed diff flag.
        if (param.isShowdiffonly()) {
            resultDs = resultDs.filter("diff='1'");
        }
        return resultDs;
    }

    /**
     * Adds each name with its parallel expression only when the set has no column of that name.
     * Names are compared case-insensitively, so billtypeName and billtypename count as the same.
     * The data set is replaced on each add, so the returned set must be used.
     */
    private static DataSet addMissingFields(DataSet ds, String[] names, String[] exprs) {
        Set<String> has = new HashSet<>();
        for (String name : ds.getRowMeta().getFieldNames()) {
            has.add(name.toLowerCase());
        }
        for (int i = 0; i < names.length; i++) {
            if (!has.contains(names[i].toLowerCase())) {
                ds = ds.addField(exprs[i], names[i]);
            }
        }
        return ds;
    }

    /** 汇总核对的源单：id,entryId,entryseq,srcbillno,billtype,billtypeName,manuorg,srcauditdate,srcqty,billsrc */
    protected DataSet getTotalSrcDataSetByBill(String tarEntity) {
        // Summary sources keep only bills in status C when the source bill has a status field.
        return getSrcDataSet(tarEntity, false);
    }

    /** 明细核对的源单：同汇总；耗用单（sca_/aca_matalloc）另带 billstatus,srcamt,bizobject,bookdate,project（含未审核源单） */
    protected DataSet getDetailSrcDataSetByBill(String tarEntity) {
        return getSrcDataSet(tarEntity, "sca_matalloc".equals(tarEntity) || "aca_matalloc".equals(tarEntity));
    }

    /**
     * 源单分录数据集。billsrc 为按配置的成本中心映射取到的成本中心，取不到为空；给定成本中心范围时，
     * 映射到范围外成本中心的源单不核对。
     */
    private DataSet getSrcDataSet(String tarEntity, boolean withBillInfo) {
        // The column list grows by SRC_BILL_FIELDS only when withBillInfo is set, matching the
        // longer row arrays built in addSrcRows.
        List<String> names = new ArrayList<>(Arrays.asList(SRC_FIELDS));
        List<DataType> types = new ArrayList<>(Arrays.asList(SRC_TYPES));
        if (withBillInfo) {
            names.addAll(Arrays.asList(SRC_BILL_FIELDS));
            types.addAll(Arrays.asList(SRC_BILL_TYPES));
        }
        List<Object[]> rows = new ArrayList<>(16);
        List<DynamicObject> configs = getCollConfigs(tarEntity);
        // With no configs, the result is an empty data set that still has all its columns.
        if (!configs.isEmpty()) {
            List<Long> costCenterIds = new ArrayList<>(16);
            // All cost centers of the accounting organisation are loaded so that their source-data
            // relations can resolve each row's cost center.
            for (Object id : QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
                    new QFilter[] {new QFilter("accountorg", "=", param.getOrgId())}, null, -1)) {
                costCenterIds.add(toLong(id));
            }
            Map<String, List<DynamicObject>> costCenterSourceDataMap = new CostCenterRelationService()
                    .getCostCenterSourceDataMap(costCenterIds.toArray(new Long[0]), null);
            // The filter and mapping maps are built once for all configs and read per config by
            // id.
            Map<Long, List<QFilter>> filterMap = new CollConfigFilterService().getCollConfigFilterMap(configs);
            CollConfigMappingService mappingService = new CollConfigMappingService();
            Map<Long, Map<String, String>> mappingMap = mappingService.getCollConfigMappingMap(configs);
            Map<Long, Map<String, String>> ruleMap = mappingService.getCollConfigRuleMappingMap(configs);
            for (DynamicObject config : configs) {
                long configId = config.getLong("id");
                addSrcRows(rows, tarEntity, config, mappingMap.get(configId), ruleMap.get(configId), filterMap.get(configId),
                        costCenterSourceDataMap, withBillInfo);
            }
        }
        // 源单类型名称
        Set<Object> billTypes = new HashSet<>(8);
        // Bill type names are filled in afterwards with one query for all distinct types; a type
        // without an entity record keeps a null name.
        rows.forEach(r -> billTypes.add(r[4]));
        Map<String, String> typeNames = new HashMap<>(8);
        if (!billTypes.isEmpty()) {
            QueryServiceHelper.query("bos_entityobject", "id,name", new QFilter[] {new QFilter("id", "in", billTypes)})
                    .forEach(t -> typeNames.put(t.getString("id"), t.getString("name")));
        }
        rows.forEach(r -> r[5] = typeNames.get(r[4]));
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), types.get(i));
        }
        // The data set is named after the concrete subclass.
        return Algo.create(getClass().getName() + ".src").createDataSet(rows.iterator(), new RowMeta(fields));
    }

    /** 目标单的有效归集配置；指定了归集配置方案时只取该方案的配置 */
    private List<DynamicObject> getCollConfigs(String tarEntity) {
        Set<Long> configIds = null;
        // When a plan scheme is given, only its configs are allowed. A scheme with no configs
        // returns an empty list at once, because passing an empty id set on would lift the
        // restriction.
        if (!CadEmptyUtils.isEmpty(param.getPlanSchemeId())) {
            configIds = new HashSet<>(8);
            for (DynamicObject row : QueryServiceHelper.query("cad_costconfigplan", "configinfoentity.costconfig as configid",
                    new QFilter[] {new QFilter("id", "=", param.getPlanSchemeId())})) {
                if (row.getLong("configid") != 0L) {
                    configIds.add(row.getLong("configid"));
                }
            }
            if (configIds.isEmpty()) {
                return new ArrayList<>(0);
            }
        }
        // A null id set means all configs of the organisation for this target entity.
        return CommonCollConfigService.getCollConfigs(param.getOrgId(), param.getCostaccountId(), null, tarEntity,
                param.getAppnum(), configIds);
    }

    private void addSrcRows(List<Object[]> rows, String tarEntity, DynamicObject config, Map<String, String> mapping,
            Map<String, String> ruleMapping, List<QFilter> configFilters, Map<String, List<DynamicObject>> costCenterSourceDataMap,
            boolean withBillInfo) {
        String srcEntity = config.getString("sourcebill.id");
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(srcEntity);
        // A source bill without metadata is logged and adds no rows.
        if (srcType == null) {
            logger.info("归集配置{}的源单{}没有元数据，不核对", config.getLong("id"), srcEntity);
            return;
        }
        String selectFields = CollectEngineHelper.getSrcSelectFields(config, mapping, ruleMapping, null);
        // The config's filter list is copied, so adding status, date and organisation filters does
        // not change the shared filterMap entry.
        List<QFilter> filters = new ArrayList<>(configFilters == null ? new ArrayList<>(0) : configFilters);
        boolean hasStatus = srcType.findProperty("billstatus") != null;
        // The status is selected under an alias for the detail rows; only the summary, which lacks
        // bill info, limits sources to status C.
        if (hasStatus) {
            selectFields = selectFields + ",billstatus AS srcbillstatus";
            if (!withBillInfo) {
                filters.add(new QFilter("billstatus", "=", "C"));
            }
        }
        // The date for the period range comes from the bookdate mapping, else from bizdate, else
        // from the source's own auditdate. The range includes the start date and excludes the end
        // date.
        String dateField = mapping.containsKey("bookdate") ? mapping.get("bookdate") : mapping.get("bizdate");
        if (CadEmptyUtils.isEmpty(dateField) && srcType.findProperty("auditdate") != null) {
            dateField = "auditdate";
        }
        if (!CadEmptyUtils.isEmpty(dateField)) {
            if (param.getStartDate() != null) {
                filters.add(new QFilter(dateField, ">=", param.getStartDate()));
            }
            if (param.getEndDate() != null) {
                filters.add(new QFilter(dateField, "<", param.getEndDate()));
            }
        }
        String manuOrgField = mapping.get("manuorg");
        // The organisation filter applies only when manuorg is mapped from a source field.
        if (!CadEmptyUtils.isEmpty(param.getBizorgIds()) && !CadEmptyUtils.isEmpty(manuOrgField)) {
            filters.add(new QFilter(manuOrgField, "in", param.getBizorgIds()));
        }
        List<DynamicObject> srcRows = QueryServiceHelper.query(srcEntity, selectFields, filters.toArray(new QFilter[0]));
        Map<String, Set<String>> formulaFieldMap = CostConfigService.getFormulaFieldMap(config);
        Set<Long> probillEntries = getEntryFilterCostObjects(config, srcRows, formulaFieldMap);
        for (DynamicObject src : srcRows) {
            // The bill type is trimmed before it is compared with the requested types and stored.
            String billtype = src.getString("billtype") == null ? null : src.getString("billtype").trim();
            if (!CadEmptyUtils.isEmpty(param.getBillTypes()) && !param.getBillTypes().contains(billtype)) {
                continue;
            }
            Long entryId = toLong(src.get("entryId"));
            // In entry search mode a row stays if its own entry id was requested or if its cost
            // object belongs to one of the requested entries.
            if (probillEntries != null && !param.getEntryIds().contains(entryId)
                    && !probillEntries.contains(toLong(getValue(config, src, "costobject", formulaFieldMap)))) {
                continue;
            }
            // A row without a cost center is kept even when cost centers are limited, and it later
            // shows the missing cost center reason.
            Long billsrc = getCostCenter(config, src, dateField, costCenterSourceDataMap);
            if (billsrc != null && !CadEmptyUtils.isEmpty(param.getCostCenterIds()) && !param.getCostCenterIds().contains(billsrc)) {
                continue;
            }
            BigDecimal qty = BigDecimal.ZERO;
            // Each quantity field is read through its mapping and summed; missing or non-numeric
            // values count as zero.
            for (String qtyField : QTY_FIELDS.getOrDefault(tarEntity, new String[0])) {
                qty = qty.add(toDecimal(getValue(config, src, qtyField, formulaFieldMap)));
            }
            Date date = CadEmptyUtils.isEmpty(dateField) ? null : src.getDate(dateField);
            // The audit date falls back to the period date field when the query returned no
            // auditdate.
            Date auditDate = src.containsProperty("auditdate") ? src.getDate("auditdate") : date;
            Object[] row = new Object[withBillInfo ? SRC_FIELDS.length + SRC_BILL_FIELDS.length : SRC_FIELDS.length];
            row[0] = toLong(src.get("id"));
            row[1] = entryId;
            // A missing sequence becomes 0.
            row[2] = src.get("entryseq") == null ? 0 : Integer.valueOf(toLong(src.get("entryseq")).intValue());
            row[3] = src.getString("billno");
            row[4] = billtype;
            // Position 5, the bill type name, stays null here and is filled in by getSrcDataSet.
            row[6] = toLong(getValue(config, src, "manuorg", formulaFieldMap));
            row[7] = auditDate;
            row[8] = qty;
            row[9] = billsrc;
            if (withBillInfo) {
                // Sources without a status field are treated as status C.
                row[10] = hasStatus ? src.getString("srcbillstatus") : "C";
                row[11] = toDecimal(getValue(config, src, "useamount", formulaFieldMap));
                // bizobject holds whatever is mapped to the target field srcbilltype.
                row[12] = getValue(config, src, "srcbilltype", formulaFieldMap);
                row[13] = date;
                Long project = toLong(getValue(config, src, "project", formulaFieldMap));
                // A missing project is stored as 0 so that the project filter can compare it.
                row[14] = project == null ? Long.valueOf(0L) : project;
            }
            rows.add(row);
        }
    }

    /**
     * 指定生产工单分录（查询方式 "0"）时：源单分录本身是这些分录，或其成本核算对象属于这些分录才核对。
     * 返回这些成本核算对象对应的生产分录范围；未指定时返回 null。
     */
    private Set<Long> getEntryFilterCostObjects(DynamicObject config, List<DynamicObject> srcRows,
            Map<String, Set<String>> formulaFieldMap) {
        if (CadEmptyUtils.isEmpty(param.getEntryIds()) || !"0".equals(param.getEntryIdSearchType())) {
            return null;
        }
        Set<Long> costObjectIds = new HashSet<>(16);
        for (DynamicObject src : srcRows) {
            Long costObjectId = toLong(getValue(config, src, "costobject", formulaFieldMap));
            if (costObjectId != null) {
                costObjectIds.add(costObjectId);
            }
        }
        // An empty set still turns the filter on, so then only rows whose own entry id was
        // requested survive.
        Set<Long> inRange = new HashSet<>(16);
        if (!costObjectIds.isEmpty()) {
            // One query covers the distinct cost objects of all rows, limited to those whose
            // probill is among the requested entries.
            QFilter filter = new QFilter("id", "in", costObjectIds).and(new QFilter("probill", "in", param.getEntryIds()));
            QueryServiceHelper.query("cad_costobject", "id", new QFilter[] {filter}).forEach(c -> inRange.add(c.getLong("id")));
        }
        return inRange;
    }

    /** 源单上目标字段的取值：字段映射取源单字段，公式映射计算公式；目标字段可带或不带分录名 */
    private Object getValue(DynamicObject config, DynamicObject src, String costField, Map<String, Set<String>> formulaFieldMap) {
        DynamicObject mapRow = getMapRow(config, costField);
        if (mapRow == null) {
            return null;
        }
        String selectValue = mapRow.getString("selectvalue");
        // Fixed-value mappings and any other selectvalue fall through to null.
        if ("0".equals(selectValue)) {
            String sourceField = mapRow.getString("sourcefield");
            return CadEmptyUtils.isEmpty(sourceField) ? null : src.get(sourceField);
        }
        if ("1".equals(selectValue) && !CadEmptyUtils.isEmpty(mapRow.getString("formula"))) {
            try {
                return CostConfigService.execExcelFormula(src, mapRow.getString("formula"),
                        formulaFieldMap.get(mapRow.getString("costfield")));
            } catch (Exception e) {
                logger.error("归集配置公式取值失败：" + mapRow.getString("formula"), e);
            }
        }
        return null;
    }

    /**
     * The first row wins whose costfield equals the name or ends with a dot plus the name. So
     * costobject matches entryentity.costobject, and any entry prefix is accepted.
     */
    private static DynamicObject getMapRow(DynamicObject config, String costField) {
        for (DynamicObject mapRow : config.getDynamicObjectCollection("fieldmapentity")) {
            String field = mapRow.getString("costfield");
            if (field != null && (field.equals(costField) || field.endsWith("." + costField))) {
                return mapRow;
            }
        }
        return null;
    }

    /** 按归集配置的成本中心取数字段及成本中心映射取源单的成本中心（与归集引擎相同），固定值取该成本中心 */
    private Long getCostCenter(DynamicObject config, DynamicObject src, String dateField,
            Map<String, List<DynamicObject>> costCenterSourceDataMap) {
        DynamicObject mapRow = getMapRow(config, "costcenter");
        if (mapRow == null) {
            return null;
        }
        DynamicObject costCenter = null;
        // A source-field mapping is resolved through the cost-center source data, and a fixed
        // value gives its own id. A formula mapping gives null.
        if ("0".equals(mapRow.getString("selectvalue"))) {
            costCenter = CostConfigService.getCostCenterBySrcBill(src, mapRow.getString("sourcefield"), costCenterSourceDataMap,
                    null, dateField, null);
        } else if ("2".equals(mapRow.getString("selectvalue"))) {
            costCenter = mapRow.getDynamicObject("sourcedata");
        }
        return costCenter == null ? null : costCenter.getLong("id");
    }

    /**
     * Accepts base-data objects by primary key, numbers by truncation, and digit strings with an
     * optional minus sign after trimming, so " 42 " gives 42. Anything else, including null, gives
     * null.
     */
    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) value).trim());
        }
        return null;
    }

    /**
     * Other numbers go through toString, so a Double 0.1 becomes exactly 0.1; null and non-numbers
     * become zero.
     */
    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return BigDecimal.ZERO;
    }
}
