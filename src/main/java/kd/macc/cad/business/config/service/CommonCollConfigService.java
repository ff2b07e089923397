/*
 * Finds collection configs through the plan entity. A query over cad_costconfigplan yields config
 * ids from its entries. These ids are deduplicated in order, loaded in full and then filtered by
 * cost account. isHasCostObjectConfigScheme only checks that this list is not empty.
 */
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集配置方案（cad_costconfigplan）下的有效归集配置
 */
public class CommonCollConfigService {

    /**
     * 组织的归集方案中、目标单为 targetEntity 的归集配置（按方案分录顺序，完整加载）。
     * 给了成本计算维度时只取这些维度的方案；给了配置id时只取这些配置；配置指定了其他成本账簿的不取。
     */
    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<Long> calcDimensionIds,
            String targetEntity, String appnum, Set<Long> collConfigIds) {
        QFilter filter = new QFilter("org", "=", calOrgId);
        filter.and("costbill", "=", targetEntity);
        // An empty appnum or dimension set adds no condition, so all apps or dimensions match.
        if (!CadEmptyUtils.isEmpty(appnum)) {
            filter.and("appnum", "=", appnum);
        }
        if (!CadEmptyUtils.isEmpty(calcDimensionIds)) {
            filter.and("costcalcdimension", "in", calcDimensionIds);
        }
        Set<Long> configIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_costconfigplan", "id,configinfoentity.costconfig as configid",
                new QFilter[]{filter})) {
            long configId = row.getLong("configid");
            // A zero id marks a plan entry without a config, and an empty collConfigIds puts no
            // limit on ids. The LinkedHashSet keeps the first plan order and drops a config listed
            // in several plans.
            if (configId != 0L && (CadEmptyUtils.isEmpty(collConfigIds) || collConfigIds.contains(configId))) {
                configIds.add(configId);
            }
        }
        List<DynamicObject> configs = new ArrayList<>(configIds.size());
        for (Long configId : configIds) {
            DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "cad_costcollectconfig");
            if (config == null) {
                continue;
            }
            DynamicObject costAccount = config.getDynamicObject("costaccount");
            // A config is kept when no account was asked for, when it has no account of its own,
            // or when its account id equals the one given.
            if (costAccountId != null && costAccount != null && costAccount.getLong("id") != costAccountId) {
                continue;
            }
            configs.add(config);
        }
        return configs;
    }

    /** 组织是否有生成成本核算对象的归集配置方案 */
    public static boolean isHasCostObjectConfigScheme(Long org, Set<Long> calcDimensionIds, String targetEntity,
            Long costAccountId, String appNum) {
        // Every matching config is loaded in full only to test whether any exists.
        return !getCollConfigs(org, costAccountId, calcDimensionIds, targetEntity, appNum, null).isEmpty();
    }
}
