/* Stand-in for the platform's distributed cache: one in-process map a region, with time-outs. */
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public String get(String key) {
        Object[] entry = values.get(key);
        if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void put(String key, String value) {
        values.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public void remove(String key) {
        values.remove(key);
    }

    public synchronized long inc(String key) {
        String now = get(key);
        long next = (now == null ? 0L : Long.parseLong(now)) + 1;
        put(key, String.valueOf(next));
        return next;
    }

    public void clear() {
        values.clear();
    }
}
