package org.jalrenor.access.token;

import lombok.Getter;

/**
 * Types of flags that could be set in JWT custom extensions
 */
public enum TokenFlag {
    /**
     * JWT will have an extension flag indicating that the token is revocable.
     */
    REVOCABLE("revocable"),
    /**
     * JWT will have no extensions.
     */
    NONE("none");

    /**
     * The value is the JSON key written into and read from the token extension.
     */
    @Getter
    private String value;

    TokenFlag(String value) {
        this.value = value;
    }

}
