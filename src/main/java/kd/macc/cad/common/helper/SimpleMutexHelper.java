/*
 * Holds mutex names in one static concurrent set; a name present means held. checkMutexAndLock
 * adds the names built by names() and releaseMuteFromSet removes the same names, so callers must
 * release with the same type, key and object ids they locked with. The set lives in this process
 * only, so it excludes only operations running in the same JVM.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * Named in-process mutexes guarding one kind of operation per cost account (and optionally per
 * object of it). Taking a mutex never waits: a held mutex is reported as a message.
 */
public class SimpleMutexHelper {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /**
     * Takes the mutexes of the operation type for the key and each object id (the key alone when
     * there are none), all or nothing. The flag asks for a blocking wait; callers pass false and
     * it is not honoured. Returns "" when taken, else the message naming the held mutex.
     */
    public static String checkMutexAndLock(String type, boolean wait, Long key, Set<?> objectIds) {
        List<String> taken = new ArrayList<>();
        for (String name : names(type, key, objectIds)) {
            // add returns false when the name is already present, which is the held case.
            if (!HELD.add(name)) {
                // Rolls back the names this call added so no partial lock remains; names held by
                // others stay, since only the taken list is removed.
                HELD.removeAll(taken);
                // The message names the operation type, not the object that collided.
                return String.format(ResManager.loadKDString("当前数据正在执行操作“%s”，请稍后再试。", "SimpleMutexHelper_0", "macc-cad-common"), type);
            }
            taken.add(name);
        }
        return "";
    }

    /** Releases what checkMutexAndLock took for the same arguments. */
    public static void releaseMuteFromSet(String type, boolean wait, Long key, Set<?> objectIds) {
        // Removes the names whoever added them, so releasing twice or without a lock just drops
        // whatever is present.
        HELD.removeAll(names(type, key, objectIds));
    }

    /** Releases the exclusive mutex of the group and key; a mutex not held is ignored. */
    public static void releaseXMutex(String group, String key) {
        // The name is group#key, the same form a lock taken with no object ids gets.
        HELD.remove(group + "#" + key);
    }

    private static Collection<String> names(String type, Long key, Set<?> objectIds) {
        List<String> names = new ArrayList<>();
        if (objectIds == null || objectIds.isEmpty()) {
            // e.g. type calc, key 5 and no objects give calc#5, while objects 8 and 9 give
            // calc#5#8 and calc#5#9, so object locks do not clash with the key-only lock.
            names.add(type + "#" + key);
        } else {
            for (Object id : objectIds) {
                names.add(type + "#" + key + "#" + id);
            }
        }
        return names;
    }
}
