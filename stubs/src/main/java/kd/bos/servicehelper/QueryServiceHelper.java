// Stand-in for the host platform's class of this name: flat queries over the in-memory store (see
// kd.bos.standin.Query): rows keyed by alias, else by the dotted text; a bare reference column gives the id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    private static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query.Result r = Query.select(entity, selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) row.set(r.names.get(i), values[i]);
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.headers(entity, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : Query.headers(entity, filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) break;
            ids.add(row.get("id"));
        }
        return ids;
    }

    /**
     * algoKey is ignored in this stub.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        Query.Result r = Query.select(entity, selectFields, filters, orderBy, -1);
        return DataSet.build(r.names, null, r.rows);
    }
}
