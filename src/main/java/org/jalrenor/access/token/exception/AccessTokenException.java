/*
 * Checked exception for access token failures, with a message and optional underlying cause.
 */
package org.jalrenor.access.token.exception;

public class AccessTokenException extends Exception {

    public AccessTokenException(String message) {
        super(message);
    }

    public AccessTokenException(String message, Exception e) {
        super(message, e);
    }
}
