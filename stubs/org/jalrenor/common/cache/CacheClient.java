// Stand-in for the maker's org.jalrenor.common.cache.CacheClient: an in-memory string cache in place of the distributed one.
package org.jalrenor.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * String keys to string values, kept in this process. The ttl is in SECONDS, as for the
 * distributed cache this stands in for (AccessMTCache hands its expire-after-write value on
 * unchanged): an entry is gone ttl seconds after it was set. A null ttl keeps the entry until it
 * is invalidated; a ttl of zero or less makes it expire at once.
 */
public class CacheClient {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Returns the value, or null when the key is missing or has expired.
     */
    public String get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(System.nanoTime())) {
            // Only this exact entry is dropped, so a value set meanwhile is kept.
            entries.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    /**
     * Returns a map holding every given key; a missing or expired key maps to null.
     */
    public Map<String, String> get(Set<String> keys) {
        Map<String, String> values = new HashMap<>();
        keys.forEach(key -> values.put(key, get(key)));
        return values;
    }

    public void set(String key, String value, Long ttl) {
        entries.put(key, new Entry(value, expiresAt(ttl)));
    }

    public void set(Map<String, String> keyValues, Long ttl) {
        Long expiresAt = expiresAt(ttl);
        keyValues.forEach((key, value) -> entries.put(key, new Entry(value, expiresAt)));
    }

    /**
     * Removes the key and returns whether it held a value that had not expired.
     */
    public boolean invalidate(String key) {
        Entry entry = entries.remove(key);
        return entry != null && !entry.isExpired(System.nanoTime());
    }

    public void invalidateAllWithPrefix(String prefix) {
        entries.keySet().removeIf(key -> key.startsWith(prefix));
    }

    private static Long expiresAt(Long ttlSeconds) {
        return ttlSeconds == null ? null : System.nanoTime() + TimeUnit.SECONDS.toNanos(ttlSeconds);
    }

    /**
     * expiresAtNanos is the System.nanoTime() at which the entry expires, or null for never.
     */
    private record Entry(String value, Long expiresAtNanos) {
        private boolean isExpired(long nowNanos) {
            return expiresAtNanos != null && nowNanos - expiresAtNanos >= 0;
        }
    }
}
