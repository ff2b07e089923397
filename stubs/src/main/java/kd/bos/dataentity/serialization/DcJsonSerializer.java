// Stand-in for the host platform's class of this name: turns a JSON map back into a bean of the registered bean
// types (the type named by "_Type_", else the first one), through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        if (map == null || types.isEmpty()) {
            return null;
        }
        Object named = map.get("_Type_");
        String typeName = named != null ? named.toString() : types.get(0).getName();
        Class<?> cls = OrmUtils.beanClass(typeName);
        if (cls == null) {
            throw new IllegalStateException("no bean type " + typeName + " registered for deserializing");
        }
        return JSON.parseObject(JSON.toJSONString(map), cls);
    }
}
