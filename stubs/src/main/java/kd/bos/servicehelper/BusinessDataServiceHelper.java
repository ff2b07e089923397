// Stand-in for the host platform's class of this name: whole objects loaded from the in-memory store (copies;
// references load when read). An object matches filters when one of its entry rows does. Missing ids give null
// (single loads) or are left out (array and map loads).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = byId(type.getName(), pk);
            if (o != null) list.add(o);
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored here, so every property is loaded, while the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : Query.headers(entity, filters, orderBy)) {
            list.add(DynamicObject.fromRaw(Store.type(entity), row));
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return byId(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return byId(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return byId(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return byId(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return byId(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    /** The objects found, keyed by their id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = byId(entity, pk);
            if (o != null) map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** Loads the referenced objects of each object from their ids. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) ((DynamicObject) o).loadReferences();
        }
    }

    private static DynamicObject byId(String entity, Object pk) {
        Map<String, Object> row = Store.row(entity, pk);
        return row == null ? null : DynamicObject.fromRaw(Store.type(entity), row);
    }
}
