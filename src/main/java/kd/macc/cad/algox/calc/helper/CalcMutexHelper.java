/*
 * Keeps three in-process maps, all guarded by the class lock through the two synchronized methods:
 * the DLock held per cost type, the operation type holding it, and the group it was taken with. A
 * cost type unknown to these maps is released as a single id, with no lock to unlock.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * Exclusive mutexes per cost type between the operations that change its standard costs
 * (calculation, update ...). One cost type is held by one operation at a time; a request for
 * several cost types takes all of them or none. The cost types taken by one request form a group:
 * releasing any of them releases the whole group, so the run that was handed the mutex frees
 * everything its caller took.
 */
public class CalcMutexHelper {

    /**
     * The distributed lock taken for each cost type.
     */
    private static final Map<Long, DLock> LOCKS = new HashMap<>(16);
    /**
     * The operation type that holds each cost type, used in the busy message.
     */
    private static final Map<Long, String> HOLDER_TYPES = new HashMap<>(16);
    /**
     * Every member of a group maps to the same list instance.
     */
    private static final Map<Long, List<Long>> GROUPS = new HashMap<>(16);

    /**
     * Takes the mutex of every cost type for the operation type. Returns null when all were taken,
     * else the message naming the busy cost type and the operation holding it (nothing is taken).
     */
    public static synchronized String checkAndRequireXMutexAll(String type, Collection<Long> costTypeIds) {
        List<Long> group = new ArrayList<>(costTypeIds.size());
        for (Long costTypeId : costTypeIds) {
            // Null and repeated ids are skipped, so each cost type is locked once per request.
            if (costTypeId == null || group.contains(costTypeId)) {
                continue;
            }
            DLock lock = DLock.create("cad_costtype_xmutex_" + costTypeId, type);
            if (!lock.tryLock()) {
                // The holder is known only when the lock was taken through this process's maps.
                // Otherwise the message names the requesting type.
                String holder = HOLDER_TYPES.get(costTypeId);
                // Locks already taken by this request are released, so a failed request leaves
                // nothing held.
                release(group);
                return ResManager.loadKDString("成本类型%1$s正在执行%2$s，请稍后再试。", "CalcMutexHelper_0", "macc-cad-algox",
                        costTypeId, holder == null ? type : holder);
            }
            LOCKS.put(costTypeId, lock);
            HOLDER_TYPES.put(costTypeId, type);
            group.add(costTypeId);
        }
        for (Long costTypeId : group) {
            GROUPS.put(costTypeId, group);
        }
        return null;
    }

    /** Releases the mutexes of the cost types and of every cost type taken together with them. */
    public static synchronized void releaseXMutexAll(String type, Collection<Long> costTypeIds) {
        for (Long costTypeId : costTypeIds) {
            List<Long> group = GROUPS.get(costTypeId);
            // Releasing one member frees its whole group. Later ids of the same group then find no
            // group and release only themselves, with nothing left to unlock.
            release(group == null ? java.util.Collections.singletonList(costTypeId) : new ArrayList<>(group));
        }
    }

    private static void release(List<Long> costTypeIds) {
        for (Long costTypeId : costTypeIds) {
            DLock lock = LOCKS.remove(costTypeId);
            HOLDER_TYPES.remove(costTypeId);
            GROUPS.remove(costTypeId);
            if (lock != null) {
                lock.unlock();
            }
        }
    }
}
