package org.jalrenor.access.util;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
public class TokenExpiryUtils {
    private TokenExpiryUtils() {
    }

    /**
     * Token is revocable if the expiry is unset, or if the minimum expiry is non-negative and the token lifetime
     * (expiry minus issuedAt) is greater than or equal to the amount of milliseconds specified by the minimum expiry.
     *
     * @param expiry                 the expiry field of the token (epoch milliseconds)
     * @param issuedAt               the issuedAt field of the token (epoch milliseconds)
     * @param minRevocableExpiryMillis the minimum expiry (in milliseconds)
     * @return true if the token is revocable
     */
    public static boolean isTokenRevocable(Long expiry, long issuedAt, long minRevocableExpiryMillis) {
        // A null expiry short-circuits before the subtraction, so it is never unboxed. A negative
        // minimum makes every expiring token non-revocable. Example: issuedAt 1000, expiry 61000,
        // minimum 60000 gives true.
        return expiry == null || (minRevocableExpiryMillis >= 0 && ((expiry - issuedAt) >= minRevocableExpiryMillis));
    }
}
