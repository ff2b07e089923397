package kd.macc.cad.business.config.engine.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集配置的源单过滤条件：配置字段 filtercondition 存条件行 JSON 数组，
 * 每行 {"field":源单字段,"op":比较符,"value":值}，各行之间为“且”。
 */
public class CollConfigFilterService {

    public Map<Long, List<QFilter>> getCollConfigFilterMap(List<DynamicObject> configs) {
        Map<Long, List<QFilter>> filterMap = new HashMap<>(16);
        for (DynamicObject config : configs) {
            List<QFilter> filters = new ArrayList<>(4);
            String condition = config.getString("filtercondition");
            if (!CadEmptyUtils.isEmpty(condition)) {
                JSONArray rows = JSON.parseArray(condition);
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    filters.add(new QFilter(row.getString("field"), row.getString("op"), row.get("value")));
                }
            }
            filterMap.put(config.getLong("id"), filters);
        }
        return filterMap;
    }
}
