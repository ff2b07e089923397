/*
 * Rebuilds the custom work-in-process allocation standard values (entity cad_inproallocstdval) for
 * one org, cost account and period. inproCal takes the calculation mutex for the cost account and
 * deletes that period's existing values. It then collects, per cost center, the cost agent ids
 * configured in approved, effective bills of two standard entities. The union of those agents goes
 * to MfgfeeAllocHelper to compute standard values, and each kept result row becomes a new record
 * saved in batches with code-rule bill numbers. Both query methods also fill a shared map from
 * cost agent id to calculation method, which inproCal reads when building each record.
 */
package kd.macc.cad.business.calc;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;

import org.apache.commons.lang3.StringUtils;

public class InproAlloStdValListHelper {
    private static final Log logger = LogFactory.getLog(InproAlloStdValListHelper.class);

    /**
     * Field names used both in the delete filter and on every saved record, so the records written
     * by inproCal are the ones a later run for the same period deletes.
     */
    private static final String ORG = "org";
    private static final String COSTACCOUNT = "costAccount";
    private static final String PERIOD = "period";

    /**
     * 在产品分配标准计算
     *
     * @param orgId
     * @param costAccountId
     * @param period
     * @param sourcetype    数据来源
     */
    public static String inproCal(Long orgId, Long costAccountId, Long period, String sourcetype) {
        // Filled by both query methods and keyed by cost agent id; the join query runs second, so
        // its calmethod overwrites the first query's value for the same agent.
        Map<Long, String> costcenterCalMap = new HashMap<>();

        logger.info("自定义在产品分配标准-计算开始");

        String lockErrStr = null;
        StringBuilder msg = new StringBuilder();
        // A non-empty string means the mutex could not be taken; it is returned as the result and
        // nothing is deleted or computed.
        lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.CALCULATE, costAccountId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            msg.append(lockErrStr);
            return String.valueOf(msg);
        }
        try {
            Long start = System.currentTimeMillis();
            //删除历史
            deleteInPro(orgId, costAccountId, period);
            //获取标准在产品分配标准
            Map<Long, Set<Long>> costCenterMap = queryProAllocStd(orgId, costAccountId, costcenterCalMap);

            //获取标准约当产量分配表
            Map<Long, Set<Long>> costCenterJoinMap = queryProJoinAllocStd(orgId, costAccountId, costcenterCalMap);

            // Merges join-bill agents into the first map: a cost center in both keeps the union,
            // otherwise the join map's set is taken as is. Example: first {101:{a}}, join
            // {101:{b},102:{c}} gives {101:{a,b},102:{c}}.
            for (Map.Entry<Long, Set<Long>> entry : costCenterJoinMap.entrySet()) {
                if (costCenterMap.containsKey(entry.getKey())) {
                    Set<Long> joinSet = costCenterMap.get(entry.getKey());
                    joinSet.addAll(entry.getValue());
                } else {
                    costCenterMap.put(entry.getKey(), entry.getValue());
                }
            }
            // The set collapses agent ids shared by several cost centers, so each agent is
            // requested once.
            Set<Long> costAgentSet = new HashSet<>();
            List<Long> costAgentList = new ArrayList<>();
            costCenterMap.forEach((k, v) -> costAgentSet.addAll(v));
            costAgentList.addAll(costAgentSet);
            int size = 0;

            if (costAgentList.isEmpty()) {
                return genInfoMsg(0);
            }

            // 计算分配标准值
            MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
            DataSet dataSet = null;
            try {
                // Any failure is logged and rethrown unchecked; the finally block still releases
                // the mutex.
                dataSet = mfgfeeAllocHelper.getCostdriverStdVal(orgId, costAccountId, period, "aca", costAgentList,
                        false);
            } catch (Exception e) {
                logger.error("自定义在产品分配标准值计算失败", e);
                throw new RuntimeException(e);
            }
            DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("cad_inproallocstdval");
            if (dataSet != null) {
                List<DynamicObject> inProList = new ArrayList<>();
                for (Row row : dataSet) {
                    Long costcenter = row.getLong("costcenter");
                    Long costdriver = row.getLong("costdriver");
                    Long costobject = row.getLong("costobject");
                    //判断标准虚拟
                    Set<Long> costdriverIds = costCenterMap.get(costcenter);
                    // Rows with a non-empty cost object are kept. A row without one is kept only
                    // when its driver is configured for that cost center in the merged map; for
                    // example, a row for center 102 with driver a is dropped when 102 maps to {c}.
                    if (CadEmptyUtils.isEmpty(costobject) && (costdriverIds == null || !costdriverIds.contains(costdriver))) {
                        continue;
                    }
                    DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                    BigDecimal value = row.getBigDecimal("value");
                    dynamicObject.set("costdriver", costdriver);
                    dynamicObject.set("costobject", costobject);
                    dynamicObject.set("allocvalue", value);
                    dynamicObject.set("costcenter", costcenter);
                    // Looked up by driver id, because the map is keyed by cost agent id; the value
                    // is null when the driver has no entry.
                    dynamicObject.set("calmethod", costcenterCalMap.get(costdriver));
                    dynamicObject.set(ORG, orgId);
                    dynamicObject.set(COSTACCOUNT, costAccountId);
                    dynamicObject.set(PERIOD, period);
                    dynamicObject.set("sourcetype", sourcetype);
                    dynamicObject.set("creator", RequestContext.get().getCurrUserId());
                    inProList.add(dynamicObject);
                    size++;
                    // Flushes once 501 records accumulate, which bounds memory and the size of
                    // each bill-number request; the list is cleared so no record is saved twice.
                    if (inProList.size() > 500) {
                        save(inProList); //批量保存开始
                        inProList.clear();
                    }
                }
                // Saves the remainder; save returns at once on an empty list.
                save(inProList); //批量保存结束
            }
            logger.info("自定义在产品分配标准-计算结束，耗时：{}", System.currentTimeMillis() - start);
            return genInfoMsg(size);
        } finally {
            if (StringUtils.isEmpty(lockErrStr)) {
                //释放互斥操作
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALCULATE, costAccountId);
            }
        }
    }

    /**
     * Fetches one code-rule bill number per record in a single batch call and assigns them by
     * position in list order, then saves all records together.
     */
    private static void save(List<DynamicObject> inProList) {
        if (CadEmptyUtils.isEmpty(inProList)) {
            return;
        }
        String[] numberArr = CodeRuleServiceHelper.getBatchNumber("cad_inproallocstdval", BusinessDataServiceHelper.newDynamicObject("cad_inproallocstdval"), "", inProList.size());
        int i = 0;
        for (DynamicObject dyn : inProList) {
            dyn.set("billno", numberArr[i++]);
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_inproallocstdval");
        SaveServiceHelper.save(type, inProList.toArray());
    }

    /**
     * Formats the localized success message with the count of saved records, e.g. 0 when no cost
     * agents were configured.
     */
    private static String genInfoMsg(int size) {
        return String.format(ResManager.loadKDString("引入成功%s条数据。", "InproAlloStdValListHelper_0", "macc-cad-business"), size);
    }

    /**
     * Removes every stored value matching org, cost account and period together; values for other
     * periods are untouched.
     */
    private static void deleteInPro(Long org, Long costAccount, Long period) {
        QFilter orgFilter = new QFilter(ORG, "=", org);
        QFilter costAccountFilter = new QFilter(COSTACCOUNT, "=", costAccount);
        QFilter periodFilter = new QFilter(PERIOD, "=", period);
        DeleteServiceHelper.delete("cad_inproallocstdval", new QFilter[]{orgFilter, costAccountFilter, periodFilter});
    }

    /**
     * Reads approved (billstatus C), effective (effectstatus 1) aca_proallocstd bills for the org
     * and cost account, and keeps agents only from entry or subentry rows whose driver code is
     * "6". Returns a map from cost center id to agent ids and records each such agent's
     * calculation method in costcenterCalMap.
     */
    private static Map<Long, Set<Long>> queryProAllocStd(Long orgId, Long costAccountId, Map<Long, String> costcenterCalMap) {
        QFilter filter = new QFilter(ORG, "=", orgId);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        filter.and(new QFilter("effectstatus", "=", "1"));
        filter.and(new QFilter("billstatus", "=", "C"));
        DataSet ds = QueryServiceHelper.queryDataSet("proallocstd",
                "aca_proallocstd",
                "costaccount,allocentry.costcenter costcenter,allocentry.costdriver costdriver,allocentry.costagent costagent,allocentry.calmethod calmethod,"
                        + "allocentry.productsubentry.costdriverdetail costdriverdetail,allocentry.productsubentry.costagentdetail costagentdetail,allocentry.productsubentry.calmethoddetail calmethoddetail",
                filter.toArray(), null);

        // Holds every cost center named by any row, including rows without driver "6", so such
        // centers are also left out of the key-0 expansion below.
        Set<Long> hasStdCostcenters = Sets.newHashSetWithExpectedSize(10);
        Map<Long, Set<Long>> customCostcenters = Maps.newHashMapWithExpectedSize(10);
        Long zero = 0L;

        for (Row row : ds) {
            Long costcenter = row.getLong("costcenter");
            String calmethod = row.getString("calmethod");
            // A row without a cost center applies to all centers; it is grouped under key 0 and
            // expanded afterwards.
            if (costcenter == null) {
                costcenter = zero;
            }
            if (!CadEmptyUtils.isEmpty(costcenter)) {
                hasStdCostcenters.add(costcenter);
            }
            final String costdriver = row.getString("costdriver");
            String costdriverdetail = row.getString("costdriverdetail");
            if ("6".equals(costdriver)) {
                Long costagent = row.getLong("costagent");
                if (!CadEmptyUtils.isEmpty(costagent)) {
                    customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<>()).add(costagent);
                    costcenterCalMap.put(costagent, calmethod);
                }
            }
            // The subentry is checked independently, so one row can contribute both an entry agent
            // and a detail agent.
            if ("6".equals(costdriverdetail)) {
                Long costagentdetail = row.getLong("costagentdetail");
                String calmethoddetail = row.getString("calmethoddetail");
                if (!CadEmptyUtils.isEmpty(costagentdetail)) {
                    customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<>()).add(costagentdetail);
                    costcenterCalMap.put(costagentdetail, calmethoddetail);
                }
            }
        }


        // Expands the key-0 agents to the org's cost centers, except those that have explicit
        // rows. Example: {0:{a},101:{b}} with org centers [101,102,103] gives
        // {101:{b},102:{a},103:{a}}. If the lookup returns null, key 0 stays in the map.
        if (customCostcenters.containsKey(zero)) {
            List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(orgId, new Long[]{4L});
            if (costCenterIds == null) {
                return customCostcenters;
            }
            Set<Long> costValue = customCostcenters.remove(zero);
            // Removes the explicit centers from the list returned by CostCenterHelper, so those
            // centers keep their own settings.
            costCenterIds.removeAll(hasStdCostcenters);
            for (Long costcenter : costCenterIds) {
                // Every cost center gets its own copy of the set, so an addAll on one entry during
                // the merge stays with that entry.
                customCostcenters.put(costcenter, new HashSet<>(costValue));
            }
        }
        return customCostcenters;
    }

    /**
     * Works like queryProAllocStd but on aca_projoinallocstd bills, and no driver code is read:
     * every non-empty entry or subentry agent is collected.
     */
    private static Map<Long, Set<Long>> queryProJoinAllocStd(Long orgId, Long costAccountId, Map<Long, String> costcenterCalMap) {
        QFilter filter = new QFilter(ORG, "=", orgId);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        filter.and(new QFilter("effectstatus", "=", "1"));
        filter.and(new QFilter("billstatus", "=", "C"));
        DataSet ds = QueryServiceHelper.queryDataSet("proallocstd",
                "aca_projoinallocstd",
                "costaccount,allocentry.costcenter costcenter,allocentry.costagent costagent,allocentry.calmethod calmethod,"
                        + "allocentry.productsubentry.costagentdetail costagentdetail,allocentry.productsubentry.calmethoddetail calmethoddetail",
                filter.toArray(), null);

        Set<Long> hasStdCostcenters = Sets.newHashSetWithExpectedSize(10);
        Map<Long, Set<Long>> customCostcenters = Maps.newHashMapWithExpectedSize(10);
        Long zero = 0L;

        for (Row row : ds) {
            Long costcenter = row.getLong("costcenter");
            if (costcenter == null) {
                costcenter = zero;
            }
            if (!CadEmptyUtils.isEmpty(costcenter)) {
                hasStdCostcenters.add(costcenter);
            }
            Long costagent = row.getLong("costagent");
            if (!CadEmptyUtils.isEmpty(costagent)) {
                customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<>()).add(costagent);
                costcenterCalMap.put(costagent, row.getString("calmethod"));
            }

            Long costagentdetail = row.getLong("costagentdetail");
            if (!CadEmptyUtils.isEmpty(costagentdetail)) {
                customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<>()).add(costagentdetail);
                costcenterCalMap.put(costagentdetail, row.getString("calmethoddetail"));
            }
        }


        // Same key-0 expansion as in queryProAllocStd, but every expanded center is mapped to the
        // single set instance removed from the map.
        if (customCostcenters.containsKey(zero)) {
            List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(orgId, new Long[]{4L});
            if (costCenterIds == null) {
                return customCostcenters;
            }
            Set<Long> costValue = customCostcenters.remove(zero);
            costCenterIds.removeAll(hasStdCostcenters);
            for (Long costcenter : costCenterIds) {
                customCostcenters.put(costcenter, costValue);
            }
        }
        return customCostcenters;
    }
}
