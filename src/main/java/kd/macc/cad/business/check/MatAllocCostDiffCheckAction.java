/*
 * Checks whether material use collections agree with material consumption allocation bills,
 * inter-cost-center material allocation bills and the cost records plus cost adjustments for one
 * org, cost account and period. doCheck loads the collections, split by cost center duty 4 or not,
 * and builds a map from source bill entry id to bill number. It then left or right joins these
 * sets against the allocation bills and cost records to find gaps. For each gap it adds a detail
 * result row tagged with a cost center. If the detail list ends up non-empty, the check fails with
 * a summary text.
 */
package kd.macc.cad.business.check;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.InFilterHelper;

import net.sf.json.JSONArray;

/**
 * 检查材料耗用分配单、成本中心间材料分配单与存货核算是否一致
 */
public class MatAllocCostDiffCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * Runs every query up front and only then walks the joined sets to write messages. A source
     * entry is reported only if its id is a key of matSrcBillNoMap, so collection rows with a zero
     * source entry id never produce source-based messages.
     */
    protected void doCheck() {
        CalcCheckContext context = getContext();
        // With no context nothing is recorded and the pass state is left untouched.
        if (context == null) {
            return;
        }

        //材料归集 aca_matusecollect（成本中心职能为4）
        DataSet matuseDataSet = getMatuseCollect(context);

        //成本中心材料归集 aca_matusecollect（成本中心职能不为4）
        DataSet costCenterMatUseDataSet = getMatUseCollect(context, false);
        // Returns before any allocation bill is queried, so allocation bills whose collections are
        // all gone are not reported when both collection sets are empty.
        if (matuseDataSet.isEmpty() && costCenterMatUseDataSet.isEmpty()) {
            return;
        }
        //创建Map集合存储单据号
        Map<Long, String> matSrcBillNoMap = Maps.newHashMapWithExpectedSize(16);

        //遍历两个DataSet，构建领用单据ID与单据编号的映射集合
        buildSrcBillNo(matuseDataSet, matSrcBillNoMap);
        // Both collection sets write into one map. If the same nonzero source entry id appears in
        // both, the bill number from the non-duty-4 set overwrites the first one.
        buildSrcBillNo(costCenterMatUseDataSet, matSrcBillNoMap);


        //核算成本记录及成本调整单
        DataSet costRecordDs = getCostRecord(context);

        //来源单据分录id不为0且未找到核算成本记录的归集数据
        DataSet unSynCostDs = matuseDataSet.filter("sourcebillentryid !=0").leftJoin(costRecordDs.copy()).on(
                        "sourcebillentryid", "entryid").select(
                        matuseDataSet.getRowMeta().getFieldNames(), new String[]{"entryid"}).finish().filter(
                        "entryid is null");
        //材料耗用分配单
        DataSet mataAllocDs = getMataAllocDs(context);

        //合并分配的材料耗用分配单
        DataSet mataAllocMergeDs = getMataAllocDs(context, true);

        //合并两个DataSet并按字段分组，去除重复数据
        mataAllocDs = mataAllocDs.union(mataAllocMergeDs).groupBy(new String[]{"matcollectid", "billno", "costcenter",
                "matusesrcbillentryid", "useamount"}).finish();

        //归集分录关联分配单，matcollectid为空表示未导入分配单
        DataSet matTallocDs = matuseDataSet.leftJoin(mataAllocDs.copy()).on("entryentityid",
                        "matcollectid").select(matuseDataSet.getRowMeta().getFieldNames(), new String[]{"matcollectid"}).finish();


        //材料耗用分配单中找不到对应归集分录的数据
        DataSet allocNotSourceDs = matuseDataSet.rightJoin(mataAllocDs.copy()).on(
                "entryentityid", "matcollectid").select(new String[]{"entryentityid"}, new String[]{"costcenter",
                "billno"}).finish().filter("entryentityid is null");

        //sca下比较核算成本与分配金额
        DataSet amountDs = null;
        // Only the sca app compares amounts. First an inner join matches each cost record or
        // adjustment row (entryid) with allocation rows (matusesrcbillentryid). Records without an
        // allocation row drop out here and are handled by the missing-import checks.
        if ("sca".equals(context.getAppNum())) {
            amountDs = costRecordDs.join(mataAllocDs).on("entryid", "matusesrcbillentryid").select(
                    costRecordDs.getRowMeta().getFieldNames(), new String[]{"useamount", "costcenter",
                            "matcollectid"}).finish();
            // A second inner join uses matcollectid to bring in the collection's sourcebilltype,
            // which the amount message needs.
            amountDs = amountDs.join(matuseDataSet).on("matcollectid", "entryentityid").select(
                    amountDs.getRowMeta().getFieldNames(), new String[]{"sourcebilltype"}).finish();
            // Keeps only differences above 0.1. Example: actualcost 100.00 and useamount 99.85
            // give amt 0.15, which is kept; useamount 99.95 gives 0.05, which is dropped.
            amountDs = amountDs.copy().select("entryid,sourcebilltype,costcenter,abs(actualcost-useamount) amt").filter(
                    "amt>0.1"
            );
        }

        //成本中心间材料分配单
        DataSet costCenterMatAllocDs = CostCenterAllocHelper.getCostCenterMatAllocBillDataSet(context);
        //成本中心材料归集关联成本中心间材料分配单，ccbillno为空表示未导入
        DataSet validateCollectNotInCostCenterAllocDs = costCenterMatUseDataSet.leftJoin(
                        costCenterMatAllocDs.copy()).on("entryentityid", "srcentryid").select(
                        costCenterMatUseDataSet.getRowMeta().getFieldNames(), new String[]{"ccbillno"}).finish();

        //成本中心间材料分配单关联成本中心材料归集，billno为空表示找不到归集单
        DataSet validateCostCenterAllocNotInCollectDs = costCenterMatAllocDs.leftJoin(costCenterMatUseDataSet).on(
                "srcentryid", "entryentityid").select(new String[]{"ccbillno", "cccostcenter"}, new String[]{"billno",
                "costcenter"}).finish();



        //成本中心材料归集中来源单据分录id不为0且未找到核算成本记录的数据
        DataSet costCenterUnSynCostDs = costCenterMatUseDataSet.filter("sourcebillentryid != 0").leftJoin(costRecordDs.copy()).on(
                        "sourcebillentryid", "entryid").select(costCenterMatUseDataSet.getRowMeta().getFieldNames(),
                        new String[]{"entryid"}).finish().filter(
                        "entryid is null");

        //检查结果文字分别是
        String checkDesc = ResManager.loadKDString("材料耗用分配单与存货核算对数存在差异。", "MatAllocCostDiffCheckAction_0",
                "macc-cad-business", new Object[0]);
        // %1$s takes the collection bill number.
        String unImpDesc = ResManager.loadKDString("“%1$s”未导入到材料耗用分配单。",
                "MatAllocCostDiffCheckAction_16", "macc-cad-business", new Object[0]);
        // %1$s is the bill number and %2$s is the source bill type label from the CASE column in
        // getMatUseCollect.
        String unCostRecordDesc = ResManager.loadKDString("“%1$s/%2$s”未找到核算成本记录。",
                "MatAllocCostDiffCheckAction_14", "macc-cad-business", new Object[0]);
        // Uses the same two placeholders as unCostRecordDesc. It is used only for the sca amount
        // differences.
        String amtDesc = ResManager.loadKDString("“%1$s/%2$s”物料的标准成本与存货不一致。",
                 "MatAllocCostDiffCheckAction_6", "macc-cad-business", new Object[0]);
        //存放未找到核算成本记录的来源单据分录id
        Set<Long> noCostRecordEntryIdSet = new HashSet<>(16);

        // unSynCostDs holds duty-4 collection rows with a nonzero source entry id where the left
        // join to cost records left entryid null. In other words, there is neither a cost record
        // nor an adjustment for that entry. Their ids go into the shared set that the later
        // branches consult.
        if (!unSynCostDs.isEmpty()) {
            Iterator<Row> iterator = unSynCostDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Long sourceBillEntryId = next.getLong("sourcebillentryid");
                if (matSrcBillNoMap.get(sourceBillEntryId) == null) {
                    continue;
                }
                //存入set
                noCostRecordEntryIdSet.add(sourceBillEntryId);
            }
        }
        // Same pass for the non-duty-4 collections. It feeds the same set, so a missing record is
        // known to both reporting paths.
        if (!costCenterUnSynCostDs.isEmpty()) {
            Iterator<Row> iterator = costCenterUnSynCostDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Long sourceBillEntryId = next.getLong("sourcebillentryid");
                if (matSrcBillNoMap.get(sourceBillEntryId) == null) {
                    continue;
                }
                //存入set
                noCostRecordEntryIdSet.add(sourceBillEntryId);
            }
        }


        // matTallocDs has one row per duty-4 collection row per matching allocation row, and
        // matcollectid is null when no allocation row points at the entry. Messages here go
        // straight into the result list without a set. A collection entry joined to several
        // allocation rows can therefore add the same message more than once.
        if (!matTallocDs.isEmpty()) {
            Iterator<Row> iterator = matTallocDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Long sourceBillEntryId = next.getLong("sourcebillentryid");
                if (matSrcBillNoMap.get(sourceBillEntryId) == null) {
                    continue;
                }
                Long matcollectid = next.getLong("matcollectid");
                //分配单中无此归集分录，说明未导入到材料耗用分配单
                if (matcollectid == null) {
                    // An entry that was not imported and also has no cost record gets no message
                    // at all in this path. Example: entry 7 with matcollectid null and 7 in
                    // noCostRecordEntryIdSet is skipped.
                    if (noCostRecordEntryIdSet.contains(sourceBillEntryId)) {
                        continue;
                    }
                    String billNo = matSrcBillNoMap.get(sourceBillEntryId);
                    CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                    info.setCostCenter(next.getLong("costcenter"));
                    info.setCheckDetailResult(String.format(unImpDesc, billNo));
                    getSingleCheckContext().getCheckDetailResult().add(info);
                } else {
                    // The entry was imported into an allocation bill, but its source has no cost
                    // record. That gives the missing-record message with the bill number and
                    // source type.
                    if (noCostRecordEntryIdSet.contains(sourceBillEntryId)) {
                        String billNo = matSrcBillNoMap.get(sourceBillEntryId);
                        CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                        info.setCostCenter(next.getLong("costcenter"));
                        info.setCheckDetailResult(
                                String.format(unCostRecordDesc, billNo, next.getString("sourcebilltype")));
                        getSingleCheckContext().getCheckDetailResult().add(info);
                    }
                }
            }
        }

        // allocNotSourceDs comes from a right join that keeps every allocation row, merged rows
        // included. entryentityid is null when no duty-4 collection entry in this period has that
        // id. Each such row adds one message, keyed by the allocation bill number and cost center.
        if (!allocNotSourceDs.isEmpty()) {
            String allocNotSourceDesc = ResManager.loadKDString(
                    "材料耗用分配单“%s”未找到归集单，请确认材料归集单的记账日期是否调整。",
                    "MatAllocCostDiffCheckAction_15", "macc-cad-business", new Object[0]);
            Iterator<Row> iterator = allocNotSourceDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                String billNo = next.getString("billno");
                Long costcenter = next.getLong("costcenter");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(costcenter);
                info.setCheckDetailResult(String.format(allocNotSourceDesc, billNo));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        //核算成本与分配金额不一致
        if (amountDs != null) {
            // Each formatted message is used as a key, so rows giving the same bill number and
            // source type collapse to one result. centerMap keeps the cost center of the last such
            // row read. Example: two rows for the same bill with cost centers 10 and 20 give one
            // message tagged with whichever came last.
            Iterator<Row> iterator = amountDs.iterator();
            //用于存放文案
            Set<String> infoString = new HashSet<>();
            //用于存放对应文案的成本中心
            Map<String, Long> centerMap = new HashMap<>();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Long sourceBillEntryId = next.getLong("entryid");
                if (matSrcBillNoMap.get(sourceBillEntryId) == null) {
                    continue;
                }
                //获取单据编号
                String billNo = matSrcBillNoMap.get(sourceBillEntryId);
                String key = String.format(amtDesc, billNo, next.getString("sourcebilltype"));
                //存成本中心
                centerMap.put(key, next.getLong("costcenter"));
                //存文案
                infoString.add(key);
            }
            for (String detail : infoString) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(detail);
                info.setCostCenter(centerMap.get(detail));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        // %s takes the non-duty-4 collection bill number.
        String collectNotInCostCenterAlloc = ResManager.loadKDString("“%s”未导入到成本中心间材料分配单。",
                                                                     "MatAllocCostDiffCheckAction_17", "macc-cad-business", new Object[0]);

        // This set is the non-duty-4 collections left joined to inter-cost-center allocation rows
        // on entryentityid = srcentryid. ccbillno is null when the entry was not imported. Results
        // are deduplicated by message text, as in the amount section.
        if (!validateCollectNotInCostCenterAllocDs.isEmpty()) {
            Set<String> infoString = new HashSet<>(64);
            //存对应文案的成本中心
            Map<String, Long> centerMap = new HashMap<>(64);
            for (Row row : validateCollectNotInCostCenterAllocDs) {
                String billNo = row.getString("billno");
                Long costCenter = row.getLong("costcenter");
                // Imported but with no cost record for the source entry gives the missing-record
                // message.
                if (row.get("ccbillno") != null &&
                        noCostRecordEntryIdSet.contains(row.getLong("sourcebillentryid"))) {
                    //获取文案内容
                    String key = String.format(unCostRecordDesc, billNo, row.getString("sourcebilltype"));
                    //存成本中心
                    centerMap.put(key, costCenter);
                    //入Set
                    infoString.add(key);
                } else {
                    // Imported with a cost record is consistent and is skipped.
                    if (row.get("ccbillno") != null) {
                        continue;
                    }
                    // Not imported gives the not-imported message. Unlike the duty-4 path, this is
                    // written even when the source also lacks a cost record.
                    String key = String.format(collectNotInCostCenterAlloc, billNo);
                    //存成本中心
                    centerMap.put(key, costCenter);
                    //入Set
                    infoString.add(key);
                }
            }
            //遍历最后出结果
            for (String detail : infoString) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(detail);
                info.setCostCenter(centerMap.get(detail));
                //添加到检查明细结果
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        //成本中心间材料分配单找不到归集单
        String costCenterAllocNotInCollect = ResManager.loadKDString(
                "成本中心间材料分配单“%s”未找到归集单，请确认材料归集单的记账日期是否调整。",
                "MatAllocCostDiffCheckAction_18", "macc-cad-business", new Object[0]);

        // Each inter-cost-center allocation row is left joined to the non-duty-4 collections. A
        // null billno means no collection entry matches its srcentryid.
        if (!validateCostCenterAllocNotInCollectDs.isEmpty()) {
            Set<String> infoString = new HashSet<>(64);
            Map<String, Long> centerMap = new HashMap<>(64);
            for (Row row : validateCostCenterAllocNotInCollectDs) {
                // Rows that found a collection are consistent.
                if (row.get("billno") != null) {
                    continue;
                }
                // Reports the allocation bill's own number and cost center, because the collection
                // columns are null for these rows.
                String billNo = row.getString("ccbillno");
                Long costCenter = row.getLong("cccostcenter");
                String key = String.format(costCenterAllocNotInCollect, billNo);
                //存成本中心
                centerMap.put(key, costCenter);
                //入Set
                infoString.add(key);
            }
            //遍历最后出结果
            for (String detail : infoString) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(detail);
                info.setCostCenter(centerMap.get(detail));
                //添加到检查明细结果
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        //如果异常对象集合不是空的,说明有异常
        if (!getSingleCheckContext().getCheckDetailResult().isEmpty()) {
            //检查不通过
            getSingleCheckContext().setPass(false);
            //设置检查结果
            getSingleCheckContext().setCheckResult(checkDesc);
        }
    }

    /**
     * 查询非合并的材料耗用分配单
     *
     * @param context 检查上下文
     * @return 分配单数据集
     */
    private DataSet getMataAllocDs(CalcCheckContext context) {
        // Reads only rows whose merge flag is false.
        return getMataAllocDs(context, false);
    }

    /**
     * Both variants return the same five aliases (matcollectid, billno, costcenter,
     * matusesrcbillentryid, useamount), which lets doCheck union them. The merged variant reads
     * those values from the srcmergeentry subentry instead.
     */
    private DataSet getMataAllocDs(CalcCheckContext context, boolean merge) {

        String entityName = "aca_matalloc";
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("appnum", "=", context.getAppNum());

        // Only for the aca app, rows with a zero collconfig are excluded.
        if ("aca".equals(context.getAppNum())) {
            filter.and("collconfig", "!=", 0L);
        }
        if (!context.getManuOrgIds().isEmpty()) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        // The merge flag separates the two query variants, so a bill appears in only one of them.
        filter.and("merge", "=", merge);

        // The costobjects parameter narrows the query only for sca. For other apps it is ignored.
        if (context.getCheckParamJs().get("costobjects") != null) {
            if ("sca".equals(context.getAppNum())) {
                JSONArray costobjects = context.getCheckParamJs().getJSONArray("costobjects");
                // Above 200000 cost objects, the filter is handed to InFilterHelper rather than
                // put into an inline in clause.
                if (costobjects != null && costobjects.size() > 200000) {
                    DataSet dataSet = InFilterHelper.queryDataSetIn(entityName,
                            "matcollect as matcollectid,costcenter,matusesrcbillentryid,useamount,billno", filter,
                            "entryentity.costobejctentry",
                            new ArrayList<>(costobjects));
                    // Grouping on all five fields removes duplicate rows caused by reading through
                    // the cost object entries.
                    return dataSet.groupBy(new String[]{"matcollectid", "billno", "costcenter", "matusesrcbillentryid",
                            "useamount"}).finish();
                }
                filter.and("entryentity.costobejctentry", "in", context.getCheckParamJs().get("costobjects"));
            }

        }


        // The merged select reaches into the subentry, so one bill can give one row per merge
        // entry.
        String selectField = null;
        if (merge) {
            selectField =
                    "srcmergeentry.srcmermatcollid as matcollectid,costcenter, srcmergeentry.srcmerbizentryid as matusesrcbillentryid, srcmergeentry.mergeallocamt as useamount,billno";
        } else {

            selectField = "matcollect as matcollectid,costcenter,matusesrcbillentryid,useamount,billno";
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getMataAllocDs", entityName,
                selectField, new QFilter[]{filter}, null);

        // Acts as a distinct over the five columns. Two entries with identical values in all five
        // collapse into one row.
        return dataSet.groupBy(
                new String[]{"matcollectid", "billno", "costcenter", "matusesrcbillentryid", "useamount"}).finish();
    }







    /**
     * Builds one set of (entryid, actualcost) pairs from cost records and cost adjustments booked
     * in the period. doCheck joins it on source entry ids and compares actualcost with allocated
     * amounts.
     */
    private DataSet getCostRecord(CalcCheckContext context) {
        QFilter filter = new QFilter("calorg", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("bookdate", ">=", context.getPeriodStartDate());
        filter.and("bookdate", "<=", context.getPeriodEndDate());
        // Both this query and the adjustment query accept only billstatus "C".
        filter.and("billstatus", "=", "C");
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("issplitcreate", "=", Boolean.FALSE);

        // Records whose business entity is one of these three inventory bill types are excluded
        // from the comparison set.
        Set<String> billtypes = new HashSet<>(16);
        billtypes.add("im_transdirbill");
        billtypes.add("im_transoutbill");
        billtypes.add("im_saloutbill");
        filter.and("bizentityobject", "not in", billtypes);
        // Rows with datatype 'A' are excluded as well.
        filter.and("datatype", "!=", Character.valueOf('A'));

        DataSet result = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getCostRecord",
                "cal_costrecord_subentity", "entry.bizbillentryid entryid,entry.actualcost as actualcost",
                new QFilter[]{filter}, null);
        // Grouping on both columns drops exact duplicates only. An entry with two different
        // actualcost values stays as two rows, and both would be compared in the sca join.
        result = result.groupBy(new String[]{"entryid", "actualcost"}).finish();

        // Adjustments are filtered on org, account, date range and status only. The init, split,
        // bill type and datatype conditions are not applied to them.
        QFilter adjustFilter = new QFilter("calorg", "=", context.getOrgId());
        adjustFilter.and("costaccount", "=", context.getCostAccountId());
        adjustFilter.and("bookdate", ">=", context.getPeriodStartDate());
        adjustFilter.and("bookdate", "<=", context.getPeriodEndDate());
        adjustFilter.and("billstatus", "=", "C");

        //成本调整单
        DataSet adjustResult = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getCostAdjust",
                "cal_costadjust_subentity", "entryentity.id entryid,entryentity.adjustamt as actualcost",
                new QFilter[]{adjustFilter}, null);
        // Aliasing adjustamt as actualcost gives the adjustment rows the same layout as the cost
        // records, which the union needs.
        adjustResult = adjustResult.groupBy(new String[]{"entryid", "actualcost"}).finish();

        return result.union(adjustResult);
    }

    /**
     * Selects the collections whose cost center duty is 4.
     */
    private DataSet getMatuseCollect(CalcCheckContext context) {
        return getMatUseCollect(context, true);
    }

    /**
     * 查询材料归集数据
     *
     * @param context 检查上下文
     * @param basic   true 取成本中心职能为4的，false 取其余的
     * @return 归集数据集
     */
    private DataSet getMatUseCollect(CalcCheckContext context, boolean basic) {

        // The base org and cost account filter comes from GroupCostHelper, and the period, status
        // and duty conditions below are added to it.
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(
                context.getOrgId(),
                context.getCostAccountId(),
                "aca_matusecollect",
                context.isExtMarkup(),
                context.getGroupAccountType()
        );

        if (!context.getManuOrgIds().isEmpty()) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        // The collection is matched by bookdate within the period, while allocation bills are
        // matched by period id. A collection whose bookdate was moved out of the period therefore
        // shows up as an allocation without a source.
        filter.and("bookdate", ">=", context.getPeriodStartDate());
        filter.and("bookdate", "<=", context.getPeriodEndDate());
        filter.and("billstatus", "=", "C");

        // Splits collections by cost center duty, so each collection row falls into exactly one of
        // the two doCheck sets.
        if (basic) {
            filter.and("costcenter.orgduty", "=", 4L);
        } else {
            filter.and("costcenter.orgduty", "!=", 4L);
        }

        // These localized labels are concatenated into the CASE expression below, giving each
        // known source code a readable bill type for messages.
        String proget = ResManager.loadKDString("生产领料单", "MatAllocCostDiffCheckAction_7", "macc-cad-business",
                new Object[0]);
        String proback = ResManager.loadKDString("生产退料单", "MatAllocCostDiffCheckAction_8", "macc-cad-business",
                new Object[0]);
        String proadd = ResManager.loadKDString("生产补料单", "MatAllocCostDiffCheckAction_9", "macc-cad-business",
                new Object[0]);
        String out = ResManager.loadKDString("领料出库单", "MatAllocCostDiffCheckAction_10", "macc-cad-business",
                new Object[0]);
        String immdcomout = ResManager.loadKDString("委外领料单", "MatAllocCostDiffCheckAction_11", "macc-cad-business",
                new Object[0]);
        String immdcomerturn = ResManager.loadKDString("委外退料单", "MatAllocCostDiffCheckAction_12", "macc-cad-business",
                new Object[0]);
        String immdcomfeed = ResManager.loadKDString("委外补料单", "MatAllocCostDiffCheckAction_13", "macc-cad-business",
                new Object[0]);

        String entity = "aca_matusecollect";
        // The CASE falls back to the raw source value when the code is not one of the seven
        // listed. sourcebillentryid is the key matched against cost records, and entryentityid is
        // the key matched by the allocation bills.
        String selectField =
                "id,costcenter,entryentity.id as entryentityid,billno,source,entryentity.sourcebillentryid AS " +
                        "sourcebillentryid," +
                        "case when source = 'SYSIMPORT_PROGET' then '" + proget + "'"
                        + " when source = 'SYSIMPORT_PROBACK' then '" + proback + "'"
                        + " when source = 'SYSIMPORT_PROADD' then '" + proadd + "'"
                        + " when source = 'SYSIMPORT_OUT' then '" + out + "'"
                        + " when source = 'SYSIMPORT_IMMDCOMOUT' then '" + immdcomout + "'"
                        + " when source = 'SYSIMPORT_IMMDCOMRETURN' then '" + immdcomerturn + "'"
                        + " when source = 'SYSIMPORT_IMMDCOMFEED' then '" + immdcomfeed + "'"
                        + " else source end sourcebilltype";
        // Same cost object narrowing as for allocation bills, but it filters on
        // entryentity.costobject.
        if (context.getCheckParamJs().get("costobjects") != null) {
            if ("sca".equals(context.getAppNum())) {
                JSONArray costobjects = context.getCheckParamJs().getJSONArray("costobjects");
                if (costobjects != null && costobjects.size() > 200000) {
                    // In the large-list case the query result is returned as is, with no grouping,
                    // like the normal path.
                    return InFilterHelper.queryDataSetIn(entity, selectField, filter, "entryentity.costobject",
                            new ArrayList<>(costobjects));
                }
                filter.and("entryentity.costobject", "in", context.getCheckParamJs().get("costobjects"));

            }
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getMatuseCollect", entity,
                selectField, new QFilter[]{filter}, null);
        return dataSet;
    }

    /**
     * 构建来源单据分录id与单据编号的映射关系
     *
     * @param dataSet       数据集
     * @param sourceBillNoMap 映射关系集合
     */
    private void buildSrcBillNo(DataSet dataSet, Map<Long, String> sourceBillNoMap) {
        // Iterates a copy so that the caller's DataSet stays usable for the joins that follow.
        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            //获取来源单据分录id和单据号
            long srcBillEntryId = row.getLong("sourcebillentryid");
            String billNo = row.getString("billno");
            //如果srcBillEntryId不为0
            if (srcBillEntryId != 0) {
                //将srcBillEntryId和billNo添加到sourceBillNoMap中
                sourceBillNoMap.put(srcBillEntryId, billNo);
            }
        }
    }
}
