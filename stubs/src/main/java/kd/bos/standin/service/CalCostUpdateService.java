// Stand-in for the inventory-accounting application's cost-update service (fi/cal CalCostUpdateService), reached
// through DispatchServiceHelper.invokeBizService. It answers from the stock balances in the store (cal_balance:
// calorg, costaccount, warehouse, material, matversion, auxprop, configuredcode, tracknumber, project, lot, wbs,
// qty) of the cost accounts whose cost-type mapping (cal_bd_costtypeorg in force) names the cost type, records
// standard-cost changes (cal_stdcostchange) and the stop/start of business-bill syncing (cal_syncbizbill).
package kd.bos.standin.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalCostUpdateService {
    /** Query key of a dimension -> balance field. */
    private static final String[][] DIMS = {{"mversion", "matversion"}, {"assist", "auxprop"}, {"configuredcode", "configuredcode"},
            {"tracknumber", "tracknumber"}, {"project", "project"}, {"lot", "lot"}, {"wbs", "wbs"}};
    private static final String[] RECORD_FIELDS = {"materialid", "matverisoinid", "auxpropid", "elementid", "subelementid", "oldprice",
            "newprice", "project", "tracknumber", "configuredcode", "lot", "wbs", "updatebillid", "effectdate"};

    /**
     * Stock of the cost type matching any of the dimension maps (material, and each other non-empty dimension),
     * summed per material dimensions, accounting org, cost account and warehouse.
     */
    public Map<String, Object> getMaterialQty(Long costTypeId, List<Map<String, Object>> dimensions) {
        if (costTypeId == null || costTypeId == 0L) return fail("成本类型为空");
        Map<Map<String, Object>, BigDecimal> sums = new LinkedHashMap<>();
        Set<String> accounts = accountsOf(costTypeId);
        for (DynamicObject bal : QueryServiceHelper.query("cal_balance",
                "calorg,costaccount,warehouse,material,matversion,auxprop,configuredcode,tracknumber,project,lot,wbs,qty", null)) {
            if (!accounts.contains(bal.getLong("calorg") + "@" + bal.getLong("costaccount")) || bal.getBigDecimal("qty").signum() == 0) continue;
            if (dimensions.stream().noneMatch(d -> matches(bal, d))) continue;
            Map<String, Object> key = new HashMap<>();
            key.put("materialid", bal.getLong("material"));
            key.put("matverisoinid", bal.getLong("matversion"));
            key.put("auxpropid", bal.getLong("auxprop"));
            key.put("configuredcode", bal.getLong("configuredcode"));
            key.put("tracknumber", bal.getLong("tracknumber"));
            key.put("project", bal.getLong("project"));
            key.put("lot", bal.getString("lot") == null ? "" : bal.getString("lot"));
            key.put("wbs", bal.getLong("wbs"));
            key.put("accountorgid", bal.getLong("calorg"));
            key.put("costaccountid", bal.getLong("costaccount"));
            key.put("warehouseid", bal.getLong("warehouse"));
            sums.merge(key, bal.getBigDecimal("qty"), BigDecimal::add);
        }
        HashSet<Map<String, Object>> resultset = new HashSet<>();
        sums.forEach((key, qty) -> {
            Map<String, Object> row = new HashMap<>(key);
            row.put("qty", qty);
            resultset.add(row);
        });
        Map<String, Object> result = ok();
        result.put("resultset", resultset);
        return result;
    }

    /** Records each standard-cost change of the cost type (old and new unit price per element, in effect from effectdate). */
    public Map<String, Object> updateCost(Long costTypeId, Set<Map<String, Object>> changes) {
        if (costTypeId == null || costTypeId == 0L) return fail("成本类型为空");
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> change : changes) {
            if (change.get("materialid") == null || change.get("effectdate") == null) return fail("物料或生效日期为空：" + change);
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cal_stdcostchange");
            rec.set("costtype", costTypeId);
            for (String f : RECORD_FIELDS) rec.set(f, change.get(f));
            records.add(rec);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return ok();
    }

    /** Stops syncing business bills of the materials into the cost type; "time" is the stop time (epoch ms). */
    public Map<String, Object> stopSyncBizBill(Long costTypeId, Set<Long> materialIds) {
        if (costTypeId == null || costTypeId == 0L) return fail("成本类型为空");
        Date now = new Date();
        setSync(costTypeId, materialIds, true, now);
        Map<String, Object> result = ok();
        result.put("time", String.valueOf(now.getTime()));
        return result;
    }

    public Map<String, Object> startSyncBizBill(Long costTypeId, Set<Long> materialIds) {
        if (costTypeId == null || costTypeId == 0L) return fail("成本类型为空");
        setSync(costTypeId, materialIds, false, new Date());
        return ok();
    }

    private static void setSync(Long costTypeId, Collection<Long> materialIds, boolean stopped, Date time) {
        if (materialIds == null || materialIds.isEmpty()) return;
        Map<Long, DynamicObject> rows = new HashMap<>();
        QFilter filter = new QFilter("costtype", "=", costTypeId).and(new QFilter("material", "in", materialIds));
        for (DynamicObject row : BusinessDataServiceHelper.load("cal_syncbizbill", "id", filter.toArray())) rows.put(row.getLong("material"), row);
        for (Long material : materialIds) {
            DynamicObject row = rows.computeIfAbsent(material, m -> BusinessDataServiceHelper.newDynamicObject("cal_syncbizbill"));
            row.set("costtype", costTypeId);
            row.set("material", material);
            row.set("stopped", stopped);
            row.set("changetime", time);
        }
        SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
    }

    /** "calorg@costaccount" of the cost-type mappings in force for the cost type. */
    private static Set<String> accountsOf(Long costTypeId) {
        Date now = new Date();
        QFilter filter = new QFilter("costtype", "=", costTypeId).and(new QFilter("bizstatus", "=", "1"))
                .and(new QFilter("effectdate", "<=", now)).and(new QFilter("invaliddate", ">", now));
        Set<String> accounts = new HashSet<>();
        for (DynamicObject m : QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filter.toArray())) {
            accounts.add(m.getLong("calorg") + "@" + m.getLong("costaccount"));
        }
        return accounts;
    }

    private static boolean matches(DynamicObject bal, Map<String, Object> dims) {
        if (!String.valueOf(dims.get("material")).equals(String.valueOf(bal.getLong("material")))) return false;
        for (String[] d : DIMS) {
            Object v = dims.get(d[0]);
            String text = v == null ? "" : v.toString().trim();
            if (text.isEmpty() || "0".equals(text)) continue;
            if (!text.equals(String.valueOf(bal.get(d[1])).trim())) return false;
        }
        return true;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new HashMap<>();
        r.put("result", "1");
        r.put("msg", "");
        return r;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = new HashMap<>();
        r.put("result", "0");
        r.put("msg", msg);
        return r;
    }
}
