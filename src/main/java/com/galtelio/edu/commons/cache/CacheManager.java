/*
 * Keeps the directory and size for the shared BitmapCache and lazily builds that single instance
 * on first request. It also hands out the shared expiring memory cache.
 */
package com.galtelio.edu.commons.cache;

import java.io.File;

public class CacheManager {

    private static File cacheDir;
    private static int cacheSize;
    private static BitmapCache cache;

    public static void init(File cacheDir, int cacheSize) {
        CacheManager.cacheDir = cacheDir;
        CacheManager.cacheSize = cacheSize;
    }

    public static ExpiringLruCache<String, Object> getMemoryCache() {
        return ExpiringLruCache.getInstance();
    }

    public static synchronized BitmapCache getBitmapCache() {
        if (cache == null) {
            // init must run before the first getBitmapCache call; once the cache exists, a later
            // init has no effect on it.
            if (cacheDir == null) {
                throw new RuntimeException("请先调用CacheManager.init:(Ljava/lang/File; Ljava/lang/Integer;)V");
            }
            cache = new BitmapCache(cacheDir, cacheSize);
        }
        return cache;
    }

}
