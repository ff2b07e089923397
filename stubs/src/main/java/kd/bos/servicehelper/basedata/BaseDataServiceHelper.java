// Stand-in for the host platform's class of this name: base data visible to an org, read from the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** Rows of the base data matching the filter that the org may use: created by that org when the entity records a creating org. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        List<QFilter> filters = new ArrayList<>(2);
        if (filter != null) {
            filters.add(filter);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (orgId != null && type != null && type.findProperty("createorg") != null) {
            filters.add(new QFilter("createorg", "=", orgId));
        }
        return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
    }
}
