/*
 * Bridges tenant-added notifications into Spring events: the constructor registers a callback with
 * MultiTenantService under the TENANT_ADDED key, and each callback builds the new tenant's
 * context, makes it current, then publishes a TenantAddedEvent.
 */
package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TenantAddedHandler {
    private final ApplicationEventPublisher publisher;
    private final MultiTenantService multiTenantService;

    public static final String TENANT_ADDED = "Tenant added";
    public static final String TENANT_DELETED = "Tenant deleted";

    public TenantAddedHandler(MultiTenantService multiTenantService, ApplicationEventPublisher publisher) {
        this.publisher = publisher;
        this.multiTenantService = multiTenantService;
        // Registering here means the callback is in place as soon as the bean is constructed.
        multiTenantService.listenToTenantAdded(TENANT_ADDED, this::notifyOnTenantAdded);
    }

    /**
     * This method is called when a new tenant is added to the system.
     * @param tenantId The id of the new tenant.
     */
    private void notifyOnTenantAdded(String tenantId) {
        TenantContext tenantContext = multiTenantService.buildTenantContextById(tenantId);
        // This must precede publishing so listeners running on this thread see the new tenant's
        // context.
        multiTenantService.setTenantContext(tenantContext);
        publisher.publishEvent(new TenantAddedEvent());
    }
}
