/*
 * Decides whether a token needs a revocation lookup and, if so, asks the context whether it was
 * revoked. Checks run in order. Access reference tokens update their last-used value and pass.
 * Internal BA-cloud tokens expiring within 61 minutes pass. Tokens that TokenRevocationUtils deems
 * not revocable under the context's threshold pass. Only the rest reach tokenRevoked, where a
 * revoked token yields a REVOKED failure wrapped with of, not callFallback.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import java.util.concurrent.TimeUnit;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.AccessReferenceTokenPayloadImpl;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.util.TokenRevocationUtils;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TokenNotRevokedVerifier implements TokenVerifier {

    private static final Logger log = LoggerFactory.getLogger(TokenNotRevokedVerifier.class);

    /**
     * Scope that marks a token as an internal BA-cloud token.
     */
    private static final String internalBAScope = "internal:ba-cloud:x";
    /**
     * Longest remaining lifetime, 3,660,000 ms, for which a BA-cloud token skips the revocation
     * lookup.
     */
    private static final long maxBATokenDurationMillis = TimeUnit.MINUTES.toMillis(61);

    @Nonnull
    @Override
    public VerifyOption<TokenVerifyResult> verify(@Nonnull JwtAccessToken accessToken, @Nonnull TokenVerifyContext verifyContext) {
        // These tokens were resolved by reference, so only last-used tracking is needed. The
        // server context forwards this to its updateLastUsed consumer.
        if (accessToken instanceof AccessReferenceTokenPayloadImpl) {
            verifyContext.updateLastUsed(accessToken);
            log.trace("Token was received from the server and does not require verifying");
            return VerifyOption.empty();
        }

        // Internal BA-cloud tokens are not revocable tokens
        if (isInternalBAToken(accessToken)) {
            log.debug("Skipping revocation check for token '{}'", accessToken.getTokenId());
            return VerifyOption.empty();
        }

        // The threshold is stored in seconds. For example, 3600 becomes 3,600,000 ms here.
        long revocableExpiryThresholdMillis = TimeUnit.SECONDS.toMillis(verifyContext.getRevocableExpiryThreshold());
        if (!TokenRevocationUtils.isTokenRevocable(accessToken.getExpirationTime(), accessToken.getIssuedAt(),
                accessToken.getExtension(), revocableExpiryThresholdMillis)) {
            log.debug("Token '{}' expirationTime = {}. Skipping revocation checks. (revocableExpiryThresholdMillis={})",
                    accessToken.getTokenId(), accessToken.getExpirationTime(), revocableExpiryThresholdMillis);
            return VerifyOption.empty();
        }

        // Only tokens past every earlier exemption reach this lookup.
        if (verifyContext.tokenRevoked(accessToken)) {
            log.debug("Token '{}' does not exist in the access server (revocableExpiryThresholdMillis={}).",
                    accessToken.getTokenId(), revocableExpiryThresholdMillis);
            // Federation tokens must have an expiry set.
            if (accessToken.getScope().contains("internal-federation")) {
                // Federation tokens without expiry are logged as errors, but they still fail as
                // revoked below.
                if (accessToken.getExpirationTime() == null) {
                    log.error("Federation token '{}' does not have expiry. " +
                            "Federation tokens must have expiry set." +
                            "(revocableExpiryThresholdMillis={}, expiry=null).", accessToken.getTokenId(), revocableExpiryThresholdMillis);
                } else {
                    log.warn("Federation token '{}' is considered revoked because expiry >= revocableExpiryThresholdMillis " +
                                    "(revocableExpiryThresholdMillis={}, expiry={})." +
                                    "Set revocable-expiry-threshold above access-communication-token-expiry-secs",
                            accessToken.getTokenId(), revocableExpiryThresholdMillis,
                            accessToken.getExpirationTime() - accessToken.getIssuedAt());
                }
            }
            return VerifyOption.of(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.REVOKED));
        }

        log.debug("Token '{}' exists in the access server (revocableExpiryThresholdMillis={}).",
                accessToken.getTokenId(), revocableExpiryThresholdMillis);

        return VerifyOption.empty();
    }

    private static boolean isInternalBAToken(JwtAccessToken accessToken) {
        // Boxed so that it can be null; a null expiry never qualifies as an internal BA token.
        Long exprTimeInMillis = accessToken.getExpirationTime();
        // For example, expiry 30 minutes ahead gives 1,800,000 ≤ 3,660,000, so the check is
        // skipped. An expiry already past gives a negative value and also qualifies.
        return accessToken.getScope().stream().anyMatch(scope -> internalBAScope.equals(scope))
                && exprTimeInMillis != null && exprTimeInMillis - ClockUtils.epochMillis() <= maxBATokenDurationMillis;
    }
}
