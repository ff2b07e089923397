/*
 * Reconciles planned output bill quantities with the quantity changes recorded in manufacturing
 * order change and split logs for one accounting period. Target methods read approved planned
 * output bills directly. Source methods build one dataset per log kind that is deployed and
 * chosen, stack them through unionDs, then fill in business org and audit date. They take these
 * first from the base-class source data and, for logs that find no match there, from planned
 * output bills dated before the period. All methods read their filters from the shared getParam()
 * object; the total and detail variants share the same source path.
 */
package kd.macc.cad.business.numcheck.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划产量单数量核对逻辑
 */
public class PlanBillNumCheckServiceImpl extends BaseNumCheckService {

    /**
     * Collects approved planned output bills of the accounting org dated in the half-open period
     * [startDate, endDate), with nonzero qty, as the target side of the total check.
     */
    @Override
    public DataSet getTotalNumTarResultDs() {
        LogarithmParam param = this.getParam();
        QFilter filter = new QFilter("accountorg", "=", param.getOrgId());
        filter.and(new QFilter("billstatus", "=", "C"));
        // The business org and bill type filters apply only when a selection exists; an empty
        // selection means no restriction.
        if(! CadEmptyUtils.isEmpty(param.getBizorgIds())){
            filter.and(new QFilter("manuorg","in",param.getBizorgIds()));
        }
        // getBilltypes widens the chosen order types with their log types, so bills whose
        // srcbilltype is a change or split log are kept as well.
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", "in", getBilltypes());
        }
        filter.and(new QFilter("bizdate", ">=", param.getStartDate()));
        filter.and(new QFilter("bizdate", "<", param.getEndDate()));
        filter.and(new QFilter("appnum", "=", param.getAppnum()));
        // Bills with cost account 0 are kept next to the chosen cost account, so bills not tied to
        // any cost account are still counted.
        filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));
        filter.and("qty" ,"!=" , 0);

        // With search type "0" the check narrows to the chosen source entries; the IN list is cut
        // into batches of 490000 ids so one huge IN clause is avoided.
        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            filter.and(InFilterHelper.getQFilterByBachSize("sourcebillentry",new ArrayList<>(param.getEntryIds()), "in", 490000));
        }

        String selectField = "manuorg,id tarid,qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,"
                + "bizdate tarauditdate,sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", this.getTarEntity(), selectField, new QFilter[] {filter}, null);
    }

    /**
     * Builds the source side of the total check from order change and split logs and merges it
     * into the base-class source data for the target entity.
     */
    @Override
    public DataSet getTotalNumSrcResultDs() {
        LogarithmParam param = this.getParam();
        DataSet resultDs = null;
        // Each log family is read only when no bill types are chosen or its order type is among
        // them; a missing entity yields null, which unionDs skips.
        if(CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("pom_mftorder")){
            resultDs = unionDs(resultDs, getPomXmftOrderLog(param));
            resultDs = unionDs(resultDs, getPomMftOrderSplitLog(param));
        }
        if(CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("om_mftorder")){
            resultDs = unionDs(resultDs, getOmXmftOrderLog(param));
            // The outsourced split log is only read when MetadataDao reports its metadata number,
            // besides the entity check inside getOmMftOrderSplitLog.
            boolean metaDataExist = MetadataDao.checkNumber("om_mftorder_splitog");
            if(metaDataExist){
                resultDs = unionDs(resultDs, getOmMftOrderSplitLog(param));
            }
        }
        if(CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("prop_mftorder")){
            resultDs = unionDs(resultDs, getPropXmftOrderLog(param));
        }
        // When either resultDs or configResultDs is null the join block is skipped and the
        // base-class data is returned as is, so logs alone never reach the result.
        DataSet configResultDs = getTotalSrcDataSetByBill(this.getTarEntity());
        // 关联量本数据，补充业务组织、审核日期等信息
        if (resultDs != null && configResultDs != null) {
            // The join runs against a copy so configResultDs stays usable for the unions below;
            // log rows get id, manuorg, srcauditdate and billsrc from the matching base row, or
            // nulls when no base row has entryId equal to srcbillentryid.
            resultDs = resultDs.leftJoin(configResultDs.copy()).on("srcbillentryid", "entryId")
                    .select(resultDs.getRowMeta().getFieldNames(),
                            new String[] {"id", "manuorg", "srcauditdate", "billsrc"})
                    .finish();
            // 已关联到量本数据的日志，直接汇总
            DataSet resultCurDs = resultDs.copy().filter("id is not null");
            // The union projects log rows onto configResultDs field names, so every field of the
            // base dataset must exist in the joined log rows.
            if (!resultCurDs.isEmpty()) {
                configResultDs = configResultDs.union(resultCurDs.select(configResultDs.getRowMeta().getFieldNames()));
            }
            // 未关联到量本数据的日志，通过期初之前的计划产量单补充业务组织和日期
            DataSet resultLastDs = resultDs.filter("id is null");
            // resultDs was split with a copy above, because the same joined data is filtered
            // twice, once for matched rows and once for unmatched rows.
            if (!resultLastDs.isEmpty()) {
                DataSet resultCopyDs = resultLastDs.copy();
                // Unmatched logs are keyed by their source order entry, which is what getPlanDs
                // matches against sourcebillentry.
                Set<Long> entryIds = new HashSet<>(20);
                for (Row row : resultCopyDs) {
                    entryIds.add(row.getLong("srcbillentryid"));
                }
                if (!entryIds.isEmpty()) {
                    DataSet planDs = getPlanDs(entryIds);

                    // manuorg and srcauditdate are dropped from the log side and taken from the
                    // planned output bill instead, replacing the null values left by the failed
                    // left join.
                    List<String> fieldNames = new ArrayList<>(
                            Arrays.asList(resultLastDs.getRowMeta().getFieldNames()));
                    fieldNames.remove("manuorg");
                    fieldNames.remove("srcauditdate");
                    // An inner join: a log whose entry has no earlier planned output bill is
                    // dropped, and a log whose entry has several such bills appears once per bill.
                    resultLastDs = resultLastDs.join(planDs).on("srcbillentryid", "sourcebillentry")
                            .select(fieldNames.toArray(new String[0]), new String[] {"manuorg", "srcauditdate"})
                            .finish();

                    if (!resultLastDs.isEmpty()) {
                        configResultDs =
                                configResultDs.union(resultLastDs.select(configResultDs.getRowMeta().getFieldNames()));
                    }
                }
            }

        }
        // Returns the base-class data plus the log rows that found an org and date, or null when
        // the base class gives none.
        return configResultDs;

    }

    /**
     * Finds approved planned output bills dated before the period start for the given source
     * entries; they supply org and audit date for logs whose order has no row in the base data.
     */
    private DataSet getPlanDs(Set<Long> entryIds) {
        LogarithmParam param = this.getParam();
        QFilter filter = new QFilter("accountorg", "=", param.getOrgId());
        filter.and(new QFilter("billstatus", "=", "C"));
        if(! CadEmptyUtils.isEmpty(param.getBizorgIds())){
            filter.and(new QFilter("manuorg","in",param.getBizorgIds()));
        }
        // Only bills before startDate qualify, i.e. bills made in earlier periods for the same
        // order entry.
        filter.and(new QFilter("bizdate","<",param.getStartDate()));
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", "in", param.getBillTypes());
        }
        filter.and(new QFilter("appnum", "=", param.getAppnum()));
        // fromlogid 0 keeps only bills not generated from a log, so the org and date come from the
        // bill of the order itself.
        filter.and(new QFilter("fromlogid", "=", 0L));
        // retainAll changes the caller's set in place, cutting it to the chosen entries when
        // search type "0" is active.
        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            entryIds.retainAll(param.getEntryIds());
        }
        filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));
        filter.and(new QFilter("sourcebillentry", "in", entryIds));
        filter.and("qty" ,"!=" , 0);

        String selectField = "0 as entryseq,manuorg,bizdate srcauditdate,sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", this.getTarEntity(), selectField, new QFilter[] {filter},
                null);
    }

    /**
     * Stacks two datasets and treats null as empty; srcDs is reordered to ds's field names, so
     * both must have the same names even if their column order differs.
     */
    private DataSet unionDs(DataSet ds, DataSet srcDs) {
        if (srcDs == null) {
            return ds;
        } else if (ds == null) {
            return srcDs;
        } else {
            return ds.union(srcDs.select(ds.getRowMeta().getFieldNames()));
        }
    }

    /**
     * 构造生产工单拆分日志数据集，实体不存在时返回 null
     *
     * @param param 核对参数
     */
    private static DataSet getPomMftOrderSplitLog(LogarithmParam param){
        // Only completed splits (orderstatus "C") within the period count.
        QFilter mftsplitlogFilter = new QFilter("orderstatus", "=", "C");
        String dateField = "createtime";
        // Returns null when the split log entity is not registered as an object type, so unionDs
        // leaves the stack unchanged.
        if(!QueryServiceHelper.exists("bos_objecttype", new QFilter[] {new QFilter("number", "=", "pom_mftorder_splitlog")})){
            return null;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("pom_mftorder_splitlog");
        // The period is checked on the entry field beginbookdate when the entity has that
        // property, otherwise on the log's createtime.
        if (mainEntityType.findProperty("beginbookdate")!=null) {
            dateField = "billentry.beginbookdate";
        }
        mftsplitlogFilter.and(new QFilter(dateField,">=", param.getStartDate()));
        mftsplitlogFilter.and(new QFilter(dateField,"<", param.getEndDate()));

        // distinct keeps one copy of identical rows, so a log reached through several matching
        // entries is not counted twice.
        DataSet dataSet =QueryServiceHelper.queryDataSet("splitlog", "pom_mftorder_splitlog",
                "id as entryId,0 as entryseq,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty",
                mftsplitlogFilter.toArray(), null).distinct();
        String proBillSplit = ResManager.loadKDString("生产工单拆分日志", "PlanBillNumCheckServiceImpl_0", "macc-cad-business", new Object[0]);
        // The quantity change is after minus before, e.g. a split from 100 to 60 gives srcqty -40;
        // the log id doubles as srcbillno.
        return dataSet.select("entryId,entryseq,srcbillid,srcbillentryid,aftqty-befqty as srcqty")
                .filter("srcqty is not null")
                .addField("'pom_mftorder_splitlog'","billtype")
                .addField("cast(entryId as String)","srcbillno")
                .addField(String.format("'%s'",proBillSplit),"billtypename");
    }

    /**
     * Same shape as getPomMftOrderSplitLog for outsourced order split logs, tagged with the om
     * split log bill type and its own label.
     */
    private static DataSet getOmMftOrderSplitLog(LogarithmParam param){
        QFilter mftsplitlogFilter = new QFilter("orderstatus", "=", "C");
        String dateField = "createtime";
        // The entity type is looked up before the existence check below, and null is returned only
        // after the date filter has been built.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("om_mftorder_splitog");
        if (mainEntityType.findProperty("beginbookdate")!=null) {
            dateField = "billentry.beginbookdate";
        }
        mftsplitlogFilter.and(new QFilter(dateField,">=", param.getStartDate()));
        mftsplitlogFilter.and(new QFilter(dateField,"<", param.getEndDate()));
        if(!QueryServiceHelper.exists("bos_objecttype", new QFilter[] {new QFilter("number", "=", "om_mftorder_splitog")})){
            return null;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("splitlog", "om_mftorder_splitog",
                "id as entryId,0 as entryseq,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty",
                mftsplitlogFilter.toArray(), null).distinct();
        String proBillSplit = ResManager.loadKDString("委外工单拆分日志", "PlanBillNumCheckServiceImpl_5",
                "macc-cad-business", new Object[0]);
        return dataSet.select("entryId,entryseq,srcbillid,srcbillentryid,aftqty-befqty as srcqty")
                .filter("srcqty is not null")
                .addField("'om_mftorder_splitog'","billtype")
                .addField("cast(entryId as String)","srcbillno")
                .addField(String.format("'%s'",proBillSplit),"billtypename");
    }

    /**
     * 构造生产工单变更日志数据集，实体不存在时返回 null
     *
     * @param param 核对参数
     */
    private static DataSet getPomXmftOrderLog(LogarithmParam param) {
        // Change logs of production orders, each entry's quantity text turned into a signed
        // change; returns null when the entity is not registered.
        if(!QueryServiceHelper.exists("bos_objecttype", new QFilter[] {new QFilter("number", "=", "pom_xmftorderlog")})){
            return null;
        }
        // Only change logs with changestatus "B" are read, dated on beginbookdate when that
        // property exists, otherwise on biztime.
        QFilter mftorglogFilter = new QFilter("changestatus", "=", "B");
        String dateField = "biztime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("pom_xmftorderlog");
        if (mainEntityType.findProperty("beginbookdate") != null) {
            dateField = "beginbookdate";
        }
        mftorglogFilter.and(new QFilter(dateField, ">=", param.getStartDate()));
        mftorglogFilter.and(new QFilter(dateField, "<", param.getEndDate()));
        // Selecting entryentity.qty yields one row per log entry, each carrying a change text that
        // parseQty reads; srcqty starts as the literal 0.0 and is replaced below.
        DataSet dataSet = QueryServiceHelper.queryDataSet("xmftorder", "pom_xmftorderlog",
                "id as entryId,xbillno srcbillno,0 entryseq,srcbillid,srcbillentryid,entryentity.qty as qty,0.0 srcqty",
                new QFilter[] {mftorglogFilter}, null);
        // Rows are rebuilt by hand because srcqty has to be computed in Java from the qty text
        // before the dataset is recreated with the same row meta.
        int len = dataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String qty = row.getString("qty");
            BigDecimal srcqty = parseQty(qty);
            // Entries without a real change are skipped, e.g. "55->55↓" gives 0 and is left out.
            if (srcqty == null || srcqty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Object[] dataRow = new Object[len];
            for (int i = 0; i < len; i++) {
                if ("srcqty".equals(dataSet.getRowMeta().getFieldName(i))) {
                    dataRow[i] = srcqty;
                } else {
                    dataRow[i] = row.get(i);
                }
            }
            dataList.add(dataRow);
        }
        String proBillChange = ResManager.loadKDString("生产工单变更日志", "PlanBillNumCheckServiceImpl_3", "macc-cad-business",
                new Object[0]);
        // The qty text column is removed after use, so the result has the same field names as the
        // split log datasets for unionDs.
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), dataSet.getRowMeta())
                .filter("srcqty != 0").addField("'pom_xmftorderlog'", "billtype")
                .addField(String.format("'%s'", proBillChange), "billtypename").removeFields(new String[] {"qty"});
    }

    /**
     * Same steps as getPomXmftOrderLog for outsourced order change logs; zero changes are kept in
     * the loop but removed by the srcqty != 0 filter below.
     */
    private static DataSet getOmXmftOrderLog(LogarithmParam param) {
        if(!QueryServiceHelper.exists("bos_objecttype", new QFilter[] {new QFilter("number", "=", "om_xmftorderlog")})){
            return null;
        }
        QFilter mftorglogFilter = new QFilter("changestatus", "=", "B");
        String dateField = "biztime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("om_xmftorderlog");
        if (mainEntityType.findProperty("beginbookdate") != null) {
            dateField = "beginbookdate";
        }
        mftorglogFilter.and(new QFilter(dateField, ">=", param.getStartDate()));
        mftorglogFilter.and(new QFilter(dateField, "<", param.getEndDate()));

        DataSet dataSet = QueryServiceHelper.queryDataSet("xmftorderlog", "om_xmftorderlog",
                "id entryId,xbillno srcbillno,0 entryseq,srcbillid,srcbillentryid,entryentity.qty as qty,0.0 srcqty",
                mftorglogFilter.toArray(), null);
        int len = dataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String qty = row.getString("qty");
            BigDecimal srcqty = parseQty(qty);
            Object[] dataRow = new Object[len];
            for (int i = 0; i < len; i++) {
                if ("srcqty".equals(dataSet.getRowMeta().getFieldName(i))) {
                    dataRow[i] = srcqty;
                } else {
                    dataRow[i] = row.get(i);
                }
            }
            dataList.add(dataRow);
        }
        String outBillChange = ResManager.loadKDString("委外工单变更日志", "PlanBillNumCheckServiceImpl_4",
                "macc-cad-business", new Object[0]);
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), dataSet.getRowMeta())
                .filter("srcqty != 0").addField("'om_xmftorderlog'", "billtype")
                .addField(String.format("'%s'", outBillChange), "billtypename").removeFields(new String[] {"qty"});
    }

    /**
     * Same steps as getPomXmftOrderLog for process order change logs, tagged with the prop change
     * log bill type.
     */
    private static DataSet getPropXmftOrderLog(LogarithmParam param) {
        if(!QueryServiceHelper.exists("bos_objecttype", new QFilter[] {new QFilter("number", "=", "prop_xmftorderlog")})){
            return null;
        }
        QFilter mftorglogFilter = new QFilter("changestatus", "=", "B");
        String dateField = "biztime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("prop_xmftorderlog");
        if (mainEntityType.findProperty("beginbookdate") != null) {
            dateField = "beginbookdate";
        }
        mftorglogFilter.and(new QFilter(dateField, ">=", param.getStartDate()));
        mftorglogFilter.and(new QFilter(dateField, "<", param.getEndDate()));

        DataSet dataSet = QueryServiceHelper.queryDataSet("xmftorder", "prop_xmftorderlog",
                "id as entryId,xbillno srcbillno,0 entryseq,srcbillid,srcbillentryid,entryentity.qty as qty,0.0 srcqty",
                new QFilter[] {mftorglogFilter}, null);
        int len = dataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String qty = row.getString("qty");
            BigDecimal srcqty = parseQty(qty);
            if (srcqty == null || srcqty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Object[] dataRow = new Object[len];
            for (int i = 0; i < len; i++) {
                if ("srcqty".equals(dataSet.getRowMeta().getFieldName(i))) {
                    dataRow[i] = srcqty;
                } else {
                    dataRow[i] = row.get(i);
                }
            }
            dataList.add(dataRow);
        }
        String proBillChange = ResManager.loadKDString("流程工单变更日志", "PlanBillNumCheckServiceImpl_7",
                "macc-cad-business", new Object[0]);
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), dataSet.getRowMeta())
                .filter("srcqty != 0").addField("'prop_xmftorderlog'", "billtype")
                .addField(String.format("'%s'", proBillChange), "billtypename").removeFields(new String[] {"qty"});
    }

    /**
     * Reads a change text of the form "start->end" followed by an arrow and returns end minus
     * start; every unreadable form gives zero, never null.
     */
    private static BigDecimal parseQty(String qty) {
        if (StringUtils.isEmpty(qty)) {
            return BigDecimal.ZERO;
        }
        // 55->66↓
        String splictStr = "->";
        // Texts without "->", e.g. a plain "66", carry no change and give zero.
        if (!qty.contains(splictStr)) {
            return BigDecimal.ZERO;
        }
        // Spaces are stripped before splitting, so "10 -> 8↓" gives "10" and "8↓"; a text with two
        // arrows such as "1->2->3" yields three parts and gives zero.
        String[] split = qty.trim().replace(" ", "").split(splictStr);
        if (split.length != 2) {
            return BigDecimal.ZERO;
        }
        String endQtyStr = split[1];
        // The end part must close with ↓ or ↑; "55->66↓" gives 66 - 55 = 11. A number that fails
        // to parse is logged and falls through to zero.
        if (endQtyStr.endsWith("↓") || endQtyStr.endsWith("↑")) {
            String substring = endQtyStr.substring(0, endQtyStr.length() - 1);
            try {
                BigDecimal endQty = new BigDecimal(substring);
                BigDecimal startQty = new BigDecimal(split[0]);
                return endQty.subtract(startQty);
            } catch (Exception e) {
                logger.error("数量字符串解析异常,可能导致部分差异单数量错误：", e);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Same filters as getTotalNumTarResultDs, adding the bill number and fromlogid for the
     * row-by-row comparison.
     */
    @Override
    public DataSet getDetailConTarResultDs() {
        LogarithmParam param = this.getParam();
        QFilter filter = new QFilter("accountorg", "=", param.getOrgId());
        filter.and(new QFilter("billstatus", "=", "C"));
        if(! CadEmptyUtils.isEmpty(param.getBizorgIds())){
            filter.and(new QFilter("manuorg","in",param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", "in", getBilltypes());
        }
        filter.and(new QFilter("bizdate", ">=", param.getStartDate()));
        filter.and(new QFilter("bizdate", "<", param.getEndDate()));
        filter.and(new QFilter("appnum", "=", param.getAppnum()));
        filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));
        filter.and("qty" ,"!=" , 0);

        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            filter.and(InFilterHelper.getQFilterByBachSize("sourcebillentry",new ArrayList<>(param.getEntryIds()), "in", 490000));
        }

        String selectField = "billno tarbillno,manuorg,id tarid,qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,"
                + "bizdate tarauditdate,sourcebillentry,fromlogid";
        DataSet ds = QueryServiceHelper.queryDataSet("numcheckplan", this.getTarEntity(), selectField, new QFilter[] {filter},
                null);
        // sourcebillentry is rebuilt as the last field: a bill made from a log reports the log id,
        // e.g. fromlogid 9001 and sourcebillentry 5 gives 9001, while fromlogid 0 keeps 5.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        fieldNames.remove("fromlogid");
        fieldNames.remove("sourcebillentry");
        fieldNames.add("case when fromlogid>0 then fromlogid else sourcebillentry end sourcebillentry");
        ds = ds.select(fieldNames.toArray(new String[0]));
        return ds;
    }

    /**
     * Same log gathering and org/date fill-in as getTotalNumSrcResultDs, but merged into the
     * base-class detail source data.
     */
    @Override
    public DataSet getDetailConSrcResultDs() {
        LogarithmParam param = this.getParam();
        DataSet resultDs = null;
        if(CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("pom_mftorder")){
            resultDs = unionDs(resultDs, getPomXmftOrderLog(param));
            resultDs = unionDs(resultDs, getPomMftOrderSplitLog(param));
        }
        if(CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("om_mftorder")){
            resultDs = unionDs(resultDs, getOmXmftOrderLog(param));
            boolean metaDataExist = MetadataDao.checkNumber("om_mftorder_splitog");
            if(metaDataExist){
                resultDs = unionDs(resultDs, getOmMftOrderSplitLog(param));
            }
        }
        if(CadEmptyUtils.isEmpty(param.getBillTypes()) || param.getBillTypes().contains("prop_mftorder")){
            resultDs = unionDs(resultDs, getPropXmftOrderLog(param));
        }
        // As in the total variant, a null base dataset or no log data skips the join and returns
        // the base data as is.
        DataSet configResultDs = getDetailSrcDataSetByBill(this.getTarEntity());
        // 关联量本数据，补充业务组织、审核日期等信息
        if (resultDs != null && configResultDs != null) {
            resultDs = resultDs.leftJoin(configResultDs.copy()).on("srcbillentryid", "entryId")
                    .select(resultDs.getRowMeta().getFieldNames(),
                            new String[] {"id", "manuorg", "srcauditdate", "billsrc"})
                    .finish();
            // 已关联到量本数据的日志，直接汇总
            DataSet resultCurDs = resultDs.copy().filter("id is not null");
            if (!resultCurDs.isEmpty()) {
                configResultDs = configResultDs.union(resultCurDs.select(configResultDs.getRowMeta().getFieldNames()));
            }
            // 未关联到量本数据的日志，通过期初之前的计划产量单补充业务组织和日期
            DataSet resultLastDs = resultDs.filter("id is null");
            if (!resultLastDs.isEmpty()) {
                DataSet resultCopyDs = resultLastDs.copy();
                Set<Long> entryIds = new HashSet<>(20);
                for (Row row : resultCopyDs) {
                    entryIds.add(row.getLong("srcbillentryid"));
                }
                if (!entryIds.isEmpty()) {
                    DataSet planDs = getPlanDs(entryIds);

                    List<String> fieldNames = new ArrayList<>(
                            Arrays.asList(resultLastDs.getRowMeta().getFieldNames()));
                    fieldNames.remove("manuorg");
                    fieldNames.remove("srcauditdate");
                    // Inner join against earlier planned output bills; log rows with no such bill
                    // are left out of the detail result.
                    resultLastDs = resultLastDs.join(planDs).on("srcbillentryid", "sourcebillentry")
                            .select(fieldNames.toArray(new String[0]), new String[] {"manuorg", "srcauditdate"})
                            .finish();

                    if (!resultLastDs.isEmpty()) {
                        configResultDs =
                                configResultDs.union(resultLastDs.select(configResultDs.getRowMeta().getFieldNames()));
                    }
                }
            }

        }
        return configResultDs;
    }

    /**
     * Adds the split and change log types of pom_mftorder and om_mftorder, and the change log type
     * of prop_mftorder, to the chosen bill types. It returns null when none are chosen, so callers
     * check the types first.
     */
    private Set<String> getBilltypes() {
        // A null return only happens when no types are chosen, and both callers test that before
        // calling.
        if (CadEmptyUtils.isEmpty(getParam().getBillTypes())) {
            return null;
        }
        // The chosen types are copied first so the added log types do not change the parameter's
        // own set.
        Set<String> billTypes = new HashSet<>(getParam().getBillTypes());
        if (getParam().getBillTypes().contains("pom_mftorder")) {
            billTypes.add("pom_mftorder_splitlog");
            billTypes.add("pom_xmftorderlog");
        }
        if (getParam().getBillTypes().contains("om_mftorder")) {
            billTypes.add("om_mftorder_splitog");
            billTypes.add("om_xmftorderlog");
        }
        if (getParam().getBillTypes().contains("prop_mftorder")) {
            billTypes.add("prop_xmftorderlog");
        }
        return billTypes;
    }

    /**
     * Target entity for every query in this class and for the base-class source lookups.
     */
    @Override
    public String getTarEntity() {
        return "cad_plannedoutputbill";
    }

}
