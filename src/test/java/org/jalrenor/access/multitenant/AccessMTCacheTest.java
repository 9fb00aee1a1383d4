/*
 * Checks that AccessMTCache stores values per tenant in a shared CacheClient as JSON under
 * tenant-prefixed keys, and that AccessMTLoadingCache fills misses from a loader or an optional
 * default.
 */
package org.jalrenor.access.multitenant;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.LazyMTCache;
import org.testng.Assert;
import org.testng.annotations.Test;

public class AccessMTCacheTest {

    @Test
    public void testValuesAreKeptPerTenant() {
        CacheClient client = new CacheClient();
        AtomicReference<String> tenant = new AtomicReference<>("t1");
        // The tenant supplier reads an AtomicReference, so the test can switch tenants between
        // calls; stored JSON is read back as a String.
        AccessMTCache<Integer, String> cache = new AccessMTCache<>(client, () -> Optional.ofNullable(tenant.get()),
                "users", json -> JsonUtils.getInstance().readValue(json, String.class), () -> 60L);
        cache.put(1, "a");
        cache.putAll(Map.of(2, "b"));
        tenant.set("t2");
        cache.put(1, "c");
        // The key joins tenant, "jfac", cache name and key with ':', and the value is stored as
        // JSON, so "a" becomes "\"a\"".
        Assert.assertEquals(client.get("t1:jfac:users:1"), "\"a\"");
        Assert.assertEquals(cache.getIfPresent(1), "c");

        // Invalidating under t2 clears only t2's entries; t1's values are still there below.
        cache.invalidateAll();
        Assert.assertNull(cache.getIfPresent(1));
        tenant.set("t1");
        Assert.assertEquals(cache.getAllPresent(List.of(1, 2)), Map.of(1, "a", 2, "b"));

        // With no current tenant, writes and invalidation throw IllegalArgumentException.
        tenant.set(null);
        Assert.assertThrows(IllegalArgumentException.class, () -> cache.put(1, "x"));
        Assert.assertThrows(IllegalArgumentException.class, cache::invalidateAll);
    }

    @Test
    public void testLoadingCacheLoadsOrReturnsDefault() throws Exception {
        // The loader returns null for keys of zero or below, so key 0 has no value.
        LazyMTCache<Integer, String> lazyCache = new LazyMTCache<>(() -> Optional.of("t1"), key -> key > 0 ? "v" + key : null);
        AccessMTLoadingCache<Integer, String> cache = new AccessMTLoadingCache<>(lazyCache, "none");
        Assert.assertEquals(cache.get(1), "v1");
        // Key 0 gets the default "none" in place of a value.
        Assert.assertEquals(cache.getAll(List.of(1, 0)), Map.of(1, "v1", 0, "none"));
        // Without a default, a key with no value is left out of getAll's map.
        Assert.assertEquals(new AccessMTLoadingCache<>(lazyCache).getAll(List.of(1, 0)), Map.of(1, "v1"));
    }
}
