// Stand-in for the host platform's class of this name: numbers new bills (coding rules) from the in-memory store.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {
    /** Entity -> {its row list in the store, the last number handed out}; a new seed (new row list) starts afresh. */
    private static final Map<String, Object[]> LAST = new HashMap<>();

    /**
     * count numbers "<ENTITY>-000001" ... for the entity: the sequence continues after the highest one already stored
     * (in the entity's billno or number field) or handed out for this store.
     */
    public static synchronized String[] getBatchNumber(String entity, DynamicObject dataObj, Object orgId, int count) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String field = type != null && type.findProperty("billno") != null ? "billno" : "number";
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-";
        List<Map<String, Object>> rows = Store.rows(entity);
        Object[] handedOut = LAST.get(entity);
        long last = handedOut != null && handedOut[0] == rows ? (Long) handedOut[1] : 0L;
        for (DynamicObject row : QueryServiceHelper.query(entity, field, null)) {
            String no = row.getString(field);
            if (no != null && no.startsWith(prefix) && no.substring(prefix.length()).matches("\\d+")) {
                last = Math.max(last, Long.parseLong(no.substring(prefix.length())));
            }
        }
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", ++last);
        }
        LAST.put(entity, new Object[]{rows, last});
        return numbers;
    }

    /** One number, as getBatchNumber. */
    public static String getNumber(String entity, DynamicObject dataObj, String orgId) {
        return getBatchNumber(entity, dataObj, orgId, 1)[0];
    }
}
