/*
 * Decides whether a token may be revoked, from its flag extension and its lifetime.
 * isTokenRevocable ORs two tests: either the extension resolves to the REVOCABLE flag, or
 * isRevocableByExpiry holds. That second test is true for a token with no expiry (null or zero),
 * or one whose expiry minus issue time reaches a non-negative threshold.
 */
package org.jalrenor.access.util;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.token.TokenFlag;
import org.jalrenor.access.token.TokenFlagUtils;

@Slf4j
public class TokenRevocationUtils {

    private TokenRevocationUtils() {
    }

    public static boolean isTokenRevocable(
            Long tknExpirationTimeInMillis, long tknIssuedAtInMillis, String tknExtension, long revocableExpiryThresholdMillis
    ) {
        boolean revocableByTokenFlag = revocabilityByTokenFlag(tknExtension);
        boolean revocableByTokenExpiry =
                isRevocableByExpiry(tknExpirationTimeInMillis, tknIssuedAtInMillis, revocableExpiryThresholdMillis);
        log.debug(
                "Checking revocability - tknExtension [{}] tknExpirationTimeInMillis [{}] tknIssuedAtInMillis [{}] revocableExpiryThresholdMillis [{}] revocabilityByTokenFlag [{}] ,isRevocableByExpiry [{}]",
                tknExtension, tknExpirationTimeInMillis, tknIssuedAtInMillis, revocableExpiryThresholdMillis,
                revocableByTokenFlag, revocableByTokenExpiry);
        return revocableByTokenFlag || revocableByTokenExpiry;
    }

    private static boolean revocabilityByTokenFlag(String tknExtension) {
        TokenFlag tokenFlag = TokenFlagUtils.fromExtension(tknExtension);
        return TokenFlag.REVOCABLE.equals(tokenFlag);
    }

    public static boolean isRevocableByExpiry(Long expirationTimeInMillis, long issuedAtInMillis, long revocableExpiryThresholdMillis) {
        // A negative threshold turns the lifetime test off; e.g. issued at 1000, expiring at
        // 61000, threshold 60000 gives 60000 >= 60000, so revocable. Checking for null first keeps
        // the unboxing from failing.
        return isNonExpirableToken(expirationTimeInMillis) || (revocableExpiryThresholdMillis >= 0 && (expirationTimeInMillis - issuedAtInMillis) >= revocableExpiryThresholdMillis);
    }

    private static boolean isNonExpirableToken(Long expirationTimeInMillis) {
        return expirationTimeInMillis == null || expirationTimeInMillis == 0;
    }

}
