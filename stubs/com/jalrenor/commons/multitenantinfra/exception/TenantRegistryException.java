// Stand-in for the maker's com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException: a checked failure of the tenant registry.
package com.jalrenor.commons.multitenantinfra.exception;

public class TenantRegistryException extends Exception {
    public TenantRegistryException(String message) {
        super(message);
    }

    public TenantRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
