/*
 * Implements a Guava-style cache whose entries live in an external CacheClient, scoped per tenant.
 * Each key is turned into a string of the form tenantId:jfac:cacheName:key and each value into a
 * string through the CacheConverters, and reads convert back with the string-to-value converter.
 * The tenant is taken from the supplier on every operation, so one instance serves whichever
 * tenant the current context supplies, and a missing tenant fails the call with
 * IllegalArgumentException. Writes read the expiry supplier at write time, and invalidateAll
 * deletes by the tenant and cache prefix.
 */
package org.jalrenor.access.multitenant;

import com.google.common.cache.AbstractCache;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.EnrichedCache;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.models.CacheConverters;

/**
 * Map style tenant aware cache using an external distributed external cache client.
 */
@Slf4j
public class AccessMTCache<K, V> extends AbstractCache<K, V> implements EnrichedCache<K, V> {
    public static final String TENANT_ID_NOT_PROVIDED = "Tenant ID not provided";
    private final CacheClient cacheClient;
    private final Supplier<@NonNull Optional<String>> tenantIdSupplier;
    private final String cacheName;
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * Read on every put or putAll, so a changed expiry applies to later writes without rebuilding
     * the cache.
     */
    private final Supplier<Long> expireAfterWriteSupplier;
    private final CacheConverters<K, V> cacheConverters;

    public AccessMTCache(CacheClient cacheClient,
                         Supplier<@NonNull Optional<String>> tenantIdSupplier, String cacheName,
                         Function<String, V> valueDeserializer, Supplier<Long> expireAfterWriteSupplier) {
        // Default converters: the key's toString is prefixed by tenant and cache name, and values
        // go to JSON; for tenant "t1", cache "users" and key 42 the stored key is
        // "t1:jfac:users:42".
        this(cacheClient, tenantIdSupplier, cacheName,
                expireAfterWriteSupplier,
                CacheConverters.<K, V>builder()
                        .keyToStringConverter(((Function<Object, String>) Object::toString)
                                .andThen(key -> convertToMtKey(tenantIdSupplier, cacheName,key)))
                        .valueToStringConverter(value -> Objects.requireNonNull(jsonUtils).writeValueAsString(value))
                        .stringToValueConverter(valueDeserializer)
                        .build());
    }

    private static String convertToMtKey(
            Supplier<@NonNull Optional<String>> tenantIdSupplier,
            String cacheName,
            String key) {
        return tenantIdSupplier
                .get()
                .orElseThrow(() -> new IllegalArgumentException(TENANT_ID_NOT_PROVIDED))
                + ":jfac:" + cacheName + ":" + key;
    }

    public AccessMTCache(CacheClient cacheClient,
                         Supplier<@NonNull Optional<String>> tenantIdSupplier, String cacheName,
                         Supplier<Long> expireAfterWriteSupplier,
                         CacheConverters<K, V> cacheConverters) {
        this.cacheClient = cacheClient;
        this.tenantIdSupplier = tenantIdSupplier;
        this.cacheName = cacheName;
        this.expireAfterWriteSupplier = expireAfterWriteSupplier;
        this.cacheConverters = cacheConverters;
    }

    @Override
    @Nullable
    public V getIfPresent(Object key) {
        // The cast is unchecked; with the default converter the key is only used through toString.
        String result = getCached((K) key);
        if (result == null) {
            return null;
        }
        return cacheConverters.getStringToValueConverter().apply(result);
    }

    @Nullable
    private String getCached(K key) {
        String contextAwareKey = convertKey(key);
        log.debug("get key: {}", contextAwareKey);
        String result = cacheClient.get(contextAwareKey);
        if (result == null) {
            log.debug("key not found: {}", contextAwareKey);
            return null;
        }
        return result;
    }

    private String convertKey(K key) {
        return cacheConverters.getKeyToStringConverter().apply(key);
    }

    @Override
    public ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
        // Maps each stored key back to the caller's key so results come back under the original
        // keys; if two given keys convert to the same string, Collectors.toMap throws
        // IllegalStateException.
        Map<String, K> ctxAwareKeysToOriginal = StreamSupport.stream(keys.spliterator(), false)
                .collect(Collectors.toMap(key -> convertKey((K) key), key -> (K) key));
        log.debug("get keys: {}", ctxAwareKeysToOriginal.keySet());
        Map<String, String> ctxAwareCachedKeyValMap = cacheClient.get(ctxAwareKeysToOriginal.keySet());
        Map<K, V> results = new HashMap<>();
        for (Map.Entry<String, String> entry : ctxAwareCachedKeyValMap.entrySet()) {
            String ctxAwareKey = entry.getKey();
            // Keys the client returns with a null value are treated as misses and left out, as are
            // keys it does not return at all.
            if (entry.getValue() == null) {
                log.debug("key not found: {}", ctxAwareKey);
                continue;
            }
            results.put(ctxAwareKeysToOriginal.get(ctxAwareKey), cacheConverters.getStringToValueConverter().apply(entry.getValue()));
        }
        return ImmutableMap.copyOf(results);
    }

    @Override
    public void put(K key, V value) {
        String contextAwareKey = convertKey(key);
        log.debug("set key: {}", contextAwareKey);
        cacheClient.set(contextAwareKey, cacheConverters.getValueToStringConverter().apply(value),
                expireAfterWriteSupplier.get());
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Two entries whose keys convert to the same string make toMap throw before anything is
        // written; the whole batch shares one expiry value.
        Map<String, String> ctxAwareKeyValMap = m.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> convertKey(entry.getKey()),
                        entry -> cacheConverters.getValueToStringConverter().apply(entry.getValue())));
        log.debug("set keys: {}", ctxAwareKeyValMap);
        cacheClient.set(ctxAwareKeyValMap, expireAfterWriteSupplier.get());
    }

    /**
     * invalidateAll deletes only keys that start with this string, which the first constructor's
     * converter always produces.
     */
    private String getKeyPrefix() {
        return getTenantId() + ":jfac:" + cacheName + ":";
    }

    private String getTenantId() {
        return tenantIdSupplier.get().orElseThrow(() -> new IllegalArgumentException(TENANT_ID_NOT_PROVIDED));
    }

    @Override
    public void invalidate(Object key) {
        remove((K) key);
    }

    @Override
    public void invalidateAll() {
        // Resolved for the log line; getKeyPrefix asks the supplier again.
        String tenantId = getTenantId();
        log.debug("invalidate all for tenant id: {}", tenantId);
        cacheClient.invalidateAllWithPrefix(getKeyPrefix());
    }

    @Override
    public boolean isCached(K key) {
        return getCached(key) != null;
    }

    @Override
    public boolean remove(K key) {
        String contextAwareKey = convertKey(key);
        log.debug("invalidate key: {}", contextAwareKey);
        return cacheClient.invalidate(contextAwareKey);
    }

    @Override
    public V removeValue(K key) {
        // Read and delete are separate client calls, so the returned value is whatever was stored
        // at the read.
        V value = getIfPresent(key);
        invalidate(key);
        return value;
    }

    @Override
    public void compute(K key, UnaryOperator<V> remappingFunction) {
        // The function receives null when the key is absent, and its result is written back with a
        // fresh expiry; nothing holds the entry between the read and the put.
        V value = getIfPresent(key);
        V updated = remappingFunction.apply(value);
        put(key, updated);
    }
}
