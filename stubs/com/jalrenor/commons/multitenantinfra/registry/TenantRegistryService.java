// Stand-in for the maker's com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService: tenants by id, held in memory, with callbacks on change.
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The maker's registry fills itself by watching a key-value store; here the host fills it with
 * {@link #putTenant} and {@link #removeTenant}, which call the registered callbacks with the tenant
 * id after the registry has changed. A tenant's keys are its additional properties.
 * <ul>
 * <li>added: when a tenant first holds all the mandatory keys of that registration, whether it
 * is new or gets the last of them in a change. Tenants already held when registering are not
 * reported.</li>
 * <li>changed: when a tenant already held gets a new, changed or removed value for one of the
 * registration's keys or a key under it (e.g. "access.trusted.ca" under "access.trusted").</li>
 * <li>deleted: when a tenant held is removed.</li>
 * </ul>
 * The mandatory keys of all added-registrations together are what a tenant must hold for
 * {@link #getTenantContext} to return it.
 */
public class TenantRegistryService {
    private final Map<String, TenantContext> tenants = new LinkedHashMap<>();
    private final List<Registration> addedRegistrations = new CopyOnWriteArrayList<>();
    private final List<Registration> changedRegistrations = new CopyOnWriteArrayList<>();
    private final List<Registration> deletedRegistrations = new CopyOnWriteArrayList<>();

    /**
     * Every tenant held, including those still missing a mandatory key.
     */
    public synchronized Set<String> getAllTenantIds() throws TenantRegistryException {
        return Collections.unmodifiableSet(new LinkedHashSet<>(tenants.keySet()));
    }

    /**
     * Throws when the tenant is not held, or with a {@link MissingMandatoryKeyException} cause when
     * it lacks a mandatory key.
     */
    public synchronized TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        TenantContext tenantContext = tenants.get(tenantId);
        if (tenantContext == null) {
            throw new TenantRegistryException("Unknown tenant " + tenantId);
        }
        Set<String> missingKeys = missingKeys(tenantContext, mandatoryKeys());
        if (!missingKeys.isEmpty()) {
            throw new TenantRegistryException("Tenant " + tenantId + " is not complete",
                    new MissingMandatoryKeyException("Tenant " + tenantId + " is missing mandatory keys " + missingKeys));
        }
        return tenantContext;
    }

    /**
     * The tenants that hold every mandatory key, by id.
     */
    public synchronized Map<String, TenantContext> getAllTenantContexts() throws TenantRegistryException {
        Set<String> mandatoryKeys = mandatoryKeys();
        Map<String, TenantContext> complete = new LinkedHashMap<>();
        tenants.forEach((id, tenantContext) -> {
            if (missingKeys(tenantContext, mandatoryKeys).isEmpty()) {
                complete.put(id, tenantContext);
            }
        });
        return Collections.unmodifiableMap(complete);
    }

    /**
     * Always true: a registry held in memory has nothing left to load.
     */
    public boolean isReady() {
        return true;
    }

    public void registerForTenantAdded(String name, Consumer<String> callback, Set<String> mandatoryKeys) {
        addedRegistrations.add(new Registration(name, callback, Set.copyOf(mandatoryKeys)));
    }

    public void registerForTenantDeleted(String name, Consumer<String> callback) {
        deletedRegistrations.add(new Registration(name, callback, Set.of()));
    }

    public void registerForTenantChanged(String name, Consumer<String> callback, Set<String> keys) {
        changedRegistrations.add(new Registration(name, callback, Set.copyOf(keys)));
    }

    /**
     * Adds the tenant, or replaces the one held under the same id, then calls the added and changed
     * callbacks this brings about.
     */
    public void putTenant(TenantContext tenantContext) {
        String tenantId = Objects.requireNonNull(tenantContext.getId(), "tenant id is required");
        List<Registration> toCall = new ArrayList<>();
        synchronized (this) {
            TenantContext previous = tenants.put(tenantId, tenantContext);
            for (Registration registration : addedRegistrations) {
                boolean completeBefore = previous != null && missingKeys(previous, registration.keys()).isEmpty();
                if (!completeBefore && missingKeys(tenantContext, registration.keys()).isEmpty()) {
                    toCall.add(registration);
                }
            }
            if (previous != null) {
                for (Registration registration : changedRegistrations) {
                    if (changesWatchedKey(previous, tenantContext, registration.keys())) {
                        toCall.add(registration);
                    }
                }
            }
        }
        call(toCall, tenantId);
    }

    /**
     * Removes the tenant, then calls the deleted callbacks if it was held.
     */
    public void removeTenant(String tenantId) {
        boolean removed;
        synchronized (this) {
            removed = tenants.remove(tenantId) != null;
        }
        if (removed) {
            call(deletedRegistrations, tenantId);
        }
    }

    private Set<String> mandatoryKeys() {
        Set<String> keys = new LinkedHashSet<>();
        addedRegistrations.forEach(registration -> keys.addAll(registration.keys()));
        return keys;
    }

    private static Set<String> missingKeys(TenantContext tenantContext, Collection<String> keys) {
        Set<String> missing = new TreeSet<>(keys);
        missing.removeAll(tenantContext.getAdditionalProperties().keySet());
        return missing;
    }

    private static boolean changesWatchedKey(TenantContext before, TenantContext after, Set<String> watchedKeys) {
        Map<String, String> oldProperties = before.getAdditionalProperties();
        Map<String, String> newProperties = after.getAdditionalProperties();
        Set<String> allKeys = new LinkedHashSet<>(oldProperties.keySet());
        allKeys.addAll(newProperties.keySet());
        return allKeys.stream()
                .filter(key -> watchedKeys.stream().anyMatch(watched -> key.equals(watched) || key.startsWith(watched + ".")))
                .anyMatch(key -> !Objects.equals(oldProperties.get(key), newProperties.get(key)));
    }

    private static void call(List<Registration> registrations, String tenantId) {
        registrations.forEach(registration -> registration.callback().accept(tenantId));
    }

    private record Registration(String name, Consumer<String> callback, Set<String> keys) {
    }
}
