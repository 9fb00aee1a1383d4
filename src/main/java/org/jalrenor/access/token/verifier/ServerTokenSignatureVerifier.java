/*
 * Signature verification step that first runs a wrapped verifier. Only when that fails and the
 * context offers a hybrid key does it re-check the token against that key under extra rules. A
 * hybrid-signed token is still rejected if its subject is a service token, or if the context
 * reports it absent from the database. It is also rejected if any scope contains 'internal:'. An
 * empty result means the token passed.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import lombok.AllArgsConstructor;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.TokenType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class ServerTokenSignatureVerifier implements TokenVerifier {
    private static final Logger log = LoggerFactory.getLogger(ServerTokenSignatureVerifier.class);

    private final TokenVerifier publicSigVerifier;

    @Override
    @Nonnull
    public VerifyOption<TokenVerifyResult> verify(@Nonnull JwtAccessToken accessToken, @Nonnull TokenVerifyContext verifyContext) {
        VerifyOption<TokenVerifyResult> failureResult = publicSigVerifier.verify(accessToken, verifyContext);

        // getHybridKeys is an Optional, so this asks whether a key is configured. A passing
        // primary check, or no key, returns the primary result unchanged.
        if (failureResult.isPresent() && !verifyContext.getHybridKeys().isEmpty()) {
            VerifyOption<TokenVerifyResult> hybridVerifyFailResult = VerifyOption.empty();

            if (!isSignedByHybridCert(accessToken, verifyContext)) {
                hybridVerifyFailResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.HYBRID_TOKEN_SIGNATURE));
            }

            // Each of these checks runs only while no failure is recorded, so the first failing
            // rule sets the reason. For example, a bad hybrid signature skips the database lookup.
            if (isHybridSigVerified(hybridVerifyFailResult) && isServiceToken(accessToken)) {
                hybridVerifyFailResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.HYBRID_SERVICE_TOKEN));
            }

            if (isHybridSigVerified(hybridVerifyFailResult) && !verifyContext.isTokenPresentInDb(accessToken)) {
                hybridVerifyFailResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.NON_PERSISTENCE_HYBRID_TOKEN));
            }

            // Unlike the checks above, this runs regardless of earlier failures and replaces any
            // recorded reason with HYBRID_INTERNAL_SCOPE_TOKEN.
            if (hasInternalScope(accessToken)) {
                hybridVerifyFailResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.HYBRID_INTERNAL_SCOPE_TOKEN));
            }
            log.debug("Token '{}' {} hybrid signature verification.", accessToken.getTokenId(), hybridVerifyFailResult.isPresent() ? "failed" : "passed successfully");

            return hybridVerifyFailResult;
        }
        return failureResult;
    }

    private boolean hasInternalScope(JwtAccessToken accessToken) {
        // Substring match, so a scope such as 'x.internal:read' also counts.
        return accessToken.getScope().stream().anyMatch(scope -> scope.contains("internal:"));
    }

    private boolean isServiceToken(JwtAccessToken accessToken) {
        return TokenType.isServiceToken(accessToken.getSubject());
    }

    private boolean isSignedByHybridCert(JwtAccessToken accessToken, TokenVerifyContext verifyContext) {
        // The Optional streams zero or one key, so this is true only when the present key verifies
        // the token.
        return verifyContext.getHybridKeys().stream().anyMatch(accessToken::verify);
    }

    private boolean isHybridSigVerified(VerifyOption<TokenVerifyResult> verifyResult) {
        // Empty means no hybrid failure has been recorded so far.
        return !verifyResult.isPresent();
    }

}
