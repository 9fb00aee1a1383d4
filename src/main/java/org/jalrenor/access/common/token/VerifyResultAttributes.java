package org.jalrenor.access.common.token;

/**
 * Keys of the extra values a verify result may carry.
 */
public enum VerifyResultAttributes {
    /**
     * The application key the token's scope binds it to.
     */
    BINDABLE_APPLICATION_KEY
}
