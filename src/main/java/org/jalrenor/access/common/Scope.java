package org.jalrenor.access.common;

import java.util.Optional;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * One scope entry, read as ':'-separated parts whose last part is the permission: "admin" and
 * "svc@123:admin" both have permission "admin", "internal:impersonation/user/bob:x" has "x".
 */
@Getter
public final class Scope {

    private final String permission;

    private Scope(String permission) {
        this.permission = permission;
    }

    /**
     * Empty for a null or blank entry.
     */
    public static Optional<Scope> tryParse(String scope) {
        if (StringUtils.isBlank(scope)) {
            return Optional.empty();
        }
        // With no ':' lastIndexOf gives -1, so the whole entry is the permission; a trailing ':'
        // gives an empty permission.
        return Optional.of(new Scope(scope.substring(scope.lastIndexOf(':') + 1)));
    }
}
