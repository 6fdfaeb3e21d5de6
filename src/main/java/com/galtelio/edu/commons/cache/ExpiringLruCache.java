/*
 * LRU cache whose entries carry an expiry time on the uptime clock. putWithTtl stores the value
 * with now plus the TTL, and getIfFresh returns it only until that moment, removing the entry on
 * the first late read. getInstance gives one process-wide String-to-Object instance.
 */
package com.galtelio.edu.commons.cache;

import android.os.SystemClock;
import android.support.v4.util.LruCache;

public class ExpiringLruCache<K, V> extends LruCache<K, ExpiringLruCache<K, V>.ExpiringValue> {

    private static ExpiringLruCache<String, Object> instance;

    public synchronized static ExpiringLruCache<String, Object> getInstance() {
        if (instance == null) {
            // sizeOf is not overridden, so each entry counts as 1 and the shared instance keeps at
            // most 100 entries.
            instance = new ExpiringLruCache<>(100);
        }
        return instance;
    }

    public ExpiringLruCache(int maxSize) {
        super(maxSize);
    }

    public final V putWithTtl(K key, V value, long msUntilExpiry) {
        // Uptime does not advance during deep sleep, so the TTL counts awake time only. Stored at
        // 5000 with a TTL of 3000, an entry is still fresh when read at 8000 and expired at 8001.
        super.put(key, new ExpiringValue(value, SystemClock.uptimeMillis() + msUntilExpiry));
        return value;
    }

    public final V getIfFresh(K key) {
        ExpiringValue e = super.get(key);
        if (e == null) return null;
        if (SystemClock.uptimeMillis() > e.expiresAt) {
            // sorry, old timer
            super.remove(key);
            return null;
        }
        return e.value;
    }

    protected class ExpiringValue {
        private V value;
        private long expiresAt;
        public ExpiringValue(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

    }
}
