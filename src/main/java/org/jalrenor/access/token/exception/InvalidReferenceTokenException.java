/*
 * Unchecked exception whose only content is a required, non-null message describing the cause.
 */
package org.jalrenor.access.token.exception;

import jakarta.annotation.Nonnull;

public class InvalidReferenceTokenException extends RuntimeException {

    public InvalidReferenceTokenException(@Nonnull
    String cause) {
        super(cause);
    }
}
