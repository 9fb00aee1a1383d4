/*
 * Unchecked exception thrown when a legacy permission action cannot be converted.
 */
package org.jalrenor.access.common.permission.exception;

public class ActionConversionException extends RuntimeException {

    public ActionConversionException(String message) {
        super(message);
    }
}
