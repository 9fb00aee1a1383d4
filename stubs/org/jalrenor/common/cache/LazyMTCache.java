// Stand-in for the maker's org.jalrenor.common.cache.LazyMTCache: an in-memory cache that loads a missing value through a loader.
package org.jalrenor.common.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jalrenor.common.cache.models.CacheRecord;

/**
 * A value not cached is loaded through the loader and kept until invalidated. A loader result of
 * null is not kept, so that key is loaded again next time.
 */
public class LazyMTCache<K, V> {
    private final Function<? super K, ? extends V> loader;
    private final Map<K, V> values = new ConcurrentHashMap<>();

    public LazyMTCache(Function<? super K, ? extends V> loader) {
        this.loader = loader;
    }

    public CacheRecord<K, V> getValue(K key) {
        // computeIfAbsent keeps nothing when the loader returns null.
        return new CacheRecord<>(key, values.computeIfAbsent(key, loader));
    }

    /**
     * One record for each key, with an empty value where the loader found nothing.
     */
    public List<CacheRecord<K, V>> getValues(Set<K> keys) {
        return keys.stream().map(this::getValue).toList();
    }

    public void invalidate(K key) {
        values.remove(key);
    }

    public void invalidateAll() {
        values.clear();
    }
}
