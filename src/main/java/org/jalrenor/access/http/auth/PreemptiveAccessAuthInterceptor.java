package org.jalrenor.access.http.auth;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthState;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This interceptor is used to attach a bearer "Authorization" header to the request,
 * with an access-token supplied by {@link #getOrCreateToken()}.
 * The token is attached preemptively, without waiting for an authentication challenge,
 * whenever the target auth state has no auth scheme set yet.
 *
 */
public abstract class PreemptiveAccessAuthInterceptor implements HttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(PreemptiveAccessAuthInterceptor.class);

    protected PreemptiveAccessAuthInterceptor() {
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        AuthState authState = clientContext.getTargetAuthState();
        // The token is fetched and set only when no scheme is set yet. Once a scheme is present,
        // later requests sharing this context skip token retrieval.
        if (authState.getAuthScheme() == null) {
            // Runs on the request thread for each such request, so any caching is up to the
            // subclass.
            String token = getOrCreateToken();
            HttpHost targetHost = clientContext.getTargetHost();
            log.debug("Updating credentials for host {}", targetHost);
            // Sets the bearer scheme before any challenge, so the first request already carries
            // the Authorization header.
            authState.update(new AccessBearerScheme(), new TokenCredentials(token));
        }
    }

    protected abstract String getOrCreateToken();
}
