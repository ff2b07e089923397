/*
 * Reads the import date scope from the cost system parameters of one org, cost account and app,
 * turning each parameter row that sets a start or end date into a map with keys startdate and
 * enddate.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本系统参数（cad_sysparam）
 */
public class SysParamHelper {

    /** 引入范围日期：参数 importstartdate、importenddate，均未设置时为空（不限） */
    public static List<Map<String, Date>> getImportScopeDate(Long orgId, long costAccountId, String appnum) {
        List<Map<String, Date>> scopes = new ArrayList<>(1);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("appnum", "=", appnum);
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "importstartdate,importenddate", new QFilter[]{filter})) {
            // A row with neither date sets no limit and is skipped, so an empty list means
            // unrestricted.
            if (row.getDate("importstartdate") == null && row.getDate("importenddate") == null) {
                continue;
            }
            Map<String, Date> scope = new HashMap<>(2);
            // One of the two dates may still be null, leaving the scope open on that side.
            scope.put("startdate", row.getDate("importstartdate"));
            scope.put("enddate", row.getDate("importenddate"));
            scopes.add(scope);
        }
        return scopes;
    }
}
