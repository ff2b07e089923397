/*
 * Reports resources that appear on audited resource-use bills in the check period but whose price
 * date falls outside every audited self-made or outsourced resource rate entry for the account's
 * cost type. It first gathers distinct resource/price-date keys from the bills, each mapped to
 * "number@name@costcenter". It then resolves the cost type. The uncovered map is pruned in place
 * against the two rate lists, and whatever is left becomes one failure detail per key. The calls
 * must run in that order, because the map built first is the shared state that pruning shrinks and
 * reporting reads.
 */
package kd.macc.cad.business.check;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.dto.ResourcePriceDto;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 存在资源有资源耗用归集，没有设置自制/外协资源标准费率价目表
 *
 */
public class ResourcePriceCheckAction extends AbstractSingleCalcCheckAction {

    @SuppressWarnings("unchecked")
    @Override
    public void doCheck() {
        JSONObject checkParamJs = getContext().getCheckParamJs();

        // The map is built before the cost type is known, so it holds every candidate; only the
        // later pruning reduces it.
        Map<ResourcePriceDto,String> sourceInfos = getResourceUseId(checkParamJs);
        Long costTypeId = this.getCostType(checkParamJs);
        // getCostType starts from 0L, so a failed lookup is treated as empty here. The check fails
        // before any price list is queried.
        if(CadEmptyUtils.isEmpty(costTypeId)){
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(ResManager.loadKDString("未找到成本类型。", "ResourcePriceCheckAction_3", "macc-cad-business", new Object[0]));
            return;
        }
        // After this call sourceInfos holds only keys that no rate entry covers.
        this.getResourcePrice(costTypeId, sourceInfos);

        // The cost type is loaded once and its number and name are reused in every detail message.
        DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache("cad_costtype",  "number,name", new QFilter[]{ new QFilter("id", "=", costTypeId)});

        for(Map.Entry<ResourcePriceDto,String> entry : sourceInfos.entrySet()){
            String detailErroDesc = ResManager.loadKDString("资源“编码：%1$s，名称：%2$s”在成本类型“"
                    + "编码：%3$s，名称：%4$s”下，未维护自制/外协资源标准费率价目表。", "ResourcePriceCheckAction_4", "macc-cad-business", new Object[0]);
            // The value was built as "number@name@costcenter" in getResourceUseId. For
            // "R01@Machine hour@1001", index 0 is the resource number, 1 the name, and 2 the cost
            // center id parsed below.
            String[] resourceInfos = entry.getValue().split("@");

            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(Long.parseLong(resourceInfos[2]));
            info.setCheckDetailResult(String.format(detailErroDesc, resourceInfos[0],
                    resourceInfos[1],
                    costType.getString("number"),
                    costType.getString("name")));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        String checkDesc = ResManager.loadKDString("存在资源有资源耗用归集，但是没有设置自制/外协资源标准费率价目表。", "ResourcePriceCheckAction_5", "macc-cad-business", new Object[0]);
        // The summary text is always set, but the check is marked failed only when uncovered keys
        // remain. An empty map leaves the pass state unchanged.
        if(!CadEmptyUtils.isEmpty(sourceInfos)) {
            getSingleCheckContext().setPass(false);
        }
        getSingleCheckContext().setCheckResult(checkDesc);
    }

    /**
     * With manufacturing orgs given, the lookup runs once per org and each result overwrites the
     * previous one, so the id for the last org in the list is returned. Without them the lookup is
     * done with a null manufacturing org.
     */
    private Long getCostType(JSONObject checkParamJs){
        Long costTypeId = 0L;
        if(checkParamJs.containsKey("manuOrgIds")
                && checkParamJs.getJSONArray("manuOrgIds").size() > 0) {
            List<Long> manuOrgIds = checkParamJs.getJSONArray("manuOrgIds");
            for(Long manuorg : manuOrgIds) {
                costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(checkParamJs.getLong("costaccount"),
                        checkParamJs.getLong("org"), manuorg);
            }
            return costTypeId;
        }
        return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(checkParamJs.getLong("costaccount"),
                checkParamJs.getLong("org"),null);
    }

    /**
     * 查找期间内已审核的资源耗用归集单中归集的资源及价格日期
     *
     * @param checkParamJs 检查参数
     * @return 资源及价格日期与“编码@名称@成本中心”的映射
     */
    private Map<ResourcePriceDto,String> getResourceUseId(JSONObject checkParamJs){
        Map<ResourcePriceDto,String> resourcesMap = new HashMap<>(16);
        QFilter orgAndCostCenterFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(getContext().getOrgId(), getContext().getCostAccountId(), "sca_resourceuse",
                getContext().isExtMarkup(), getContext().getGroupAccountType());
        // 成本中心
        if (checkParamJs.getJSONArray("costcenters") != null && checkParamJs.getJSONArray("costcenters").size() > 0) {
            orgAndCostCenterFilter.and(new QFilter("costcenter", "in", checkParamJs.getJSONArray("costcenters")));
        }

        if(checkParamJs.containsKey("manuOrgIds")) {
            if(checkParamJs.getJSONArray("manuOrgIds") != null && checkParamJs.getJSONArray("manuOrgIds").size() > 0) {
                orgAndCostCenterFilter.and(new QFilter("manuorg", "in", checkParamJs.getJSONArray("manuOrgIds")));
            }
        }
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // Bills with no resource set are excluded.
        QFilter resourceFilter = new QFilter("resource",">",0);
        Date[] periodDates = this.getPeriodStartAndEndTime(checkParamJs.getLong("period"));
        // When no period dates are found the map stays empty. doCheck then adds no detail and does
        // not mark the check failed.
        if (!CadEmptyUtils.isEmpty(periodDates)) {
            QFilter bizDateFilter = new QFilter("bookdate", "<=", periodDates[1]);
            bizDateFilter.and(new QFilter("bookdate", ">=", periodDates[0]));
            // The inherited cost-object filter is applied to the bill entry's cost object field.
            orgAndCostCenterFilter.and(getCheckCostobjectQFilter(getContext(),"entryentity.costobject"));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.check.checkitem.ResourcePriceCheckAction.getResourceUseId", "sca_resourceuse",
                    "id,resource.masterid AS resourceid, resource.number AS resnumber, resource.name AS resname, costcenter, pricedate",
                    new QFilter[] { orgAndCostCenterFilter, statusFilter, bizDateFilter, resourceFilter}, null)) {
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long resourceId = row.getLong("resourceid");
                    Date priceDate = row.getDate("pricedate");
                    // Rows without a resource master id or a price date cannot be priced, so they
                    // are skipped.
                    if(!CadEmptyUtils.isEmpty(resourceId) && priceDate != null) {
                        ResourcePriceDto resourcePriceDto = new ResourcePriceDto(resourceId,priceDate);
                        // Only the first row seen for a key is kept. If several bills share a
                        // resource and price date, the reported number, name and cost center come
                        // from the first row returned.
                        if(!resourcesMap.containsKey(resourcePriceDto)) {
                            String resuorceInfos = row.getString("resnumber") + "@"
                                    + row.getString("resname") + "@"
                                    + row.getString("costcenter");

                            resourcesMap.put(resourcePriceDto, resuorceInfos);
                        }
                    }
                }
            }
        }
        return resourcesMap;
    }

    /**
     * 过滤掉已设置自制/外协资源标准费率价目表的日期段
     */
    private void getResourcePrice(Long costTypeId, Map<ResourcePriceDto,String> sourceInfos) {
        if(CadEmptyUtils.isEmpty(costTypeId) || CadEmptyUtils.isEmpty(sourceInfos)) {
            return;
        }
        // The master ids are gathered once and used as the in-filter for both rate-list queries.
        Set<Long> resourceIds = new HashSet<>(32);

        for(Map.Entry<ResourcePriceDto,String> resourcePriceInfoEntry: sourceInfos.entrySet()){
            ResourcePriceDto resourcePriceDto = resourcePriceInfoEntry.getKey();
            Long resource = resourcePriceDto.getResource();
            if(!CadEmptyUtils.isEmpty(resource)) {
                resourceIds.add(resource);
            }
        }

        // The self-made list is checked first and the outsourced list second. The second query
        // runs against the keys the first left, so a key covered by either list is removed.
        this.getSelfPurchasePrice(costTypeId, sourceInfos, resourceIds, "cad_resourcerate");
        this.getSelfPurchasePrice(costTypeId, sourceInfos, resourceIds, "cad_resourceout");
    }

    /**
     * Removes from sourceInfos every key whose resource matches an audited rate entry of the given
     * entity for this cost type and whose price date lies within that entry's effective range.
     */
    private void getSelfPurchasePrice(Long costTypeId, Map<ResourcePriceDto,String> sourceInfos, Set<Long> resourceIds, String entity) {
        if(CadEmptyUtils.isEmpty(costTypeId) || CadEmptyUtils.isEmpty(sourceInfos)) {
            return ;
        }
        // With no resource ids the query is skipped and the map is left unchanged.
        if(!CadEmptyUtils.isEmpty(resourceIds)) {
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and(new QFilter("resource.masterid", "in", resourceIds));
            filter.and(new QFilter("billstatus", "=", "C"));

            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.check.checkitem.ResourcePriceCheckAction.getResourcePrice", entity,
                    "resource.masterid AS resourceid,effectdate,expdate", new QFilter[] { filter }, null)) {
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long resourceId = row.getLong("resourceid");
                    Date effectDate = row.getDate("effectdate");
                    Date expDate = row.getDate("expdate");
                    // Rate rows missing a resource or either boundary date cannot cover anything,
                    // so they are ignored.
                    if(CadEmptyUtils.isEmpty(resourceId) || effectDate == null || expDate == null) {
                        continue;
                    }
                    // Each rate row is compared with every remaining key. Removal goes through the
                    // key-set iterator so the map entry is deleted during iteration without a
                    // concurrent modification error.
                    Iterator<ResourcePriceDto> iterator = sourceInfos.keySet().iterator();
                    while(iterator.hasNext()) {
                        ResourcePriceDto resourcePriceDto = iterator.next();
                        Long resource = resourcePriceDto.getResource();
                        Date priceDate = resourcePriceDto.getPriceDate();
                        if(CadEmptyUtils.isEmpty(resource)
                                || priceDate == null){
                            continue;
                        }
                        // effectdate is inclusive and expdate exclusive, as in the resource
                        // absorption check. A price date equal to effectdate counts as covered.
                        boolean isEffective = !priceDate.before(effectDate)
                                && priceDate.before(expDate);
                        // The Long ids are compared by value with compareTo; comparing them with
                        // == would compare object references.
                        if(resourceId.compareTo(resource) == 0
                                && isEffective) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }
}
