package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MultiTenantServiceImpl implements MultiTenantService {

    private final MultiTenantConfiguration multiTenantConfiguration;
    private final TenantContextService tenantContextService;
    private final TenantRegistryService tenantRegistryService;

    /**
     * Reported as the only tenant id when multi-tenancy is disabled, so per-tenant loops still run
     * once.
     */
    public static final String SINGLE_TENANT_KEY = "single_tenant";
    private static final String CERTIFICATES_PREFIX = "access.keys";
    private static final String ACCESS_DATABASE_PREFIX = "access.database";

    public MultiTenantServiceImpl(MultiTenantConfiguration multiTenantConfiguration,
                                  TenantContextService tenantContextService,
                                  TenantRegistryService tenantRegistryService) {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.tenantContextService = tenantContextService;
        this.tenantRegistryService = tenantRegistryService;
    }

    /**
     * Check if the multi-tenancy is enabled or not.
     */
    @Override
    public boolean isEnabled() {
        return multiTenantConfiguration.getEnabled();
    }

    /**
     * Returns the configured meta tenant id, if present and not blank.
     */
    public Optional<String> getMetaTenantId() {
        // An empty or whitespace-only meta tenant id counts as absent.
        return Optional.ofNullable(multiTenantConfiguration.getMetaTenantId()).filter(StringUtils::isNotBlank);
    }

    /**
     * Retrieves the tenant ID from the TenantContext.
     * This method validates if multiTenancy is enabled.
     *
     * @return Optional<String> representing the tenant id.
     */
    public Optional<String> getId() throws TenantRegistryException {

        if (!isEnabled()) {
            return Optional.empty();
        }

        // Throws TenantRegistryException when no context is set. Optional.of throws if the context
        // id is null.
        return Optional.of(tenantContextService.getTenantContext().getId());
    }

    /**
     * Get all tenant keys from the tenant registry
     *
     * @return Set of all tenant ids
     */
    public Set<String> getAllTenantIds() {
        if (!isEnabled()) {
            // Returns an immutable single-element set.
            return Set.of(SINGLE_TENANT_KEY);
        }
        try {
            return tenantRegistryService.getAllTenantIds();
        } catch (TenantRegistryException e) {
            // The checked registry failure is wrapped as unchecked, so callers do not have to
            // declare it.
            throw new IllegalStateException("Unable to fetch all tenants.", e);
        }
    }

    /**
     * Retrieves all tenant IDs from the tenant registry.
     *
     * <p>Uses {@code getAllTenantContexts} from {@link TenantRegistryService} instead of
     * {@code getAllTenantIds}, so only tenant IDs that have a tenant context are returned.
     *
     * @return a set of tenant IDs
     */
    public Set<String> getAllValidTenantIds() {
        if (!isEnabled()) {
            return Set.of(SINGLE_TENANT_KEY);
        }
        try {
            return tenantRegistryService.getAllTenantContexts().keySet();
        } catch (TenantRegistryException e) {
            throw new IllegalStateException("Unable to fetch all tenants.", e);
        }
    }

    /**
     * Fetch tenant context by tenant id.
     */
    @Override
    public TenantContext buildTenantContextById(String tenantId) {
        // Unlike the Unsafe variant, a registry failure becomes an IllegalStateException that
        // names the tenant id.
        try {
            return tenantRegistryService.getTenantContext(tenantId);
        } catch (TenantRegistryException e) {
            throw new IllegalStateException("Unable to fetch tenant " + tenantId + ".", e);
        }
    }

    /**
     * Fetch tenant context by tenant id, leaving registry failures to the caller.
     * A failure may indicate an invalid tenant_id.
     */
    @Override
    public TenantContext buildTenantContextByIdUnsafe(String tenantId) throws TenantRegistryException {
        return tenantRegistryService.getTenantContext(tenantId);
    }

    public Optional<TenantContext> getOptionalTenantContext() {
        return tenantContextService.getOptionalTenantContext();
    }

    @Override
    public void setTenantContext(TenantContext tenantContext) {
        tenantContextService.setTenantContext(tenantContext);
    }

    @Override
    public void loadTenantContext(String tenantId) {
        try {
            // The fetch happens before the set, so on failure the previously set tenant context
            // stays in place.
            TenantContext tenant = tenantRegistryService.getTenantContext(tenantId);
            setTenantContext(tenant);
        } catch (TenantRegistryException e) {
            throw new IllegalStateException("Unable to fetch tenant context for tenant: " + tenantId, e);
        }
    }

    public void clearTenantContext() {
        tenantContextService.clearTenantContext();
    }

    /**
     * When disabled, the action runs once in the current context and its exceptions propagate.
     * When enabled, each tenant's context is set before the action runs, and an Exception from one
     * tenant is logged without stopping the rest. A registry failure while listing tenants is
     * rethrown unchecked before any context changes.
     */
    @SneakyThrows
    public void doForEachTenant(Runnable action, String operationContextMessage) {
        if (!isEnabled()) {
            action.run();
            return;
        }
        tenantRegistryService.getAllTenantContexts().values()
                .forEach(tenantContext -> {
                    try {
                        setTenantContext(tenantContext);
                        action.run();
                    } catch (Exception e) {
                        // A failure for one tenant is logged and does not stop the remaining tenants
                        String errorMessage = String.format("CRITICAL MT exception for tenant - %s, with message - %s", tenantContext.getId(),
                                operationContextMessage);
                        log.error(errorMessage, e);
                    }
                });
        // This clears the context rather than restoring it, so a context the caller set before
        // this call is gone afterwards.
        clearTenantContext();
    }

    /**
     * Return all keys and values whose key contains a certain prefix.
     *
     * @param prefix prefix of selected keys
     * @return map, or null when multi-tenancy is disabled.
     */
    @Nullable
    @SneakyThrows
    public Map<String, String> getValuesByPrefix(String prefix) {
        // Returns null, not an empty map, when disabled, so callers must check for null.
        if (!isEnabled()) {
            return null;
        }
        return getValuesByPrefixFromContext(prefix);
    }

    /**
     * Get value by key from the tenant context additional properties.
     *
     * @param key property key
     */
    public Optional<String> getValueByKey(String key) {
        if (isEnabled()) {
            try {
                // A registry failure is logged at debug level and returns empty. The disabled case
                // also returns empty, so callers cannot tell the two apart.
                return getValueByKeyUnsafe(key);
            } catch (TenantRegistryException e) {
                log.debug("Can't get key: {} from etcd", key, e);
            }
        }
        return Optional.empty();
    }

    public Optional<String> getValueByKeyUnsafe(String key) throws TenantRegistryException {
        // A key that is present but mapped to null makes Optional.of throw.
        if (tenantContextService.getTenantContext().getAdditionalProperties().containsKey(key)) {
            return Optional.of(tenantContextService.getTenantContext().getAdditionalProperties().get(key));
        }
        return Optional.empty();
    }

    /**
     * Return all certificates from the tenant context.
     *
     * @return map of key to certificate string, for keys containing the certificates prefix
     */
    @SneakyThrows
    public Map<String, String> getTenantCertificates() {
        if (!isEnabled()) {
            return Collections.emptyMap();
        }
        Optional<TenantContext> tenantContext = getOptionalTenantContext();
        // A missing context is reported here as IllegalStateException, before any property lookup.
        if (tenantContext.isEmpty()) {
            throw new IllegalStateException("Missing tenant context");
        }

        return getValuesByPrefixFromContext(CERTIFICATES_PREFIX);
    }

    /**
     * Return tenant id from the tenant context
     *
     * @return tenant id string
     */
    @SneakyThrows
    public String getTenantId() {
        if (!isEnabled()) {
            return SINGLE_TENANT_KEY;
        }
        // With multi-tenancy enabled and no context set, the registry exception is rethrown
        // unchecked.
        return tenantContextService.getTenantContext().getId();
    }

    /**
     * This method fetches complete tenant context.
     */
    public TenantContext getTenantContext() throws TenantRegistryException {
        return tenantContextService.getTenantContext();
    }

    /**
     * This method fetches all tenant contexts.
     * It utilizes the {@code getAllTenantContexts} method from the {@link TenantRegistryService} to retrieve tenant contexts.
     *
     * @return A map where the key is the tenant ID and the value is the tenant context.
     */
    @SneakyThrows
    public Map<String, TenantContext> getAllTenantContexts() {
        return tenantRegistryService.getAllTenantContexts();
    }

    /**
     * This method is responsible to add listener for the addition of the tenants.
     */
    @Override
    public void listenToTenantAdded(String name, @NonNull Consumer<String> callback) {
        if (isEnabled()) {
            // Added-tenant callbacks are registered with the access database mandatory keys. When
            // disabled, nothing is registered and the callbacks never fire.
            tenantRegistryService.registerForTenantAdded(name, callback, getAccessDatabaseMandatoryKeys());
        }
    }

    /**
     * This method is responsible to add listener for the deletion of the tenants.
     */
    @Override
    public void listenToTenantRemoved(String name, @NonNull Consumer<String> callback) {
        if (isEnabled()) {
            tenantRegistryService.registerForTenantDeleted(name, callback);
        }
    }

    /**
     * This method is responsible to add listener for the property updation of the tenants.
     */
    @Override
    public void listenToTenantPropertyChanged(String name, @NonNull Consumer<String> callback, Set<String> keys) {
        if (isEnabled()) {
            tenantRegistryService.registerForTenantChanged(name, callback, keys);
        }
    }

    /**
     * Get the join key from the tenant context
     */
    @SneakyThrows
    public Optional<String> getJoinKeyFromTenantContext() {
        if (isEnabled()) {
            // Optional.of throws if the context holds a null join key. The same applies to the
            // master key below.
            return Optional.of(tenantContextService.getTenantContext().getJoinKey());
        }
        return Optional.empty();
    }

    /**
     * Get the master key from the tenant context
     */
    @SneakyThrows
    public Optional<String> getMasterKeyFromTenantContext() {
        if (isEnabled()) {
            return Optional.of(tenantContextService.getTenantContext().getMasterKey());
        }
        return Optional.empty();
    }

    /**
     * Get the additionalProperties from the tenant context whose key starts with (or equals, if not a prefix) the given key
     */
    @SneakyThrows
    public Map<String, String> getAdditionalPropertiesFromTenantContext(String key, boolean isPrefix) {
        if (isEnabled()) {
            TenantContext tenantContext = tenantContextService.getTenantContext();
            // Example: key "access.database" with isPrefix true matches "access.database.url".
            // With isPrefix false, only the exact key matches, so the result has zero or one
            // entries.
            return tenantContext.getAdditionalProperties().entrySet().stream()
                    .filter(prop -> isPrefix ? prop.getKey().startsWith(key) : prop.getKey().equals(key))
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            Map.Entry::getValue));
        }
        return Collections.emptyMap();
    }

    /**
     * Used to check if the tenant registry is ready
     */
    public boolean isTenantRegistryReady() {
        return tenantRegistryService.isReady();
    }

    /**
     * Get the dbConnectionDetails from the tenant context additionProperties
     */
    public Map<String, String> getDbConnectionDetailsFromTenantContext() {
        return getAdditionalPropertiesFromTenantContext(ACCESS_DATABASE_PREFIX, true);
    }

    /**
     * Check if the tenant context is unavailable while multi-tenancy is enabled
     */
    public boolean isTenantContextUnavailableWhenMTEnabled() {
        if (isEnabled()) {
            // True only when multi-tenancy is enabled and no context is set. When disabled, it is
            // always false.
            return tenantContextService.getOptionalTenantContext().isEmpty();
        }
        return false;
    }

    /**
     * Returns cell id
     */
    public String getCellId() {
        return multiTenantConfiguration.getCellId();
    }

    public static Set<String> getAccessDatabaseMandatoryKeys() {
        return TenantRegistryUtils.getDatabaseMandatoryKeys("access");
    }

    private Map<String, String> getValuesByPrefixFromContext(String prefix) throws TenantRegistryException {
        Map<String, String> additionalProperties = tenantContextService.getTenantContext()
                .getAdditionalProperties();
        // Matches keys that contain the prefix anywhere, so "x.access.keys" matches "access.keys".
        // This differs from the startsWith check in getAdditionalPropertiesFromTenantContext.
        // Collectors.toMap throws on a null property value.
        return additionalProperties.
                entrySet().stream().
                filter(entry -> entry.getKey().contains(prefix)).
                collect(Collectors.toMap(Map.Entry::getKey,
                        Map.Entry::getValue));
    }
}
