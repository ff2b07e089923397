/*
 * Checks one lock record keyed by object, lock group and entity and hands back its holder's user
 * id in a map, so callers test for emptiness to learn whether the object is free.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 网络互斥（bos_datalock：被锁对象 objectid、锁组 groupid、实体 entitykey、加锁人 userid）
 */
public class PermissionHelper {

    /** 对象被加锁时返回加锁人 userid，未加锁返回空 Map */
    public static Map<String, String> getLockInfo(String objId, String lockGroup, String entity) {
        Map<String, String> lockInfo = new HashMap<>(2);
        QFilter filter = new QFilter("objectid", "=", objId);
        filter.and("groupid", "=", lockGroup);
        filter.and("entitykey", "=", entity);
        // All three keys must match; queryOne yields one row at most, so a single holder is
        // reported.
        DynamicObject lock = QueryServiceHelper.queryOne("bos_datalock", "userid", new QFilter[]{filter});
        if (lock != null) {
            // The user id is stored as a decimal string under the key userid.
            lockInfo.put("userid", String.valueOf(lock.getLong("userid")));
        }
        return lockInfo;
    }
}
