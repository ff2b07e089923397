/*
 * Reads process-costing switches from cost accounts and standard cost parameters from
 * cad_sysparam. The per-account reads share getCostAccount, which queries only the one field asked
 * for and gives null when there is no account. The org parameters are collected for many orgs in
 * one query and OR-ed together per org.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Process costing switches: per cost account (cal_bd_costaccount enableprocesscost, and
 * pccurrqtyway, the way current quantities are taken) and the standard cost calculation
 * parameters of accounting orgs (cad_sysparam relatmatbygroup, stdcalcbyroute).
 */
public class ProcessCostHelper {

    /**
     * True only when the account exists and its flag is set; a null or 0 id gives false.
     */
    public static boolean isEnableProcessCost(Long costAccountId) {
        DynamicObject account = getCostAccount(costAccountId, "enableprocesscost");
        return account != null && account.getBoolean("enableprocesscost");
    }

    /** The quantity way of process costing of the cost account; null when not set. */
    public static String getProcessCurrQtyWay(Long costAccountId) {
        DynamicObject account = getCostAccount(costAccountId, "pccurrqtyway");
        // Null for a null, 0 or missing account; otherwise the stored value as is.
        return account == null ? null : account.getString("pccurrqtyway");
    }

    /**
     * org -> {"relatmatbygroup": co/by-products related by product group, "stdcalcbyroute":
     * standard cost calculated by process route}; a flag is true when any parameter row of the
     * org sets it.
     */
    public static Map<Long, Map<String, Boolean>> getStdCalcParamMap(List<Long> orgIds) {
        Map<Long, Map<String, Boolean>> result = new HashMap<>(8);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "org,relatmatbygroup,stdcalcbyroute", new QFilter("org", "in", orgIds).toArray())) {
            // Each org gets its own flag map on its first row; orgs with no parameter row are
            // absent from the result.
            Map<String, Boolean> params = result.computeIfAbsent(row.getLong("org"), org -> new HashMap<>(4));
            // Merging with logical OR makes the flags sticky across rows: e.g. rows false then
            // true for org 7 give true, and a later false does not reset it.
            params.merge("relatmatbygroup", row.getBoolean("relatmatbygroup"), Boolean::logicalOr);
            params.merge("stdcalcbyroute", row.getBoolean("stdcalcbyroute"), Boolean::logicalOr);
        }
        return result;
    }

    private static DynamicObject getCostAccount(Long costAccountId, String field) {
        // Null or 0 returns without a query.
        if (costAccountId == null || costAccountId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("cal_bd_costaccount", field, new QFilter("id", "=", costAccountId).toArray());
    }
}
