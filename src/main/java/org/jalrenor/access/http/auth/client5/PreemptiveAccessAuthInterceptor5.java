/*
 * Adds a bearer Authorization header before a request is sent whenever the client context holds no
 * cached authentication for the request's target host. The route and its target host are read from
 * the context, and if either is missing the request passes through unchanged. Subclasses supply
 * the token through getOrCreateToken, which is called once for each request that needs the header.
 */
package org.jalrenor.access.http.auth.client5;

import org.apache.hc.client5.http.RouteInfo;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preemptively adds a bearer token header to requests whose target host has no cached authentication.
 */
public abstract class PreemptiveAccessAuthInterceptor5 implements HttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(PreemptiveAccessAuthInterceptor5.class);

    protected PreemptiveAccessAuthInterceptor5() {
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException {
        // adapt gives the client-specific view of the generic context, which exposes the route and
        // the auth cache.
        final HttpClientContext clientContext = HttpClientContext.adapt(context);
        final RouteInfo routeInfo = clientContext.getHttpRoute();
        if (routeInfo == null) {
            log.debug("No route found for {}", request.getRequestUri());
            return;
        }

        final HttpHost targetHost = routeInfo.getTargetHost();
        if (targetHost == null) {
            log.warn("No target host found in route {} for host {}", routeInfo, request.getRequestUri());
            return;
        }

        if (clientContext.getAuthCache() == null || clientContext.getAuthCache().get(targetHost) == null) {
            final String token = getOrCreateToken();
            // setHeader replaces any Authorization header the request already carries.
            request.setHeader("Authorization", "Bearer " + token);
        }
    }

    protected abstract String getOrCreateToken();

}
