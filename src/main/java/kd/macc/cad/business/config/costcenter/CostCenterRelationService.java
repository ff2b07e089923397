/*
 * Loads the cost-center mapping rows of the given centers and indexes them by source type and
 * source data id. Only rows whose effective range overlaps one of the import date scopes are kept.
 */
package kd.macc.cad.business.config.costcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本中心映射（cad_costcentermap：成本中心 costcenter，来源类型 srctype，来源数据 srcdata，生效/失效日期）
 */
public class CostCenterRelationService {

    /**
     * 成本中心的来源数据：key “来源类型@来源数据id”，value 映射行（effectdate、expdate、costcenter）。
     * 只取给定成本中心的映射；给了引入范围日期时，只取与范围有交集的映射。
     */
    public Map<String, List<DynamicObject>> getCostCenterSourceDataMap(Long[] costCenterIds, List<Map<String, Date>> importScopeDate) {
        Map<String, List<DynamicObject>> sourceDataMap = new HashMap<>(16);
        // All mapping rows of the given centers are loaded; the date check then runs in memory on
        // each row.
        QFilter filter = new QFilter("costcenter", "in", Arrays.asList(costCenterIds));
        DynamicObject[] rows = BusinessDataServiceHelper.load("cad_costcentermap", "costcenter,srctype,srcdata,effectdate,expdate",
                new QFilter[]{filter});
        for (DynamicObject row : rows) {
            if (!inScope(row, importScopeDate)) {
                continue;
            }
            // One source can map under several rows, for example for two date ranges, so each
            // "srctype@id" key holds a list.
            sourceDataMap.computeIfAbsent(row.getString("srctype") + "@" + row.getLong("srcdata"), k -> new ArrayList<>(2)).add(row);
        }
        return sourceDataMap;
    }

    private static boolean inScope(DynamicObject row, List<Map<String, Date>> scopes) {
        // Without scopes every row is kept.
        if (scopes == null || scopes.isEmpty()) {
            return true;
        }
        Date effect = row.getDate("effectdate");
        Date exp = row.getDate("expdate");
        for (Map<String, Date> scope : scopes) {
            Date start = scope.get("startdate");
            Date end = scope.get("enddate");
            // A row overlaps a scope when it takes effect on or before the scope end and expires
            // strictly after the scope start, with any null bound counting as open. For example,
            // effect on day 10 and expiry on day 20 overlaps a scope of days 15 to 30, but not one
            // starting on day 20.
            if ((end == null || effect == null || !effect.after(end)) && (start == null || exp == null || exp.after(start))) {
                return true;
            }
        }
        return false;
    }
}
