/*
 * Unchecked exception carrying a message, and optionally a cause, about a token claim that failed
 * validation.
 */
package org.jalrenor.access.token.exception;

import jakarta.annotation.Nonnull;

public class InvalidTokenClaimException extends RuntimeException {
    public InvalidTokenClaimException(@Nonnull String msg) {
        super(msg);
    }

    public InvalidTokenClaimException(@Nonnull String message,
                                      @Nonnull Throwable cause) {
        super(message, cause);
    }
}
