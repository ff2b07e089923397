// Stand-in for the host platform's class of this name: deletes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Map<String, Object>> rows = Query.headers(entity, filters, null);
        for (Map<String, Object> row : rows) Store.remove(entity, row.get("id"));
        return rows.size();
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (Store.remove(type.getName(), pk)) n++;
        }
        return n;
    }
}
