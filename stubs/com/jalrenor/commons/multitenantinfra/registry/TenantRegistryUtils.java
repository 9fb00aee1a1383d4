// Stand-in for the maker's com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils: the key names the registry expects.
package com.jalrenor.commons.multitenantinfra.registry;

import java.util.Set;
import java.util.stream.Collectors;

public final class TenantRegistryUtils {
    private static final Set<String> DATABASE_KEYS = Set.of("url", "username", "password");

    private TenantRegistryUtils() {
    }

    /**
     * The keys that a service's database settings need, e.g. for "access": access.database.url,
     * access.database.username and access.database.password.
     */
    public static Set<String> getDatabaseMandatoryKeys(String service) {
        String prefix = service + ".database.";
        return DATABASE_KEYS.stream().map(key -> prefix + key).collect(Collectors.toUnmodifiableSet());
    }
}
