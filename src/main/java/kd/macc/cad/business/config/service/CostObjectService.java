/*
 * Generates cost accounting objects for an accounting organization by calling an import service,
 * and records each outcome on a CollectReport. autoGenerateCostobject can first drop bill ids that
 * already have a cost object, then calls the eight-argument generateCostObject. That method checks
 * for a configuration scheme, then runs the import under a distributed lock named after the
 * organization. The class also builds a map from enabled calculation dimensions to their rules,
 * and checks the keys of a rule map against the organization's order-type key.
 */
package kd.macc.cad.business.config.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.servicehelper.CostObjectServiceHelper;

public class CostObjectService {

    private static final Log logger = LogFactory.getLog(CostObjectService.class);

    /**
     * Name of the background parameter read in autoGenerateCostobject; when its value is exactly
     * "true", the check for existing cost objects is skipped.
     */
    private static final String EXISTCBCOLLECT = "existCBCollect";

    /**
     * 获取配置了生成规则的成本核算维度-生成规则类
     */
    public static Map<Long, String> getDimensionAndRuleMap() {
        // Only rows with enable = "1" are read; each dimension id maps to its calcrule string, and
        // a later duplicate id would overwrite an earlier one.
        Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);
        // 查询所有核算维度
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection objs = QueryServiceHelper.query("cad_costcalcdimension", "id," + "calcrule",
            new QFilter[]{qFilter});
        for (DynamicObject obj : objs) {
            dimensionAndRuleMap.put(obj.getLong("id"), obj.getString("calcrule"));
        }
        return dimensionAndRuleMap;
    }

    /**
     * @param costCenterIds 成本中心
     * @param manuOrgs 生产组织
     * @param calcDimensionIds 核算维度
     */
    public static void generateCostObject(Long org, Long costAccount, List<Long> costCenterIds, List<Long> manuOrgs, Set<Long> calcDimensionIds, String appNum, CollectReport collectReport) {
        // Forwards with null mftorderentryids, so no bill id list is handed to the import service.
        generateCostObject(org, costAccount, costCenterIds, manuOrgs, calcDimensionIds, appNum, collectReport, null);
    }

    /**
     * 调用成本核算对象导入服务，生成成本核算对象
     */
    public static void generateCostObject(Long org, Long costAccount, List<Long> costCenterIds, List<Long> manuOrgs, Set<Long> calcDimensionIds, String appNum, CollectReport collectReport, List<Long> mftorderentryids) {
        try (TraceSpan span = Tracer.create("CostObjectService", "CostObjectService.generateCostObject")) {
            // 根据组织、核算维度等，判断是否存在成本核算对象配置方案
            boolean hasCostobjectConfigScheme = CommonCollConfigService.isHasCostObjectConfigScheme(org, calcDimensionIds, "pct".equals(appNum) ? "pct_costobject" : "cad_costobject", null, appNum);
            if (!hasCostobjectConfigScheme) {
                collectReport.logReportDetail(ResManager.loadKDString("自动生成成本核算对象", "CostObjectService_0", "macc-cad-business", new Object[0]));
                collectReport.logCheckDesc(ResManager.loadKDString("当前核算组织下未找到对应的成本核算对象配置方案，请配置成本核算对象配置方案。",
                    "CostObjectService_1", "macc-cad-business", new Object[0]));
            } else {
                logger.info("自动生成成本核算对象-需要生成成本核算对象");
                Map<String, String> resultInfo = Maps.newHashMapWithExpectedSize(8);
                try {
                    // The lock name includes the organization id, so runs for one organization
                    // contend while runs for different organizations do not; a failed tryLock is
                    // reported rather than waited on.
                    DLock dLock = DLock.create("GenerateCostObject@" + org);
                    Throwable error = null;

                    try {
                        if (dLock.tryLock()) {
                            collectReport.logReportDetail(ResManager.loadKDString("调用成本核算对象引入服务生成成本核算对象", "CostObjectService_3", "macc-cad-business", new Object[0]));
                            resultInfo = (Map) CostObjectServiceHelper.importCostObject(mftorderentryids, org, costAccount, costCenterIds,
                                manuOrgs, appNum, null);
                        } else {
                            collectReport.logReportDetail(ResManager.loadKDString("自动生成成本核算对象", "CostObjectService_0", "macc-cad-business", new Object[0]));
                            collectReport.logCheckDesc(ResManager.loadKDString("自动生成成本核算对象-存在锁", "CostObjectService_2", "macc-cad-business", new Object[0]));
                            logger.info("自动生成成本核算对象-存在锁");
                            // Returning here still runs the finally block that closes the lock,
                            // but it skips the result summary below, so no status change is
                            // logged.
                            return;
                        }
                    } catch (Throwable lockError) {
                        error = lockError;
                        throw lockError;
                    } finally {
                        if (dLock != null) {
                            if (error != null) {
                                try {
                                    dLock.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                            } else {
                                dLock.close();
                            }
                        }

                    }
                } catch (Exception ex) {
                    logger.error(ex);
                    logger.info("自动生成成本核算对象失败，原因：{}", resultInfo.get("msg"));
                    // A new HashMap is made from the current entries, and the error is added to
                    // that copy.
                    resultInfo = new HashMap<>(resultInfo);
                    resultInfo.put("error", ex.toString());
                }

                // The outcome is chosen in order: any non-empty "error" marks the collection
                // FAILURE; otherwise a successQty other than null or "0" is reported as a count,
                // for example "3" gives three generated objects; otherwise everything counts as
                // already generated.
                String error = resultInfo.get("error");
                if (!CadEmptyUtils.isEmpty(error)) {
                    collectReport.logCheckDesc(String.format(ResManager.loadKDString("调用成本核算对象导入服务失败，原因：%s。", "CostObjectService_4", "macc-cad-business", new Object[0]), resultInfo.get("error")));
                    collectReport.logStatusChange(CollectStatus.FAILURE, "");
                } else if (resultInfo.get("successQty") != null && !"0".equals(resultInfo.get("successQty"))) {
                    collectReport.logCheckDesc(String.format(ResManager.loadKDString("调用成本核算对象导入服务生成成本核算对象%s个。", "CostObjectService_6", "macc-cad-business", new Object[0]), resultInfo.get("successQty")));
                } else {
                    collectReport.logCheckDesc(ResManager.loadKDString("成本核算对象均已生成，不再自动生成。", "CostObjectService_5", "macc-cad-business", new Object[0]));
                }

                logger.info("调用自动生成成本核算对象服务，返回结果:{}", SerializationUtils.toJsonString(resultInfo));
            }
        }

    }

    /**
     * 自动生成成本核算对象
     */
    public static void autoGenerateCostobject(Long acctOrgId, Long costAccount, List<Long> costCenterIds, List<Long> manuOrgs,
                                              CollectReport collectReport, String appnum, Set<Long> manuIds) {

        // An empty id set returns at once, and nothing is written to the report.
        if (manuIds.isEmpty()) {
            return;
        }

        String existCBCollect = CadBgParamUtils.getCadBgParamForString(EXISTCBCOLLECT, "false");
        if (!"true".equals(existCBCollect)) {
            // 从成本核算对象中获取该组织，该单据是否已经生成了成成本核算对象，如果生成了就不用再生成了，没生成就传递这部分单据来生成
            // 处理数据太多的情况，将集合具体分批次批量处理
            List<List<Long>> splitLists = Lists.partition(new ArrayList<>(manuIds), 100000);
            List<Long> existIds = new ArrayList<>(10);
            QFilter org = new QFilter("org", "=", acctOrgId);
            for (List<Long> list : splitLists) {
                QFilter probill = new QFilter("probill", "in", list);
                // A cost object counts as existing when its cost account is 0 or the given
                // costAccount.
                probill.and("costaccount", "in", new Long[]{0L, costAccount});
                try (DataSet costObjectDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "probill",
                    new QFilter[]{org, probill}, null)) {
                    for (Row row : costObjectDs) {
                        existIds.add(row.getLong("probill"));
                    }
                }
            }
            Set<Long> needGIds = new HashSet<>(manuIds);
            // Set difference: the ids left are bills in this organization that have no matching
            // cost object; when none are left, the method returns without calling the service.
            needGIds.removeAll(new HashSet<>(existIds));
            if (needGIds.isEmpty()) {
                return;
            }
            manuIds = needGIds;
        }
        // When the parameter is "true", every given id is passed; otherwise only the missing ids
        // are passed. Calculation dimensions are null here.
        generateCostObject(acctOrgId, costAccount, costCenterIds, manuOrgs, null, appnum, collectReport, new ArrayList<>(manuIds));
    }

    /**
     * 判断是否包含非订单类型的规则
     */
    public static boolean containNotOrderTypeRule(Long accountOrgId, Map<String, List<Long>> costCenterByRules) {
        for (String key : costCenterByRules.keySet()) {
            // The key for order type is the organization id string followed by the BIZTYPE_RO
            // value. The method returns true at the first key that differs from it, and false for
            // an empty map or when that is the only key.
            if (!key.equals(String.valueOf(accountOrgId).concat(CostObjectEnum.BIZTYPE_RO.getValue()))) {
                return true;
            }
        }
        return false;
    }
}
