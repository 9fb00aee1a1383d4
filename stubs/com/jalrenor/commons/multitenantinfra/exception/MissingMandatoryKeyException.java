// Stand-in for the maker's com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException: a tenant lacks keys it must have.
package com.jalrenor.commons.multitenantinfra.exception;

/**
 * Reported as the cause of a {@link TenantRegistryException}.
 */
public class MissingMandatoryKeyException extends Exception {
    public MissingMandatoryKeyException(String message) {
        super(message);
    }
}
