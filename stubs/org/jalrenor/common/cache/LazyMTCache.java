// Stand-in for the maker's org.jalrenor.common.cache.LazyMTCache: an in-memory per-tenant cache that loads a missing value through a loader.
package org.jalrenor.common.cache;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jalrenor.common.cache.models.CacheRecord;

/**
 * Values are kept per tenant and key; every call acts on the current tenant's values. A value not
 * cached is loaded through the loader and kept until invalidated. A loader result of null is not
 * kept, so that key is loaded again next time.
 */
public class LazyMTCache<K, V> {
    private final Supplier<Optional<String>> tenantIdSupplier;
    private final Function<? super K, ? extends V> loader;
    private final Map<String, Map<K, V>> values = new ConcurrentHashMap<>();

    public LazyMTCache(Supplier<Optional<String>> tenantIdSupplier, Function<? super K, ? extends V> loader) {
        this.tenantIdSupplier = tenantIdSupplier;
        this.loader = loader;
    }

    private Map<K, V> tenantValues() {
        String tenantId = tenantIdSupplier.get()
                .orElseThrow(() -> new IllegalArgumentException("Tenant ID not provided"));
        return values.computeIfAbsent(tenantId, id -> new ConcurrentHashMap<>());
    }

    public CacheRecord<K, V> getValue(K key) {
        // computeIfAbsent keeps nothing when the loader returns null.
        return new CacheRecord<>(key, tenantValues().computeIfAbsent(key, loader));
    }

    /**
     * One record for each key, with an empty value where the loader found nothing.
     */
    public List<CacheRecord<K, V>> getValues(Set<K> keys) {
        return keys.stream().map(this::getValue).toList();
    }

    public void invalidate(K key) {
        tenantValues().remove(key);
    }

    public void invalidateAll() {
        tenantValues().clear();
    }
}
