package org.jalrenor.access.token;

/**
 * The kind of a presented token string.
 */
public enum AccessTokenType {
    JWT_ACCESS_TOKEN,
    REFERENCE_TOKEN,
    /**
     * A value of its own, so a classification can report an unusable string without returning
     * null.
     */
    NOT_VALID_TOKEN
}
