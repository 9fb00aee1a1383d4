package org.jalrenor.access.common;

import java.util.List;
import java.util.Optional;

/**
 * Reads bindings out of a token's scope entries. A token is bound to an application by the entry
 * "applied-permissions/application:&lt;key&gt;", in the form of "applied-permissions/groups:&lt;names&gt;".
 */
public final class ScopeContainer {

    private static final String APPLICATION_SCOPE_PREFIX = "applied-permissions/application:";

    private ScopeContainer() {
    }

    /**
     * The key after the prefix in the first application entry, or empty when there is none.
     */
    public static Optional<String> extractApplicationKeyFromScope(List<String> scope) {
        // Only the first application entry counts. An entry equal to the bare prefix yields an
        // empty key; a null list or entry throws NullPointerException.
        return scope.stream()
                .filter(scopeToken -> scopeToken.startsWith(APPLICATION_SCOPE_PREFIX))
                .map(scopeToken -> scopeToken.substring(APPLICATION_SCOPE_PREFIX.length()))
                .findFirst();
    }
}
