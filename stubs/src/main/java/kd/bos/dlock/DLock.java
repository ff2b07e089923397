// Stand-in for the host platform's class of this name: a named lock, held in this process. A lock is held by the
// DLock object that took it (not reentrant across objects; any thread may release it).
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HOLDERS = new HashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key);
    }

    public void lock() {
        synchronized (HOLDERS) {
            while (HOLDERS.containsKey(key) && HOLDERS.get(key) != this) {
                try {
                    HOLDERS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted waiting for lock " + key, e);
                }
            }
            HOLDERS.put(key, this);
        }
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            if (holder != null && holder != this) {
                return false;
            }
            HOLDERS.put(key, this);
            return true;
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
