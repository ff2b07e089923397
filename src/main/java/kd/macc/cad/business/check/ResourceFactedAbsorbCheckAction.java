/*
 * Reconciles, for one period, audited resource-usage collection bills and outsourced
 * completion-output bills against the resource absorption bills (sca_resourceabsorb) built from
 * them. All three sources are queried under the same org and cost-account scope, optionally
 * narrowed by cost centers, manufacturing orgs and cost objects taken from the check parameters.
 * Absorption rows are split by source type and joined both ways on source bill id, giving source
 * bills with no absorption bill and absorption bills with no source bill. Unmatched source bills
 * are reported only when their manufacturing org has a cost type and a price valid on the bill's
 * price date is found. Unmatched absorption bills are reported as they are, and any reported
 * detail fails the check with one summary message.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * @Description 资源耗用量归集与费用归集检查算子
 */
public class ResourceFactedAbsorbCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * Used only to log each outsource price key built in getOutSourcePriceMap.
     */
    private static final Log logger = LogFactory.getLog(ResourceFactedAbsorbCheckAction.class);

    /**
     * Combines an array of filters into one: the first non-null element is returned, with each
     * later non-null element passed to its and. Null elements are skipped, so an empty or all-null
     * array yields null.
     */
    private QFilter getQFilterToArr(QFilter[] arr) {
        QFilter filter = null;
        for (QFilter f : arr) {
            if (filter != null) {
                if (f != null) {
                    filter.and(f);
                }
            } else {
                filter = f;
            }
        }
        return filter;
    }

    @Override
    protected void doCheck() {
        // The check parameters supply the cost centers, manufacturing orgs, cost objects, period,
        // org and cost account used by the filters below.
        JSONObject checkParamJs = getContext().getCheckParamJs();
        // Base scope for resource-usage bills; later conditions are added to this same filter
        // object.
        QFilter orgAndCostCenterFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(getContext().getOrgId(), getContext().getCostAccountId(), "sca_resourceuse",
                getContext().isExtMarkup(), getContext().getGroupAccountType()); //当前核算体系下资源耗用量归集单的所有数据
        // A missing or empty list adds no condition, so every cost center in scope is checked.
        if (checkParamJs.getJSONArray("costcenters") != null && checkParamJs.getJSONArray("costcenters").size() > 0) {
            orgAndCostCenterFilter.and(new QFilter("costcenter", "in", checkParamJs.getJSONArray("costcenters")));
        }
        if (checkParamJs.containsKey("manuOrgIds") && checkParamJs.getJSONArray("manuOrgIds") != null && checkParamJs.getJSONArray("manuOrgIds").size() > 0) {
            orgAndCostCenterFilter.and(new QFilter("manuorg", "in", checkParamJs.getJSONArray("manuOrgIds")));
        }
        QFilter costObjectQf = null;
        List<Object> costObjectIds = null;
        // costObjectIds stays null when no cost objects are given, which later means no
        // cost-object condition at all.
        if (checkParamJs.containsKey("costobjects") && checkParamJs.getJSONArray("costobjects") != null && checkParamJs.getJSONArray("costobjects").size() > 0) {
            costObjectIds = new ArrayList<>(checkParamJs.getJSONArray("costobjects"));
        }
        // Only bills with status C are compared; the same filter is reused for the completion
        // query.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        Date[] periodDates = getPeriodStartAndEndTime(checkParamJs.getLong("period"));
        // Without both period bounds no date range can be built, so the check fails with a message
        // and stops before any query.
        if (periodDates == null || periodDates.length != 2) {
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(ResManager.loadKDString("未找到期间开始日期结束日期。", "ResourceFactedAbsorbCheckAction_0", "macc-cad-business"));
            return;
        }
        // Inclusive range from period start to period end on the booking date.
        QFilter bookDateFilter = new QFilter("bookdate", ">=", periodDates[0]);
        bookDateFilter.and("bookdate", "<=", periodDates[1]);
        DataSet resourceDs = null;
        // At 200000 or more cost-object ids the list goes to InFilterHelper as a separate id list
        // instead of one in-condition; the same threshold is applied to all three queries so they
        // share one scope.
        if (costObjectIds != null && costObjectIds.size() >= 200000) {
            resourceDs = InFilterHelper.queryDataSetIn("sca_resourceuse",
                    "id,billno as resbillno,manuorg,costcenter,pricedate,bookdate,resource,workcenter,route,processseq,operationno,entryentity.material material,entryentity.auxpty auxpty",
                    getQFilterToArr(new QFilter[]{orgAndCostCenterFilter, statusFilter, bookDateFilter}),
                    "entryentity.costobject", costObjectIds);
        } else {
            // costObjectQf is null when no cost objects were given, leaving the array with a null
            // slot.
            costObjectQf = costObjectIds == null ? null : new QFilter("entryentity.costobject", "in", costObjectIds);
            resourceDs = QueryServiceHelper.queryDataSet("ResourceAb-Resource",
                    "sca_resourceuse",
                    "id,billno as resbillno,manuorg,costcenter,pricedate,bookdate,resource,workcenter,route,processseq,operationno,entryentity.material material,entryentity.auxpty auxpty",
                    new QFilter[]{orgAndCostCenterFilter, costObjectQf, statusFilter, bookDateFilter}, null);
        }
        // Only completion-output bills whose source bill type is im_mdc_omcmplinbill are compared.
        QFilter srcBillTypeFilter = new QFilter("srcbilltype", "=", "im_mdc_omcmplinbill");
        DataSet completionDs = null;
        // Rebuilt from the helper for the completion entity, since the scope filter is built per
        // entity.
        orgAndCostCenterFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(getContext().getOrgId(), getContext().getCostAccountId(), "cad_factnedoutputbill",
                getContext().isExtMarkup(), getContext().getGroupAccountType());
        if (checkParamJs.getJSONArray("costcenters") != null && checkParamJs.getJSONArray("costcenters").size() > 0) {
            orgAndCostCenterFilter.and(new QFilter("costcenter", "in", checkParamJs.getJSONArray("costcenters")));
        }
        if (checkParamJs.containsKey("manuOrgIds") && checkParamJs.getJSONArray("manuOrgIds") != null && checkParamJs.getJSONArray("manuOrgIds").size() > 0) {
            orgAndCostCenterFilter.and(new QFilter("manuorg", "in", checkParamJs.getJSONArray("manuOrgIds")));
        }
        if (costObjectIds != null && costObjectIds.size() >= 200000) {
            completionDs = InFilterHelper.queryDataSetIn("cad_factnedoutputbill",
                    "id,billno as facbillno,manuorg,costcenter,srcauditdate pricedate,bookdate,material,auxpty,configuredcode,tracknumber,project,lot",
                    getQFilterToArr(new QFilter[]{orgAndCostCenterFilter, statusFilter, bookDateFilter, srcBillTypeFilter}),
                    "entryentity.costobject", costObjectIds);
        } else {
            costObjectQf = costObjectIds == null ? null : new QFilter("entryentity.costobject", "in", costObjectIds);
            completionDs = QueryServiceHelper.queryDataSet("ResourceAb-WwCom",
                    "cad_factnedoutputbill",
                    "id,billno as facbillno,manuorg,costcenter,srcauditdate pricedate,bookdate,material,auxpty,configuredcode,tracknumber,project,lot",
                    new QFilter[]{orgAndCostCenterFilter, costObjectQf, statusFilter, bookDateFilter, srcBillTypeFilter}, null);
        }
        // The absorption side is scoped by org, cost account and period read from the parameters,
        // not by booking date or status.
        long costAccountId = checkParamJs.getLong("costaccount");
        long orgId = checkParamJs.getLong("org");
        long periodId = checkParamJs.getLong("period");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costAccountFilter = new QFilter("costaccount", "=", costAccountId);
        QFilter periodFilter = new QFilter("period", "=", periodId);
        DataSet resourceAbDs = null;
        if (costObjectIds != null && costObjectIds.size() >= 200000) {
            // costcenter is aliased abscostcenter and sourcebill aliased srcId so they stay
            // distinct from the source-bill fields after the joins.
            resourceAbDs = InFilterHelper.queryDataSetIn("sca_resourceabsorb", "billno,costcenter abscostcenter,sourcetype,sourcebill srcId",
                    getQFilterToArr(new QFilter[]{orgFilter, costAccountFilter, periodFilter}), "costobject", costObjectIds);
        } else {
            costObjectQf = costObjectIds == null ? null : new QFilter("costobject", "in", costObjectIds);
            resourceAbDs = QueryServiceHelper.queryDataSet("ResourceAb",
                    "sca_resourceabsorb", "billno,costcenter abscostcenter,sourcetype,sourcebill srcId",
                    new QFilter[]{orgFilter, costAccountFilter, periodFilter, costObjectQf}, null);
        }
        // Source type R marks absorption rows taken from resource-usage bills and F those taken
        // from completion-output bills.
        DataSet resAbsDataSet = resourceAbDs.filter("sourcetype='R'");//资源耗用量归集单数据
        DataSet facAbsDataSet = resourceAbDs.filter("sourcetype='F'");//完工产出归集单数据
        // The left join keeps every resource-usage bill; billno comes from the absorption side, so
        // it is null when no absorption row points at that bill.
        DataSet resourceDs_Left = resourceDs.join(resAbsDataSet, JoinType.LEFT).on("id", "srcId").select(resourceDs.getRowMeta().getFieldNames(), new String[]{"billno", "abscostcenter"}).finish();//保留资源产量归集单
        // The right join keeps every R absorption row; id is null when its srcId matches no
        // resource-usage bill in the queried scope, including sources outside the status or date
        // filters.
        DataSet resourceDs_Right = resourceDs.join(resAbsDataSet, JoinType.RIGHT).on("id", "srcId").select(new String[]{"billno", "abscostcenter"}, resourceDs.getRowMeta().getFieldNames()).finish();//保留费用归集单
        DataSet resNoGeneraAbsDs = resourceDs_Left.filter("billno is null"); //查出未生成收回费用单的数据(资源耗用量)
        DataSet absNoResBillDs = resourceDs_Right.filter("id is null");//查出未匹配资源产量归集单的费用单失败数据
        DataSet factedDs_Left = completionDs.join(facAbsDataSet, JoinType.LEFT).on("id", "srcId").select(completionDs.getRowMeta().getFieldNames(), new String[]{"billno", "abscostcenter"}).finish();
        //完工产出归集单关联费用单
        DataSet factedDs_Right = completionDs.join(facAbsDataSet, JoinType.RIGHT).on("id", "srcId").select(new String[]{"billno", "abscostcenter"}, completionDs.getRowMeta().getFieldNames()).finish();
        //费用单关联完工产出归集单
        DataSet factNoGeneraAbsDs = factedDs_Left.filter("billno is null"); //查出未生成收回费用单的数据(完工产出)
        DataSet absNoFactBillDs = factedDs_Right.filter("id is null");//查出未匹配完工产出归集单的费用单失败数据
        // A resource-usage bill without an absorption bill is reported only when a price rule
        // would have applied to it.
        if (!resNoGeneraAbsDs.isEmpty()) {
            String detailDesc = ResManager.loadKDString("资源耗用量归集单“%s”未生成费用吸收成本单。", "ResourceFactedAbsorbCheckAction_1", "macc-cad-business");
            Set<Long> manuOrgIds = new HashSet<>(10);
            // A copy is scanned so resNoGeneraAbsDs can still be iterated in the loop below; the
            // call also fills manuOrgIds.
            Set<Long> resourceIds = getResourceManuOrgSet(resNoGeneraAbsDs.copy(), "resource", manuOrgIds);
            //获取制造组织下同控制维度下的成本类型
            Map<Long, Long> hsCostTypeByOrg = CostTypeHelper.getHsCostTypeByOrg(getContext().getOrgId(), manuOrgIds);
            // The price query asks for prices whose validity covers the whole period, effective on
            // or before its start and expiring on or after its end.
            QFilter timeFilter = new QFilter("effectdate", "<=", periodDates[0]);
            timeFilter.and(new QFilter("expdate", ">=", periodDates[1]));
            Set<Long> costTypes = new HashSet<>(hsCostTypeByOrg.values());
            Map<String, List<DynamicObject>> resourcePriceMap = ResourceAbsorbHelper.getResourceMap(costTypes, resourceIds, timeFilter);
            while (resNoGeneraAbsDs.hasNext()) { //循环资源耗用量归集单未生成的数据
                Row row = resNoGeneraAbsDs.next();
                Long manuorg = row.getLong("manuorg");
                // Rows whose manufacturing org has no cost type are skipped, not reported.
                Long costType = hsCostTypeByOrg.get(manuorg);
                if (CadEmptyUtils.isEmpty(costType)) {
                    continue;
                }
                // No valid price for the row's date means no absorption bill is expected, so the
                // row is skipped.
                DynamicObject resourceByPriceRule = getResourceByPriceRule(costType, row, resourcePriceMap);
                if (resourceByPriceRule == null) {
                    continue;
                }
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("costcenter"));
                // The message names the source bill by its resbillno alias, and the detail takes
                // the source bill's cost center.
                info.setCheckDetailResult(String.format(detailDesc, row.getString("resbillno")));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }
        // Same logic as the resource branch, but prices come from cad_outsourceprice keyed by
        // material and its tracking dimensions.
        if (!factNoGeneraAbsDs.isEmpty()) {
            String detailDesc = ResManager.loadKDString("完工产量归集单“%s”未生成费用吸收成本单。", "ResourceFactedAbsorbCheckAction_2", "macc-cad-business");
            Set<Long> manuOrgIds = new HashSet<>(10);
            // Collects material ids instead of resource ids, again from a copy so the loop can
            // still read the rows.
            Set<Long> materialIds = getResourceManuOrgSet(factNoGeneraAbsDs.copy(), "material", manuOrgIds);
            //获取制造组织下同控制维度下的成本类型
            Map<Long, Long> hsCostTypeByOrg = CostTypeHelper.getHsCostTypeByOrg(getContext().getOrgId(), manuOrgIds);
            Map<String, List<DynamicObject>> outSourcePriceMap = getOutSourcePriceMap(hsCostTypeByOrg, materialIds, periodDates);
            while (factNoGeneraAbsDs.hasNext()) { //循环完工产出归集单未生成的数据
                Row row = factNoGeneraAbsDs.next();
                Long manuorg = row.getLong("manuorg");
                Long costType = hsCostTypeByOrg.get(manuorg);
                if (CadEmptyUtils.isEmpty(costType)) {
                    continue;
                }
                // Reported only when an outsource price matches all seven key parts and is valid
                // on the row's price date.
                DynamicObject resourceByPriceRule = getOutSourceByPriceRule(costType, row, outSourcePriceMap);
                if (resourceByPriceRule == null) {
                    continue;
                }
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("costcenter"));
                info.setCheckDetailResult(String.format(detailDesc, row.getString("facbillno")));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }
        // Absorption bills without a matching source are reported without any price check, using
        // the absorption bill's own cost center and number.
        if (!absNoResBillDs.isEmpty()) {
            String detailDesc  = ResManager.loadKDString("费用吸收成本单“%s”未匹配到资源耗用量归集单。", "ResourceFactedAbsorbCheckAction_3", "macc-cad-business");
            while (absNoResBillDs.hasNext()) { //循环费用单未匹配资源产量归集单的数据
                Row row = absNoResBillDs.next();
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("abscostcenter"));
                info.setCheckDetailResult(String.format(detailDesc, row.getString("billno")));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }
        if (!absNoFactBillDs.isEmpty()) {
            String detailDesc  = ResManager.loadKDString("费用吸收成本单“%s”未匹配到完工产量归集单。", "ResourceFactedAbsorbCheckAction_4", "macc-cad-business");
            while (absNoFactBillDs.hasNext()) { //循环费用单未匹配完工产出归集单的数据
                Row row = absNoFactBillDs.next();
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("abscostcenter"));
                info.setCheckDetailResult(String.format(detailDesc, row.getString("billno")));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }
        // With no detail found the method returns without changing the pass flag.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        // One summary message is set and the check fails when any detail was added by the four
        // branches.
        String checkDesc = ResManager.loadKDString("当期费用吸收成本单数据存在差异。", "ResourceFactedAbsorbCheckAction_5", "macc-cad-business");
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }

    /**
     * Returns the distinct non-empty values of field pro and, as a side effect, adds each
     * non-empty manuorg to the caller's set; iterating consumes ds, which is why callers pass a
     * copy.
     */
    private Set<Long> getResourceManuOrgSet(DataSet ds, String pro, Set<Long> manuOrgIds) {
        Set<Long> propLongSet = new HashSet<>(32);
        for (Row row : ds) {
            Long propLong = row.getLong(pro);
            if (!CadEmptyUtils.isEmpty(propLong)) {
                propLongSet.add(propLong);
            }
            Long manuorg = row.getLong("manuorg");
            if (!CadEmptyUtils.isEmpty(manuorg)) {
                manuOrgIds.add(manuorg);
            }
        }
        return propLongSet;
    }

    /**
     * 获取外包价格的map对象key为 成本类型@物料@辅助属性@配置变式@跟踪号@项目@批号
     */
    private Map<String, List<DynamicObject>> getOutSourcePriceMap(Map<Long, Long> hsCostTypeByOrg, Set<Long> materialIds, Date[] periodDates) {
        // Prices are loaded for every cost type found for the orgs and for the collected materials
        // only.
        QFilter filter = new QFilter("costtype", "in", hsCostTypeByOrg.values());
        filter.and(new QFilter("material", "in", materialIds));
        QFilter timeFilter = new QFilter("effectdate", "<=", periodDates[0]);
        timeFilter.and(new QFilter("expdate", ">=", periodDates[1]));
        Map<String, List<DynamicObject>> resourceMap = new HashMap<>(16);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_outsourceprice",
                "billno,costtype,material,auxpty,configuredcode,tracknumber,project,lot,effectdate,expdate", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Key parts are joined with @; for cost type 10, material 20, all dimension ids 0 and
            // lot L1 the key is 10@20@0@0@0@0@L1.
            String key = dynamicObject.getLong("costtype.id") + "@"
                    + dynamicObject.getLong("material.id") + "@"
                    + dynamicObject.getLong("auxpty.id") + "@"
                    + dynamicObject.getLong("configuredcode.id") + "@"
                    + dynamicObject.getLong("tracknumber.id") + "@"
                    + dynamicObject.getLong("project.id") + "@"
                    + dynamicObject.getString("lot");
            logger.info("资源耗用量归集_获取自制资源对应key为==>{}", key);
            // Several prices can share a key, so each key holds a list that filterByTime searches
            // in order.
            resourceMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dynamicObject);
        }
        return resourceMap;
    }

    /**
     * Builds the same seven-part key as getOutSourcePriceMap from the completion row; any part
     * that differs, including the lot, misses the map.
     */
    private DynamicObject getOutSourceByPriceRule(Long costType, Row dynamicObject, Map<String, List<DynamicObject>> resultMap) {
        long material = dynamicObject.getLong("material");//物料
        long auxpty = dynamicObject.getLong("auxpty");//辅助属性id
        long configuredcode = dynamicObject.getLong("configuredcode");//配置变式id
        long tracknumber = dynamicObject.getLong("tracknumber");//跟踪号id
        long project = dynamicObject.getLong("project");
        String lot = dynamicObject.getString("lot");//批号
        // Must stay in the exact order and format used in getOutSourcePriceMap, or no lookup will
        // hit.
        String key = costType + "@" + material + "@" + auxpty + "@" + configuredcode + "@" + tracknumber + "@" + project + "@" + lot;
        DynamicObject resourceObj;
        // A key present with no price valid on the row's date also gives null.
        if (resultMap.get(key) != null) {
            resourceObj = filterByTime(dynamicObject, resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }
        return null;
    }

    /**
     * 获取资源成本价格规则
     */
    private DynamicObject getResourceByPriceRule(Long costType, Row dynamicObject, Map<String, List<DynamicObject>> resultMap) {
        // Each id is read from a reference object when the field holds one, otherwise as a plain
        // id.
        long workCenter = dynamicObject.get("workcenter") instanceof DynamicObject ? dynamicObject.getLong("workcenter.id")
                : dynamicObject.getLong("workcenter");//工作中心id
        long resource = dynamicObject.get("resource") instanceof DynamicObject ? dynamicObject.getLong("resource.id")
                : dynamicObject.getLong("resource");//资源id
        long route = dynamicObject.get("route") instanceof DynamicObject ? dynamicObject.getLong("route.id")
                : dynamicObject.getLong("route");//工艺路线id
        String processseq = dynamicObject.getString("processseq");//工序序号
        String operationno = dynamicObject.getString("operationno");//工序号
        // Lookups try up to three keys in turn and return the first price valid on the row's date;
        // they only hit when the map keys from ResourceAbsorbHelper use the same formats.
        String key = "zz" + "@" + costType + "@" + resource + "@" + workCenter;
        DynamicObject resourceObj;
        if (resultMap.get(key) != null) {
            resourceObj = filterByTime(dynamicObject, resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }
        // Second try uses work center 0; for cost type 5 and resource 7 this looks up zz@5@7@0
        // after zz@5@7@workcenter missed.
        key = "zz" + "@" + costType + "@" + resource + "@" + 0;
        if (resultMap.get(key) != null) {
            resourceObj = filterByTime(dynamicObject, resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }
        // Last try keys on route, process sequence and operation number instead of work center.
        key = "wx" + "@" + costType + "@" + resource + "@" + route + "@" + processseq + "@" + operationno;
        if (resultMap.get(key) != null) {
            resourceObj = filterByTime(dynamicObject, resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }
        return null;
    }

    /**
     * Returns the first price in list order whose validity contains the row's match date, or null
     * when none does.
     */
    private DynamicObject filterByTime(Row targetObj, List<DynamicObject> matchObj) {
        // The price date is used when present, otherwise the booking date; for completion rows
        // pricedate is the aliased srcauditdate.
        Date matchDate = targetObj.getDate("pricedate") == null ? targetObj.getDate("bookdate") : targetObj.getDate("pricedate");
        for (DynamicObject dynamicObject : matchObj) {
            Date effectDate = dynamicObject.getDate("effectdate");
            Date expDate = dynamicObject.getDate("expdate");
            // Validity is half-open: a price effective on the match date is accepted, one expiring
            // on it is not.
            if (effectDate.compareTo(matchDate) <= 0 && expDate.compareTo(matchDate) > 0) {
                return dynamicObject;
            }
        }
        return null;
    }
}
