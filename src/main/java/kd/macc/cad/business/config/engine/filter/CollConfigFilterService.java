/*
 * Turns each config's stored filter condition into QFilters on its source bill. The JSON is parsed
 * into a FilterCondition, built against the metadata of the config's source bill, and the
 * resulting QFilter is added when the build produces one.
 */
package kd.macc.cad.business.config.engine.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集配置的源单过滤条件：配置字段 filtercondition 存源单上的过滤条件（FilterCondition 的 JSON）
 */
public class CollConfigFilterService {

    public Map<Long, List<QFilter>> getCollConfigFilterMap(List<DynamicObject> configs) {
        Map<Long, List<QFilter>> filterMap = new HashMap<>(16);
        for (DynamicObject config : configs) {
            List<QFilter> filters = new ArrayList<>(4);
            String condition = config.getString("filtercondition");
            if (!CadEmptyUtils.isEmpty(condition)) {
                FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(config.getString("sourcebill.id")),
                        JSON.parseObject(condition, FilterCondition.class));
                // The filter object is read only after this build has run.
                builder.buildFilter(false);
                if (builder.getFilterObject().getQFilter() != null) {
                    filters.add(builder.getFilterObject().getQFilter());
                }
            }
            // A config without a condition still gets an empty list, so callers find an entry for
            // every config id.
            filterMap.put(config.getLong("id"), filters);
        }
        return filterMap;
    }
}
