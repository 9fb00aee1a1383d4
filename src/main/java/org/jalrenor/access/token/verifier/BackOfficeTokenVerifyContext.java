/*
 * Verification context preset for back-office tokens. It gives the parent a fixed accept-all
 * predicate, JSON token parsing, an empty map and zero. It runs a chain of signature, audience,
 * issuer and expiry verifiers. Fallback verification and hybrid keys are always empty here.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResponse;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;

public class BackOfficeTokenVerifyContext extends TokenVerifyContext {

    private final List<TokenVerifier> verifiers;

    public BackOfficeTokenVerifyContext(ServiceId serviceId, @Nonnull List<Certificate> certificates, Function<JwtAccessToken, Boolean> tokenIssuerVerify) {
        super(serviceId, certificates, token -> true, JwtAccessTokenImpl::fromJsonString, Collections.emptyMap(), 0L);
        // List.of builds an unmodifiable list in this order, and the caller's issuer function goes
        // only to the issuer verifier.
        verifiers = List.of(new TokenSignatureVerifier(),
                new BackOfficeTokenAudienceVerifier(),
                new BackOfficeTokenIssuerVerifier(tokenIssuerVerify),
                new TokenExpiryVerifier());
    }

    @Override
    List<TokenVerifier> getTokenVerifier() {
        return verifiers;
    }

    @Override
    Optional<TokenVerifyResponse> fallbackVerify(JwtAccessToken accessToken) {
        return Optional.empty();
    }

    @Override
    Optional<Certificate> getHybridKeys() {
        // With no hybrid key, ServerTokenSignatureVerifier never enters its hybrid branch for this
        // context.
        return Optional.empty();
    }
}
