package org.jalrenor.access.util;

import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TokenPersistenceUtils {

    /**
     * Determines if a token should be persistent.
     *
     * @param tknExpirationTimeInMillis   The expiration date of the token in milliseconds, if zero - the token is non-expiring.
     * @param tknIssuedAtInMillis         When the token is issued in unix time in milliseconds.
     * @param tokenRefreshable            Whether the token should be refreshable
     * @param revocableExpiryThresholdSecs The expiry threshold, in seconds, used to decide whether the token is revocable.
     * @param isImpersonatedTenantToken   Whether the tokens being created is a impersonated tenant token. An impersonated tenant token is never persistent.
     * @return If a token should be persistent.
     */
    public static boolean shouldTokenBePersistent(long tknExpirationTimeInMillis, long tknIssuedAtInMillis, String tknExtension,
                                                  boolean tokenRefreshable, boolean hasReference, long revocableExpiryThresholdSecs,
                                                  long persistentExpiryThresholdSecs, boolean isImpersonatedTenantToken) {

        // Thresholds arrive in seconds but are compared against millisecond timestamps.
        long revocableExpiryThresholdMillis = TimeUnit.SECONDS.toMillis(revocableExpiryThresholdSecs);
        long persistenceExpiryThresholdMillis = TimeUnit.SECONDS.toMillis(persistentExpiryThresholdSecs);
        // Zero or negative expiry means non-expiring and is carried as null from here on.
        Long positiveExpirationTimeInMillis = positiveTimestampOrNull(tknExpirationTimeInMillis);
        boolean tokenRevocable = TokenRevocationUtils.isTokenRevocable(
                positiveExpirationTimeInMillis, tknIssuedAtInMillis, tknExtension, revocableExpiryThresholdMillis);

        // Any one reason persists the token: revocable, refreshable, referenced, non-expiring,
        // persistence threshold disabled (zero or negative), or lifetime at least the threshold.
        // E.g. issued at 0, expiring at 3,600,000 with a 3600 s threshold persists; at 3,599,999
        // it does not unless another reason holds. An impersonated tenant token is never
        // persisted, whatever else holds.
        boolean shouldTokenBePersistent =
                (tokenRevocable || tokenRefreshable || hasReference ||
                        positiveExpirationTimeInMillis == null ||
                        persistenceExpiryThresholdMillis <= 0L ||
                        positiveExpirationTimeInMillis - tknIssuedAtInMillis >= persistenceExpiryThresholdMillis) &&
                        !isImpersonatedTenantToken;

        log.debug("Token persistence check - revocableExpiryThresholdMillis [{}] " +
                        "persistentExpiryThresholdMillis [{}] " +
                        "tokenRevocable [{}] " +
                        "tokenRefreshable [{}] " +
                        "hasReference [{}] " +
                        "positiveExpirationTimeInMillis [{}] " +
                        "tknIssuedAtInMillis [{}] " +
                        "expiry [{}] " +
                        "isImpersonatedTenantToken [{}]" +
                        "shouldTokenBePersisted [{}]",
                revocableExpiryThresholdMillis,
                persistenceExpiryThresholdMillis,
                tokenRevocable,
                tokenRefreshable,
                hasReference,
                positiveExpirationTimeInMillis,
                tknIssuedAtInMillis,
                positiveExpirationTimeInMillis != null ? positiveExpirationTimeInMillis - tknIssuedAtInMillis : "NULL",
                isImpersonatedTenantToken,
                shouldTokenBePersistent);
        return shouldTokenBePersistent;
    }

    /**
     * Maps non-positive timestamps to null so callers test one "no expiry" case.
     */
    private static Long positiveTimestampOrNull(long timestamp) {
        return timestamp <= 0L ? null : timestamp;
    }
}
