/*
 * Compares the standard cost on audited completed-output bills of the period with the inventory
 * cost records for the same source entries, and fails the check when they differ. getFactOutPut
 * sums stdprice and amount per source bill, entry, element and subelement. getCostRecord sums unit
 * standard cost and standard cost for the entries found there. dealCheckResult inner-joins the two
 * on those four keys and reports each source bill number that has a mismatching row. No comparison
 * runs when cost centers are given.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;

/**
 * 完工产品成本与存货表是否对账
 *
 */
public class FactOutCostDiffCheckAction extends AbstractSingleCalcCheckAction {
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    private final static String[] RANGES = { "WIPCOMPELETE", "PRODUCTCOMPELETE", "WWGRK"};
    private final static long IM_TRANSIN_BILL = 474446067409107968L;

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        // 指定了成本中心时不比较
        if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
            return;
        }
        dealCheckResult(context);
    }

    private void dealCheckResult(CalcCheckContext context) {
        // 获取当期完工产品，按来源单据、分录、成本项目、子项汇总
        DataSet factOutPutDataSet = getFactOutPut(context);
        Set<Long> manuBillEntryIds = new HashSet<>(10);
        // The entries are read from a copy, so factOutPutDataSet itself can still be joined below.
        DataSet factOutPutDataSetCopy = factOutPutDataSet.copy().select("sourcebillentry").distinct();
        for (Row row : factOutPutDataSetCopy) {
            manuBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        // 按来源单据、分录、成本项目、子项汇总
        DataSet costRecordDataSet = getCostRecord(manuBillEntryIds,context);
        // An inner join drops rows found on only one side. An output entry without a matching cost
        // record, or a cost record without a matching output entry, is never reported.
        JoinDataSet joinDataSet = factOutPutDataSet.join(costRecordDataSet, JoinType.INNER)
                .on("sourcebill", "bizbillid").on("sourcebillentry", "bizbillentryid")
                .on("element", "costelement").on("subelement", "costsubelement");
        // The result keeps every fact-output column and adds the bill number and the two summed
        // costs from the cost record.
        DataSet costDiffDataSet = joinDataSet
                .select(factOutPutDataSet.getRowMeta().getFieldNames(),
                        new String[] { "srcbillno", "unitstandardcost", "standardcost"})
                .finish();
        // A row is kept if either pair differs. For example, stdprice 10 against unitstandardcost
        // 10 with amount 100 against standardcost 90 is kept.
        costDiffDataSet = costDiffDataSet.filter("unitstandardcost != stdprice or amount != standardcost");
        if (!costDiffDataSet.isEmpty()) {
            Set<String> srcBillNos = new HashSet<>(200);
            while (costDiffDataSet.hasNext()) {
                Row row = costDiffDataSet.next();
                String billno = row.getString("srcbillno");
                // Several mismatching rows of one bill number yield a single detail line.
                if (srcBillNos.contains(billno)) {
                    continue;
                }
                // 源单“XXX”中物料的成本与存货不一致。
                String detailDesc = ResManager.loadKDString("源单“%s”中物料的成本与存货不一致。",
                        "FactOutCostDiffCheckAction_3", "macc-cad-business");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(String.format(detailDesc, billno));
                getSingleCheckContext().getCheckDetailResult().add(info);
                srcBillNos.add(billno);
            }
            srcBillNos.clear();
        }
        // The result text and the failed flag are set only when at least one detail line was added
        // above.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        // 完工产量归集单的标准成本与存货核算对数存在差异。
        String checkDesc = ResManager.loadKDString("完工产量归集单的标准成本与存货核算对数存在差异。", "FactOutCostDiffCheckAction_4",
                "macc-cad-business");
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }

    private DataSet getCostRecord(Set<Long> factSrcEntryIds,CalcCheckContext context) {
        QFilter srcFilter = new QFilter("entry.bizbillentryid", "in", factSrcEntryIds);
        QFilter costAccountFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter periodFilter = new QFilter("period", "=", context.getPeriodId());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");

        // Rows whose datatype is 'A' are excluded, and only audited records of the context's cost
        // account and period are read.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("dealRoBills"),
                "cal_costrecord_subentity",
                "billno srcbillno,bizbillid,entry.bizbillentryid bizbillentryid,entry.subentrycostelement.costelement costelement,entry.subentrycostelement.costsubelement costsubelement,entry.subentrycostelement.sub_unitstandardcost unitstandardcost,entry.subentrycostelement.sub_standardcost standardcost,entry.profitcenter profitcenter",
                new QFilter[] { srcFilter, costAccountFilter, periodFilter, statusFilter,
                        new QFilter("datatype", "!=", 'A') },
                null);
        // srcbillno is part of the group key, so one business entry spread over several
        // cost-record bill numbers gives separate rows, and each is joined and compared on its
        // own.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "bizbillid", "bizbillentryid",
                "costelement", "costsubelement", "srcbillno" });
        return groupbyDataSet.sum("unitstandardcost").sum("standardcost").finish();
    }

    private DataSet getFactOutPut(CalcCheckContext context) {
        QFilter srcFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(context.getOrgId(),
                context.getCostAccountId(), "cad_factnedoutputbill", context.isExtMarkup(),
                context.getGroupAccountType());
        // 过滤生产组织
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            srcFilter.and("manuorg", "in", context.getManuOrgIds());
        }
        QFilter costAccountFilter = new QFilter("entrycost.costaccount", "=", context.getCostAccountId());
        QFilter periodFilter = new QFilter("entrycost.period", "=", context.getPeriodId());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");

        // This narrowing applies only for the "sca" app when costobjects is present. The given ids
        // are extended with every cost object whose mainproobj is among them, and the bills are
        // limited to that list.
        if (context.getCheckParamJs().get("costobjects") != null && "sca".equals(context.getAppNum())) {
            // 当前成本核算对象
            JSONArray costobjectIds = context.getCheckParamJs().getJSONArray("costobjects");
            List<Object> ids = new ArrayList<>(costobjectIds);
            // 查所有子产品下的成本核算对象
            QFilter idFilter = new QFilter("mainproobj", "in", ids);
            DataSet ds = QueryServiceHelper.queryDataSet("ColDiffRptBase.queryObj",
                    "cad_costobject", "id", idFilter.toArray(), null);
            for (Row row : ds) {
                ids.add(row.get("id"));
            }
            costAccountFilter.and("entryentity.costobject", "in", ids);
        }
        DataSet factOutPutDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("dealRoBills"),
                "cad_factnedoutputbill",
                "sourcebill,sourcebillentry,entrycost.element element,entrycost.subelement subelement,entrycost.stdprice stdprice,entrycost.amount amount,entryentity.costobject.profitcenter profitcenter",
                new QFilter[] {srcFilter, costAccountFilter, periodFilter, statusFilter}, null);
        GroupbyDataSet groupbyDataSet = factOutPutDataSet.groupBy(
                new String[] { "sourcebill", "sourcebillentry", "element", "subelement" });
        // Both columns are summed over the grouped rows. For example, two cost lines with stdprice
        // 5 and 5 for the same keys give 10, which is compared with the summed unit standard cost.
        return groupbyDataSet.sum("stdprice").sum("amount").finish();
    }
}
