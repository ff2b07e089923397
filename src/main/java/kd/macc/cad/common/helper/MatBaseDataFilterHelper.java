/*
 * Builds the filter of material base-data rows that a set of orgs may use.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Visibility of material base data (e.g. bd_materialmftinfo) under the base-data control
 * strategy: a row is used by the org it is assigned to (useorg) or, when shared globally
 * (ctrlstrategy "5"), by every org.
 */
public class MatBaseDataFilterHelper {

    public static final String CTRL_GLOBAL_SHARE = "5";

    /** The filter of the rows the orgs may use; null (no restriction) when no org is given. */
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entity) {
        // Callers must treat null as applying no org restriction at all.
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("useorg", "in", orgIds);
        // The or lets a globally shared row pass whatever its useorg. Orgs [1,2] therefore match
        // useorg 1, useorg 2, or any row with ctrlstrategy "5".
        return filter.or(new QFilter("ctrlstrategy", "=", CTRL_GLOBAL_SHARE));
    }
}
