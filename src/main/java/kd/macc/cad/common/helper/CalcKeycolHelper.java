/*
 * Reads the calckeyfield parameter for one org, cost account and app and flattens it into an
 * ordered set of distinct column names.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Costing key columns of a cost account: the system parameter calckeyfield (cad_sysparam of the
 * org, cost account and app), a text such as ",material,assist,lot,".
 */
public class CalcKeycolHelper {

    /** The configured key column names in their order; empty when nothing is configured. */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String app) {
        Set<String> keyCols = new LinkedHashSet<>();
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("appnum", "=", app);
        // Several matching rows are merged; for example ",material,lot," and ",lot,wbs," give
        // material, lot, wbs.
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "calckeyfield", filter.toArray())) {
            String text = row.getString("calckeyfield");
            // A row without a value adds nothing.
            if (text == null) {
                continue;
            }
            for (String col : text.split(",")) {
                // Blank pieces left by leading or trailing commas are dropped, and names are
                // trimmed.
                if (!col.trim().isEmpty()) {
                    keyCols.add(col.trim());
                }
            }
        }
        return keyCols;
    }
}
