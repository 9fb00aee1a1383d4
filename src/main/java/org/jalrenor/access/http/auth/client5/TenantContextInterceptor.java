/*
 * Loads the tenant context for each outgoing request from its tenant id header when multi-tenancy
 * is enabled, and does nothing otherwise.
 */
package org.jalrenor.access.http.auth.client5;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TextUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantContextInterceptor implements HttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(TenantContextInterceptor.class);

    private final MultiTenantService multiTenantService;

    public TenantContextInterceptor(MultiTenantService multiTenantService) {
        this.multiTenantService = multiTenantService;
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException {
        // With multi-tenancy on, a request that has no tenant header, or has one with a blank
        // value, is rejected by throwing HttpException rather than going out without a tenant.
        if (multiTenantService.isEnabled()) {
            Header header = request.getHeader("X-JFrog-Tenant-Id");
            if (header == null || TextUtils.isBlank(header.getValue())) {
                log.error("No tenant header found in request");
                throw new HttpException("Missing tenant header");
            }

            String tenantId = header.getValue();
            log.debug("Setting tenant context for request: {}", tenantId);
            // The header value is passed unchanged, with no trimming, so any surrounding
            // whitespace reaches loadTenantContext.
            multiTenantService.loadTenantContext(tenantId);
        }
    }
}
