package org.jalrenor.access.token.verifier;

import java.security.cert.Certificate;
import java.util.function.Function;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Similar to {@link ClientTokenVerifyContext} but without validation of token's persistence
 */
public class ClientTokenVerifyBypassServerContext extends ClientTokenVerifyContext {
    /**
     * @param serviceId               - the service that attempts to verify the token.
     *                                This will be used to ensure the token was meant for that service.
     * @param certificate             - the public key certificate that was used to sign the token by the producer service.
     * @param getTokenByReference     - A function that retrieve JWT token by reference token.
     * @param revocableExpiryThreshold - the expiry threshold for revocable tokens.
     */
    public ClientTokenVerifyBypassServerContext(ServiceId serviceId, Certificate certificate,
                                                Function<String, JwtAccessToken> getTokenByReference, long revocableExpiryThreshold) {
        // Tokens are reported absent from the database and no fallback is given, so persistence is
        // not relied on.
        super(serviceId, certificate, token -> false, null, getTokenByReference, revocableExpiryThreshold);
    }

    @Override
    public boolean ignoreFallback() {
        return true;
    }
}
