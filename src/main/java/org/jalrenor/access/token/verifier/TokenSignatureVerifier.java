/*
 * Accepts a token only if at least one certificate from the verify context validates its
 * signature, and otherwise reports a SIGNATURE failure.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TokenSignatureVerifier implements TokenVerifier {
    private static final Logger log = LoggerFactory.getLogger(TokenSignatureVerifier.class);

    @Override
    @Nonnull
    public VerifyOption<TokenVerifyResult> verify(@Nonnull JwtAccessToken accessToken, @Nonnull TokenVerifyContext verifyContext) {
        VerifyOption<TokenVerifyResult> failureResult = VerifyOption.empty();
        // verify signature
        if (verifyContext.getCertificates().stream().noneMatch(accessToken::verify)) {
            // The failure is wrapped with callFallback rather than of, which the expiry check
            // uses.
            failureResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.SIGNATURE));
        }
        log.debug("Token '{}' {} signature verification.", accessToken.getTokenId(), failureResult.isPresent() ? "failed" : "passed successfully");
        return failureResult;
    }
}
