/* Stand-in for the platform's distributed lock: a lock per key within this process, held by one owner at a time. */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, Object> HOLDERS = new HashMap<>();

    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** Another user's session takes the lock (the runner's "lock" command). */
    public static synchronized void holdElsewhere(String key) {
        HOLDERS.put(key, new Object());
    }

    public static synchronized void releaseAll() {
        HOLDERS.clear();
    }

    public boolean tryLock() {
        synchronized (DLock.class) {
            if (HOLDERS.containsKey(key)) {
                return false;
            }
            HOLDERS.put(key, this);
            held = true;
            return true;
        }
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void unlock() {
        synchronized (DLock.class) {
            if (held) {
                HOLDERS.remove(key);
                held = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
