package org.jalrenor.access.common;

import com.google.common.cache.Cache;

import java.util.function.UnaryOperator;

/**
 * A Guava cache with a few map-style operations on top.
 */
public interface EnrichedCache<K, V> extends Cache<K, V> {

    boolean isCached(K key);

    /**
     * Returns a boolean, unlike Guava's void invalidate, which this interface also inherits.
     */
    boolean remove(K key);

    V removeValue(K key);

    void compute(K key, UnaryOperator<V> remappingFunction);
}
