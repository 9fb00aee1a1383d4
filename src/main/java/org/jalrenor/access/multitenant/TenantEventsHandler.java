/*
 * Turns tenant lifecycle callbacks from MultiTenantService into Spring application events. The
 * constructor registers both callbacks, so events flow as soon as the bean exists. An added tenant
 * gets its context built and set as current, then a TenantAddedEvent is published. A removed
 * tenant produces a TenantRemovedEvent carrying its id.
 */
package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TenantEventsHandler {
    private final ApplicationEventPublisher publisher;
    private final MultiTenantService multiTenantService;
    public static final String TENANT_ADDED = "Tenant added";
    public static final String TENANT_DELETED = "Tenant deleted";

    public TenantEventsHandler(MultiTenantService multiTenantService, ApplicationEventPublisher publisher) {
        this.publisher = publisher;
        this.multiTenantService = multiTenantService;
        // Each callback is registered with its constant label, and registration runs inside the
        // constructor.
        multiTenantService.listenToTenantAdded(TENANT_ADDED, this::notifyOnTenantAdded);
        multiTenantService.listenToTenantRemoved(TENANT_DELETED, this::notifyOnTenantRemoved);
    }

    private void notifyOnTenantAdded(String tenantId) {
        TenantContext tenantContext = multiTenantService.buildTenantContextById(tenantId);
        // The context is set before publishing because TenantAddedEvent carries no tenant id, so
        // the current context is what ties the event to this tenant.
        multiTenantService.setTenantContext(tenantContext);
        publisher.publishEvent(new TenantAddedEvent());
    }

    private void notifyOnTenantRemoved(String tenantId) {
        publisher.publishEvent(new TenantRemovedEvent(tenantId));
    }
}
