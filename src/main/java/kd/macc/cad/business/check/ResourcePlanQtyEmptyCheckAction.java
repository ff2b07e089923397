/*
 * Flags audited resource-use bills in the check period that have a process entry but zero
 * completed quantity, and reports each one with its bill number and cost center. It only runs when
 * process costing is enabled and the cost account's current-quantity mode is "A". Otherwise it
 * returns without touching the result. The query is narrowed by the org/account scope, then by any
 * cost centers, manufacturing orgs and cost objects in the check parameters. The check fails only
 * if at least one bill matches or the period dates cannot be resolved.
 */
package kd.macc.cad.business.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;

import net.sf.json.JSONObject;

public class ResourcePlanQtyEmptyCheckAction extends AbstractSingleCalcCheckAction {

    @SuppressWarnings("unchecked")
    @Override
    protected void doCheck() {
        // 是否启用工序成本管理
        boolean enableProcessCost = ProcessCostHelper.isEnableProcessCost(this.getContext().getCostAccountId());
        // With process costing off the check returns before any query, leaving the pass state and
        // result text as they were.
        if(!enableProcessCost){
            return;
        }
        // 取核算账簿上数量取值方式
        String pcCurrQtyWay = ProcessCostHelper.getProcessCurrQtyWay(this.getContext().getCostAccountId());
        // Any mode other than "A", including null, skips the check.
        if(!"A".equals(pcCurrQtyWay)){
            return;
        }

        JSONObject checkParamJs = this.getContext().getCheckParamJs();

        QFilter orgAndCostCenterFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(getContext().getOrgId(), getContext().getCostAccountId(),
                "sca_resourceuse", getContext().isExtMarkup(), getContext().getGroupAccountType());

        // 成本中心
        if (checkParamJs.getJSONArray("costcenters") != null && checkParamJs.getJSONArray("costcenters").size() > 0) {
            // The value returned by and is ignored, so this code depends on and narrowing
            // orgAndCostCenterFilter itself; both queries below use that same object.
            orgAndCostCenterFilter.and(new QFilter("costcenter", "in", checkParamJs.getJSONArray("costcenters")));
        }

        if(checkParamJs.containsKey("manuOrgIds")) {
            if(checkParamJs.getJSONArray("manuOrgIds") != null && checkParamJs.getJSONArray("manuOrgIds").size() > 0) {
                orgAndCostCenterFilter.and(new QFilter("manuorg", "in", checkParamJs.getJSONArray("manuOrgIds")));
            }
        }
        QFilter costObjectQf = null;
        List<Object> costObjectIds = null;
        if(checkParamJs.containsKey("costobjects")) {
            if(checkParamJs.getJSONArray("costobjects") != null && checkParamJs.getJSONArray("costobjects").size() > 0) {
                // The JSON array is copied into a plain list so it can be passed as in-filter
                // values.
                costObjectIds = new ArrayList<>(checkParamJs.getJSONArray("costobjects"));
            }
        }

        QFilter statusFilter = new QFilter("billstatus", "=", "C");

        // Both a start and an end date are needed; a null or short array goes to the failure
        // branch at the end.
        Date[] periodDates = this.getPeriodStartAndEndTime(checkParamJs.getLong("period"));
        if(null != periodDates && periodDates.length == 2) {
            QFilter bookDateFilter = new QFilter("bookdate", ">=", periodDates[0]);
            bookDateFilter.and("bookdate", "<=", periodDates[1]);
            // A processentryid greater than zero keeps only bills tied to a process entry, and a
            // zero completqty is the empty-quantity condition this check reports.
            bookDateFilter.and("processentryid", ">", 0L);
            bookDateFilter.and("completqty", "=", BigDecimal.ZERO);

            DataSet resourceDs = null;
            // 成本对象数量过多时分批查询
            if(costObjectIds != null && costObjectIds.size() >= 200000) {
                resourceDs = InFilterHelper.queryDataSetIn("sca_resourceuse", "billno,costcenter",
                        getQFilterToArr(new QFilter[]{orgAndCostCenterFilter, statusFilter, bookDateFilter}),
                        "entryentity.costobject", costObjectIds);
            }else {
                if(costObjectIds == null) {
                    // With no cost objects in the parameters the cost object filter is left null,
                    // so the query is not narrowed by cost object.
                    costObjectQf = null;
                }else {
                    costObjectQf = new QFilter("entryentity.costobject", "in", costObjectIds);
                }
                resourceDs = QueryServiceHelper.queryDataSet("ResourceAb-Resource", "sca_resourceuse",
                        "billno,costcenter", new QFilter[]{orgAndCostCenterFilter, costObjectQf, statusFilter, bookDateFilter}, null);
            }
            // Having no matching bill is a pass. The data set is closed and the method returns
            // without setting a result.
            if (resourceDs.isEmpty()){
                resourceDs.close();
                return;
            }

            String checkDesc = ResManager.loadKDString("存在资源耗用量归集单，工序计划数量为空。", "ResourcePlanQtyEmptyCheckAction_1", "macc-cad-business", new Object[0]);
            String detailDesc = ResManager.loadKDString("资源耗用量归集单“%s”，“工序计划数量”为空。", "ResourcePlanQtyEmptyCheckAction_2", "macc-cad-business", new Object[0]);

            // Each returned row becomes one detail entry carrying the cost center and the
            // formatted bill message.
            for (Row row : resourceDs) {
                String billno = row.getString("billno");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("costcenter"));
                info.setCheckDetailResult(String.format(detailDesc, billno));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
            resourceDs.close();

            // The summary and the failed state are set only after every row has been added as a
            // detail.
            getSingleCheckContext().setCheckResult(checkDesc);
            getSingleCheckContext().setPass(false);
        }else {
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(ResManager.loadKDString("未找到期间的开始日期、结束日期。", "ResourcePlanQtyEmptyCheckAction_0", "macc-cad-business", new Object[0]));
        }
    }

    // 将多个过滤器合并成一个，跳过空过滤器
    private QFilter getQFilterToArr(QFilter[] arr) {
        // The first array element becomes the base filter, and each later non-null element is
        // ANDed into it. For [org, status, date] the org filter object is returned with status and
        // date added. A null first element is replaced by the next element, and an empty array
        // returns null.
        QFilter filter = null;
        for (QFilter f : arr) {
            if (null == filter) {
                filter = f;
            } else if (null != f) {
                filter.and(f);
            }
        }
        return filter;
    }
}
