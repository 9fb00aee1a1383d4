package org.jalrenor.access.multitenant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Class to manage limit per tenant. This class can be used to set a different max limit per tenant.
 */
public class TenantAwareLimitHandler {
    private final Map<String, MetricSemaphore> semaphoreMap = new ConcurrentHashMap<>();
    private final Map<String, Integer> tenantMaxPoolSize = new ConcurrentHashMap<>();
    private final int defaultMaxPoolSize;

    public TenantAwareLimitHandler(int defaultMaxPoolSize) {
        this.defaultMaxPoolSize = defaultMaxPoolSize;
    }

    /**
     * Set a custom max pool size for the tenant
     * @param tenantId - the tenant id
     * @param maxPoolSize - the max pool size
     */
    public void setMaxPoolSize(String tenantId, int maxPoolSize) {
        tenantMaxPoolSize.put(tenantId, maxPoolSize);
        // The size is stored before the semaphore is dropped, so the next tryAcquire rebuilds it
        // with the new limit.
        semaphoreMap.remove(tenantId);
    }

    /**
     * Reset the max pool size of the tenant to the default value
     * @param tenantId - the tenant id
     */
    public void resetMaxPoolSize(String tenantId) {
        tenantMaxPoolSize.remove(tenantId);
        semaphoreMap.remove(tenantId);
    }

    /**
     * Try to acquire a lock for the tenant.
     * @param tenantId - the tenant id
     * @return - the lock for the tenant
     */
    public MetricSemaphore.Lock tryAcquire(String tenantId) {
        // Semaphores are created lazily on a tenant's first request, sized from the tenant
        // override or else the default.
        return semaphoreMap.computeIfAbsent(tenantId, k -> new MetricSemaphore(tenantMaxPoolSize.getOrDefault(tenantId, defaultMaxPoolSize))).tryAcquire();
    }

    /**
     * Get the metrics for all tenants
     * @return - a map of tenant id to a metric
     */
    public Map<String, MetricSemaphore.Metric> getMetrics() {
        // Only tenants with a live semaphore appear, so a tenant whose size was just set or reset
        // is missing until its next tryAcquire.
        return semaphoreMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMetric()));
    }
}
