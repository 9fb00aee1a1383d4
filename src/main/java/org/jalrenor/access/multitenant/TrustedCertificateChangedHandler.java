/*
 * Turns changes to a tenant's access.trusted property into a TrustedCertificateChangedEvent
 * published through Spring. The constructor subscribes the callback to that single property key.
 * On each change the callback builds the tenant's context, sets it as current, and then publishes
 * the event, which carries no tenant id itself. Registry failures caused by a missing mandatory
 * key are logged and skipped, while any other registry failure is rethrown as
 * IllegalStateException.
 */
package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TrustedCertificateChangedHandler {

    public static final String TRUSTED_CERTIFICATES_CHANGED = "Trusted certificates changed";

    private final ApplicationEventPublisher publisher;
    private final MultiTenantService multiTenantService;

    public TrustedCertificateChangedHandler(ApplicationEventPublisher publisher,
                                            MultiTenantService multiTenantService) {
        this.publisher = publisher;
        this.multiTenantService = multiTenantService;
        // Only changes under the access.trusted key trigger the callback.
        multiTenantService.listenToTenantPropertyChanged(TRUSTED_CERTIFICATES_CHANGED,
                this::notifyOnTrustedCertificateChange, Set.of("access.trusted"));
    }

    protected void notifyOnTrustedCertificateChange(String tenantId) {

        try {
            TenantContext tenantContext = multiTenantService.buildTenantContextByIdUnsafe(tenantId);
            // This is set before publishing because the event has no tenant field, so the current
            // context identifies the tenant.
            multiTenantService.setTenantContext(tenantContext);
            publisher.publishEvent(new TrustedCertificateChangedEvent());
        } catch (TenantRegistryException e) {
            // Suppress "missing mandatory key" exceptions
            if (e.getCause() instanceof MissingMandatoryKeyException) {
                // A missing mandatory key ends the callback without publishing, and the warning
                // omits the stack trace that the debug line below adds.
                log.warn("Skipping publish of new trusted certificate for tenant - {}, due to missing " +
                        "mandatory key", tenantId);
                log.debug("Skipping publish of new trusted certificate for tenant - {}", tenantId, e);
            } else {
                // Any other cause stops the callback, and the original exception is kept as the
                // cause.
                throw new IllegalStateException(String.format("Unable to fetch tenant %s.", tenantId), e);
            }
        }
    }
}
