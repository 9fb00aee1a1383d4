/*
 * Checks a JWT's expiration time against the current clock, allowing a configurable grace window
 * after expiry. verify reads the token's expiration and hands the comparison to isTokenExpired,
 * which is also public for direct use. A token with no expiration time passes. An empty
 * VerifyOption means the check passed; a present one carries an EXPIRED failure.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import java.util.concurrent.TimeUnit;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TokenExpiryVerifier implements TokenVerifier {
    private static final Logger log = LoggerFactory.getLogger(TokenExpiryVerifier.class);

    /**
     * Extra seconds a token stays acceptable after its expiration; the default of zero means
     * expiry takes effect exactly at the expiration second.
     */
    private long tokenRefreshGraceSeconds = 0L;

    public TokenExpiryVerifier() {
    }

    /**
     * @param tokenRefreshGraceSeconds in case of token refresh we need to consider the window for refresh after we
     *                                 have consider this token invalid. Set it to allowable tokenRefresh window
     */
    public TokenExpiryVerifier(long tokenRefreshGraceSeconds) {
        this.tokenRefreshGraceSeconds = tokenRefreshGraceSeconds;
    }

    @Override
    @Nonnull
    public VerifyOption<TokenVerifyResult> verify(@Nonnull JwtAccessToken accessToken, @Nonnull TokenVerifyContext verifyContext) {
        // Starts as a pass and is replaced only when the token is found expired.
        VerifyOption<TokenVerifyResult> failureResult = VerifyOption.empty();
        Long tokenExpirationTimeInMillis = accessToken.getExpirationTime();
        if (tokenExpirationTimeInMillis != null) {
            // verify expiration
            if (isTokenExpired(accessToken, tokenExpirationTimeInMillis)) {
                failureResult = VerifyOption.of(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.EXPIRED));
            }
        } else {
            log.debug("Token '{}' has no expiration time - skipping expiration time verification.", accessToken.getTokenId());
        }
        return failureResult;
    }

    public boolean isTokenExpired(@Nonnull JwtAccessToken accessToken, Long tokenExpirationTimeInMillis) {
        if (tokenExpirationTimeInMillis == null) {
            return false;
        }
        // Both times are truncated to whole seconds, so sub-second differences are ignored. With
        // expiration 10_500 ms (10 s) and a grace of 5, now = 15_999 ms (15 s) gives 15 > 15,
        // which is false and so passes. Now = 16_000 ms gives 16 > 15, which fails.
        long expirationTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(tokenExpirationTimeInMillis);
        long utcNowSeconds = TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis());
        // The comparison is strict, so the token is still valid during the final second of the
        // grace window.
        boolean isTokenExpired = utcNowSeconds > expirationTimeSeconds + tokenRefreshGraceSeconds;
        printDebugLogIfEnabled("Token '{}' expiration time verification {} (expiration time={}, utc now={})",
                accessToken.getTokenId(), isTokenExpired ? "failed" : "passed successfully", expirationTimeSeconds, utcNowSeconds);

        return isTokenExpired;
    }

    private void printDebugLogIfEnabled(String msg, Object... arg) {
        if (log.isDebugEnabled()) {
            log.debug(msg, arg);
        }
    }
}
