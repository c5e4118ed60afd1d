/*
 * Thin wrapper over the platform's distributed sessionless cache. Every method fetches the region
 * anew, and all keys share the customRegion region, so keys must be unique across callers.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存
 */
public class CacheHelper {
    private static final String REGION = "customRegion";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static String get(String key) {
        return cache().get(key);
    }

    public static void put(String key, String value, int timeoutSeconds) {
        cache().put(key, value, timeoutSeconds);
    }

    public static void remove(String key) {
        cache().remove(key);
    }

    /**
     * 清空集合缓存的全部值
     */
    public static void removeAllSetValues(String setKey) {
        // Removes the whole entry under setKey, the same as remove.
        cache().remove(setKey);
    }
}
