/*
 * Unchecked exception holding only a required, non-null message describing the cause.
 */
package org.jalrenor.access.token.exception;

import jakarta.annotation.Nonnull;

public class InvalidTokenTypeException extends RuntimeException {

    public InvalidTokenTypeException(@Nonnull  String cause) {
        super(cause);
    }
}
