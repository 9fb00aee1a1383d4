/*
 * Declares operations that build tenant contexts from a tenant id, install or load one, and
 * register named String callbacks for tenant additions, removals and property changes.
 */
package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Access to the tenant registry and to the current thread's tenant context.
 */
public interface MultiTenantService {

    boolean isEnabled();

    TenantContext buildTenantContextById(String tenantId);

    /**
     * Unlike buildTenantContextById, declares the checked TenantRegistryException, so callers must
     * handle registry failures themselves.
     */
    TenantContext buildTenantContextByIdUnsafe(String tenantId) throws TenantRegistryException;

    void setTenantContext(TenantContext tenantContext);

    void loadTenantContext(String tenantId);

    void listenToTenantAdded(String name, Consumer<String> callback);

    void listenToTenantRemoved(String name, Consumer<String> callback);

    /**
     * Unlike the added and removed listeners, also takes a set of keys.
     */
    void listenToTenantPropertyChanged(String name, Consumer<String> callback, Set<String> keys);
}
