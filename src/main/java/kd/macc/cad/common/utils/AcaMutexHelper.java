/*
 * Takes and frees a distributed lock per operation and cost account. requireMutex keeps each lock
 * it obtains in a static map under its key. releaseMutex takes the lock back out and unlocks it,
 * so the release must come from the same process, with the same operation and key.
 */
package kd.macc.cad.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.macc.cad.common.enums.AcaMutexEnum;

/**
 * Mutex of an actual-costing operation on one key (a cost account).
 */
public class AcaMutexHelper {
    /**
     * Shared by all threads, hence concurrent. A lock enters the map only after tryLock succeeded.
     */
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    /** Takes the mutex: null when taken, else the message telling the operation is already running. */
    public static String requireMutex(AcaMutexEnum mutex, Long key) {
        String lockKey = lockKey(mutex, key);
        DLock lock = DLock.create(lockKey, mutex.getName());
        if (!lock.tryLock()) {
            return ResManager.loadKDString("当前成本账户正在执行%s，请稍后再试。", "AcaMutexHelper_0", "macc-cad-common", mutex.getName());
        }
        HELD.put(lockKey, lock);
        return null;
    }

    public static void releaseMutex(AcaMutexEnum mutex, Long key) {
        // Removing first means a second release, or one with no matching take, finds nothing and
        // does nothing.
        DLock lock = HELD.remove(lockKey(mutex, key));
        if (lock != null) {
            lock.unlock();
        }
    }

    private static String lockKey(AcaMutexEnum mutex, Long key) {
        return "aca_mutex_" + mutex.getKey() + "_" + key;
    }
}
