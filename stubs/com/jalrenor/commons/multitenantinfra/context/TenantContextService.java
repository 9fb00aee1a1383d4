// Stand-in for the maker's com.jalrenor.commons.multitenantinfra.context.TenantContextService: the current thread's tenant context.
package com.jalrenor.commons.multitenantinfra.context;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Optional;

/**
 * Each thread has its own tenant context, none until one is set.
 */
public class TenantContextService {
    private final ThreadLocal<TenantContext> current = new ThreadLocal<>();

    public TenantContext getTenantContext() throws TenantRegistryException {
        TenantContext tenantContext = current.get();
        if (tenantContext == null) {
            throw new TenantRegistryException("No tenant context is set for this thread");
        }
        return tenantContext;
    }

    public Optional<TenantContext> getOptionalTenantContext() {
        return Optional.ofNullable(current.get());
    }

    /**
     * Setting null clears the context.
     */
    public void setTenantContext(TenantContext tenantContext) {
        current.set(tenantContext);
    }

    public void clearTenantContext() {
        current.remove();
    }
}
