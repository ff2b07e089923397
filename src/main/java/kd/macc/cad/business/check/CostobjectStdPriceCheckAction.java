/*
 * Checks whether every cost object named in the check parameters can get a standard cost for its
 * product. doCheck drops the cost objects that already appear on audited completed-output bills
 * booked in the period. It maps each selected manufacturing org to its inventory org and passes
 * the remaining ids to checkNoPriceCb in batches of 1000. That method sends one price request per
 * distinct dimension key to ImportServiceHelper.getMatCost and collects the ids whose key got no
 * price. doCheck then writes one detail line per such cost object and marks the check as failed.
 */
package kd.macc.cad.business.check;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONArray;

/**
 * 标准成本检查:成本核算对象上的产品是否存在标准成本
 */
public class CostobjectStdPriceCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        // getCostobjectIds returns a new set, which matters because removeAll below changes it.
        Set<Long> costobjectIds = getCostobjectIds(context);
        // 过滤成本对象用到的完工产品
        QFilter srcFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(context.getOrgId(),
                context.getCostAccountId(), "cad_factnedoutputbill", context.isExtMarkup(),
                context.getGroupAccountType());
        // The manufacturing-org condition is added only when the context names orgs; otherwise the
        // group org and cost account filter alone decides which bills count.
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            srcFilter.and("manuorg","in",context.getManuOrgIds());
        }

        srcFilter.and("entryentity.costobject", "in", costobjectIds);
        // Start and end of the period form a half-open range, so a bill booked exactly at the end
        // date belongs to the next period.
        srcFilter.and("bookdate", ">=", context.getPeriodStartDate());
        srcFilter.and("bookdate", "<", context.getPeriodEndDate());
        srcFilter.and("billstatus", "=", "C");

        DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("dealRoBills"),
            "cad_factnedoutputbill", "entryentity.costobject costobject", srcFilter.toArray(),
            null);
        //是已有完工产品的成本核算对象，要剔除
        Set<Long> factObjIds = new HashSet<>(10);
        for (Row row : ds) {
            factObjIds.add(row.getLong("costobject"));
        }
        //成本对象中已经有完工产品成本记录的暂时不校验
        costobjectIds.removeAll(factObjIds);
        // Returning here adds no detail lines and does not change the check result.
        if (costobjectIds.isEmpty()) {
            return;
        }
        //生产组织映射到对应的库存组织
        Map<Long,Long> manuorgIdMap = new HashMap<>();
        // When no manufacturing orgs are selected the map stays empty, and checkNoPriceCb then
        // sends inventory org 0 for every cost object.
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            for (Long manuorgId:context.getManuOrgIds()) {
                Long stOrgId = OrgHelper.getInvOrgIdByProduce(manuorgId);
                manuorgIdMap.put(manuorgId,stOrgId);
            }
        }

        List<Long> noPriceCbIds = new ArrayList<>(10);
        // Lists.partition cuts the ids into sublists of at most 1000, so 2500 ids give batches of
        // 1000, 1000 and 500, each becoming its own "in" filter.
        List<List<Long>> splitLists = Lists.partition(new ArrayList<>(costobjectIds), 1000);
        for (List<Long> spCbIds : splitLists) {
            // noPriceCbIds is shared across batches, so it gathers the ids without a price from
            // all of them.
            checkNoPriceCb(context,spCbIds,manuorgIdMap,noPriceCbIds);
        }
        if (noPriceCbIds.isEmpty()) {
            return;
        }

        // 成本核算对象上产品未获取到对应的标准成本，请检查。
        String checkDesc = ResManager.loadKDString("成本核算对象上产品未获取到对应的标准成本，请检查。",
                "CostobjectStdPriceCheckAction_0", "macc-cad-business");
        // 成本核算对象“XXX”，产品“YYY”未获取到对应的标准成本。
        String detailDesc = ResManager.loadKDString("成本核算对象“%1$s”，产品“%2$s”未获取到对应的标准成本。",
                 "CostobjectStdPriceCheckAction_1", "macc-cad-business");
        // A second query fetches the display fields needed for the messages, only for the flagged
        // ids.
        QFilter cbFilter = new QFilter("id", "in", noPriceCbIds);
        DataSet cbResult = QueryServiceHelper.queryDataSet("ProcessCalcAction-costobject", "cad_costobject",
                "id,costcenter,name,material.name materialName", cbFilter.toArray(), null);
        for (Row row : cbResult) {
            String billno = row.getString("name");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(row.getLong("costcenter"));
            // The first placeholder takes the cost object name and the second takes its material
            // name.
            info.setCheckDetailResult(String.format(detailDesc, billno,row.getString("materialName")));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }

    /**
     * Builds a price request for each distinct combination of inventory org, material, aux
     * property, configured code, track number, project, wbs, lot and period end. It appends to
     * noPriceCbIds every cost object whose combination returns an empty or missing price list.
     */
    private void checkNoPriceCb(CalcCheckContext context,List<Long> costobjectIds,Map<Long,Long> manuorgIdMap,List<Long> noPriceCbIds){
        QFilter cbFilter = new QFilter("id", "in", costobjectIds);
        DataSet cbResult = QueryServiceHelper.queryDataSet("ProcessCalcAction-costobject", "cad_costobject",
                "id,manuorg,material,bomversion,auxpty,configuredcode,tracknumber,projectnumber,lot,wbs,noupdatecostfields", cbFilter.toArray(),
                "material asc");

        List<Map<String, Object>> matPriceInfos = new ArrayList<>();
        Map<String,List<Long>> costobjectKeyMap = new HashMap<>();
        for (Row row : cbResult) {
            Map<String, Object> params = new HashMap<>(16);
            // A manufacturing org that is absent from the map leaves inventory org 0 in the
            // request.
            long stOrgId = 0L;
            Long manuorgId = row.getLong("manuorg");
            if (manuorgIdMap.containsKey(manuorgId)) {
                stOrgId = manuorgIdMap.get(manuorgId);
            }
            params.put("invorg", stOrgId);
            // The key reads material@auxpty@configuredcode@tracknumber@project@wbs@lot@periodEnd.
            // Values are joined in exactly this order, and the period end is written with the
            // pattern "yyyy-MM-dd HH:mm:ss".
            StringBuilder calcDimenStr = new StringBuilder();
            String noupdatecostfields = row.getString("noupdatecostfields");
            calcDimenStr.append(row.getString("material"));
            params.put("material", row.getLong("material"));
            calcDimenStr.append("@");
            calcDimenStr.append(row.getString("auxpty"));
            params.put("assist", row.getLong("auxpty"));
            calcDimenStr.append("@");
            // getDimenStrField gives 0 when the field is listed in noupdatecostfields. Cost
            // objects that differ only in such a field therefore share one key and one price
            // request.
            Long configuredcodeId = getDimenStrField(row, "configuredcode", "configuredcode", noupdatecostfields);
            calcDimenStr.append(configuredcodeId);
            params.put("configuredcode", configuredcodeId);
            calcDimenStr.append("@");
            Long tracknumberId = getDimenStrField(row, "tracknumber", "tracknumber", noupdatecostfields);
            calcDimenStr.append(tracknumberId);
            params.put("tracknumber", tracknumberId);
            calcDimenStr.append("@");
            Long projectId = getDimenStrField(row, "projectnumber", "project", noupdatecostfields);
            calcDimenStr.append(projectId);
            params.put("project", projectId);
            calcDimenStr.append("@");
            Long wbsId = getDimenStrField(row, "wbs", "wbs", noupdatecostfields);
            calcDimenStr.append(wbsId);
            params.put("wbs", wbsId);	
            calcDimenStr.append("@");
            calcDimenStr.append(row.getString("lot"));
            params.put("lot", row.getString("lot"));	
            calcDimenStr.append("@");
            calcDimenStr.append(DateUtils.formatDate(context.getPeriodEndDate(), "yyyy-MM-dd HH:mm:ss"));
            params.put("date", context.getPeriodEndDate());
            // The same string is used below to look up matCostMap, so the request's uniqueID and
            // the key in costobjectKeyMap must be identical.
            params.put("uniqueID", calcDimenStr.toString());
            String uniqueID = calcDimenStr.toString();
            // Only the first cost object with a given key adds a request. For example, two objects
            // with identical dimensions send one request, and both ids are stored under that key.
            if (!costobjectKeyMap.containsKey(uniqueID)) {
                matPriceInfos.add(params);
            }
            costobjectKeyMap.computeIfAbsent(uniqueID,t->new ArrayList<>() ).add(row.getLong("id"));
        }
        Map<String, List<Map<String, Object>>> matCostMap = ImportServiceHelper.getMatCost(matPriceInfos,
                context.getOrgId(), context.getCostAccountId(), "4");
        for (Map.Entry<String, List<Long>> entry : costobjectKeyMap.entrySet()) {
            List<Map<String, Object>> stdPriceItems = matCostMap.get(entry.getKey());
            // A key with no entry in matCostMap and a key with an empty list both count as
            // missing, and every id under that key is flagged.
            if (CadEmptyUtils.isEmpty(stdPriceItems)) {
                noPriceCbIds.addAll(entry.getValue());
            }
        }
    }

    /**
     * JSON numbers may come back as Integer or Long, so both are widened to Long. Elements of any
     * other type are skipped without error.
     */
    private Set<Long> getCostobjectIds(CalcCheckContext context) {
        JSONArray costobjectIds = context.getCheckParamJs().getJSONArray("costobjects");
        Set<Long> result = new HashSet<>();
        for (Object obj : costobjectIds) {
            if (obj instanceof Long) {
                result.add((Long) obj);
            } else if (obj instanceof Integer) {
                result.add(((Integer) obj).longValue());
            }
        }
        return result;
    }

    /**
     * Matches the quoted name as a substring of the noupdatecostfields text. For project, the
     * marker is "\"project\"" while the value is read from the projectnumber column.
     */
    private static Long getDimenStrField(Row costObjectDyo, String field, String setNullField,
            String noupdatecostfields) {
        if (noupdatecostfields.contains("\"" + setNullField + "\"")) {
            return 0L;
        } else {
            return costObjectDyo.getLong(field);
        }
    }

}
