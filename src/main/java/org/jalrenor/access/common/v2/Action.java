package org.jalrenor.access.common.v2;

/**
 * Current permission actions.
 */
public enum Action {
    /**
     * Only READ shares a name with a legacy Action constant; valueOf across the two enums throws
     * for the rest.
     */
    READ,
    WRITE,
    EXECUTE,
    SCAN
}
