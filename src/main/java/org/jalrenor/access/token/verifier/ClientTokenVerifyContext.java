package org.jalrenor.access.token.verifier;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResponse;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.ArgUtils;

/**
 * Client-side context built on one public key. Its audience check always runs and is not limited
 * to service type.
 */
public class ClientTokenVerifyContext extends TokenVerifyContext {

    private final Function<JwtAccessToken, TokenVerifyResponse> fallback;
    private final List<TokenVerifier> tokenVerifiers;
    /**
     * Plain mutable flag with no synchronization. It is false until set.
     */
    private boolean authenticationFlow;

    /**
     * Creates a verify context.
     *
     * @param serviceId                This service ID
     * @param key                      The public key
     * @param tokenExists              A method which indicates whether or not the token exists in the access server.
     *                                 The construct uses this method to check whether a token was revoked or not
     * @param fallback                 fallback to this method in case the token verification failed. The result of that
     *                                 fallback will be returned (also if it succeeds).
     * @param getTokenByReference      method which returns a token by its reference. This is used when an access reference
     *                                 token was received
     * @param revocableExpiryThreshold threshold in seconds when checking if token exists or not.
     *                                 if a token is expired later then it will be checked for token existence.
     */
    public ClientTokenVerifyContext(ServiceId serviceId, Certificate key, Function<JwtAccessToken, Boolean> tokenExists, Function<JwtAccessToken, TokenVerifyResponse> fallback,
            Function<String, JwtAccessToken> getTokenByReference, long revocableExpiryThreshold) {
        // Java requires the super call first, so the key is wrapped before it is checked.
        // singletonList accepts null, which leaves the check below to reject a missing key.
        super(serviceId, Collections.singletonList(key), tokenExists, getTokenByReference, null, revocableExpiryThreshold);
        ArgUtils.requireNonNull(key, "at least one public key is required");
        this.fallback = fallback;
        // Verifiers are listed in this order: signature, expiry, audience, revocation. The
        // audience verifier uses its defaults, so it is never skipped.
        this.tokenVerifiers = List.of(new TokenSignatureVerifier(),
                new TokenExpiryVerifier(),
                new TokenAudienceVerifier(),
                new TokenNotRevokedVerifier());
    }

    @Override
    List<TokenVerifier> getTokenVerifier() {
        return tokenVerifiers;
    }

    @Override
    Optional<TokenVerifyResponse> fallbackVerify(JwtAccessToken accessToken) {
        // Without a fallback there is nothing to return. Otherwise the fallback's response is
        // returned as is, whether it passed or failed.
        if (fallback == null) {
            return Optional.empty();
        }
        return Optional.of(fallback.apply(accessToken));
    }

    @Override
    Optional<Certificate> getHybridKeys() {
        return Optional.empty();
    }

    @Override
    public boolean isAuthenticationFlow() {
        return authenticationFlow;
    }

    @Override
    public void setAuthenticationFlow(boolean authenticationFlow) {
        this.authenticationFlow = authenticationFlow;
    }

    @Override
    public Optional<Function<JwtAccessToken, TokenVerifyResponse>> fallBackFunction() {
        return Optional.ofNullable(this.fallback);
    }
}
