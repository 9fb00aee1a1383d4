/*
 * Verification step that hands the issuer decision to a function supplied at construction and
 * turns any answer other than true into an ISSUER failure.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class BackOfficeTokenIssuerVerifier implements TokenVerifier {
    private static final Logger log = LoggerFactory.getLogger(BackOfficeTokenIssuerVerifier.class);

    /**
     * Set through the Lombok all-args constructor and applied once per verify call.
     */
    private Function<JwtAccessToken, Boolean> tokenIssuerVerify;

    @Override
    @Nonnull
    public VerifyOption<TokenVerifyResult> verify(@Nonnull JwtAccessToken accessToken,
                                                  @Nonnull TokenVerifyContext verifyContext) {
        VerifyOption<TokenVerifyResult> failureResult = VerifyOption.empty();

        Boolean isIssuerVerified = tokenIssuerVerify.apply(accessToken);
        // A null answer is treated the same as false, so only an explicit TRUE passes.
        if (null == isIssuerVerified || !isIssuerVerified) {
            failureResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.ISSUER));
        }
        // Whether the log says failed or passed follows from whether a failure option was
        // produced.
        log.debug("Token '{}' {} back office issuer verification.", accessToken.getTokenId(), failureResult.isPresent() ? "failed" : "passed successfully");

        return failureResult;
    }
}
