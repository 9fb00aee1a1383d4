package org.jalrenor.access.common.token;

/**
 * A fallback response that also carries the authenticated principal.
 */
public interface TokenVerifyAuthResponse extends TokenVerifyResponse {

    /**
     * Typed as Object, so callers cast to the principal type their fallback produces.
     */
    Object getPrincipal();
}
