package org.jalrenor.access.multitenant;

import com.google.common.cache.AbstractLoadingCache;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.CheckForNull;

import org.jalrenor.common.cache.LazyMTCache;
import org.jalrenor.common.cache.models.CacheRecord;

/**
 * Guava LoadingCache view over LazyMTCache. Absent values become defaultValue, which is null with
 * the one-argument constructor; getAll then leaves those keys out.
 */
public class AccessMTLoadingCache<K, V> extends AbstractLoadingCache<K, V> {
    private final LazyMTCache<K,V> delegate;
    private final V defaultValue;

    public AccessMTLoadingCache(LazyMTCache<K,V> delegate) {
        this(delegate, null);
    }

    public AccessMTLoadingCache(LazyMTCache<K,V> delegate, V defaultValue) {
        this.delegate = delegate;
        this.defaultValue = defaultValue;
    }

    @Override
    public V get(K key) throws ExecutionException {
        return this.delegate.getValue(key).value().orElse(defaultValue);
    }

    @Override
    public ImmutableMap<K, V> getAll(Iterable<? extends K> keys) throws ExecutionException {
        // Keys are deduplicated into a Set first. toImmutableMap still throws if the delegate
        // returns two records with the same key.
        Collection<CacheRecord<K, V>> records = this.delegate.getValues(StreamSupport.stream(keys.spliterator(), false).collect(Collectors.toSet()));
        // Keys whose value is absent with no default are left out, since the map cannot hold null.
        return records.stream().filter(v -> v.value().isPresent() || defaultValue != null)
                .collect(ImmutableMap.toImmutableMap(CacheRecord::key, v -> v.value().orElse(defaultValue)));
    }

    @CheckForNull
    @Override
    public V getIfPresent(Object key) {
        // Always throws, so callers must use get or getAll.
        throw new UnsupportedOperationException("getIfPresent is not supported on redis cache");
    }

    @Override
    public void invalidate(Object key) {
        this.delegate.invalidate((K) key);
    }

    @Override
    public void invalidateAll() {
        this.delegate.invalidateAll();
    }
}
