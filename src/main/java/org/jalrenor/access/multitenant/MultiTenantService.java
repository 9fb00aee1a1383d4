package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MultiTenantService {

    private final MultiTenantConfiguration multiTenantConfiguration;
    private final TenantContextService tenantContextService;
    private final TenantRegistryService tenantRegistryService;

    public static final String SINGLE_TENANT_KEY = "single_tenant";

    public MultiTenantService(MultiTenantConfiguration multiTenantConfiguration,
            TenantContextService tenantContextService,
            TenantRegistryService tenantRegistryService) {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.tenantContextService = tenantContextService;
        this.tenantRegistryService = tenantRegistryService;
    }

    public boolean isEnabled() {
        return multiTenantConfiguration.getEnabled();
    }

    public String getCellId(){
        return multiTenantConfiguration.getCellId();
    }

    public Optional<String> getId() throws TenantRegistryException {
        if (isEnabled()) {
            return Optional.of(tenantContextService.getTenantContext().getTenantId());
        }
        return Optional.empty();
    }

    public Set<String> getAllTenantIds() {
        try {
            return tenantRegistryService.getAllTenantIds();
        } catch (TenantRegistryException e) {
            throw new IllegalStateException("Unable to fetch all tenants.", e);
        }
    }

    private TenantContext buildTenantContextById(String tenantId) {
        try {
            return tenantRegistryService.getTenantContext(tenantId);
        } catch (TenantRegistryException e) {
            throw new IllegalStateException("Unable to fetch all tenants.", e);
        }
    }

    public Optional<TenantContext> getOptionalTenantContext() {
        return tenantContextService.getOptionalTenantContext();
    }

    public void setTenantContext(TenantContext tenantContext) {
        tenantContextService.setTenantContext(tenantContext);
    }

    public void clearTenantContext() {
        tenantContextService.clearTenantContext();
    }

    /**
     * This method iterates over all the tenants and runs the action on each tenant.
     */
    public void doForEachTenant(Runnable action) {
        if (isEnabled()){
            // An empty tenant set means the action never runs. A registry failure surfaces as
            // IllegalStateException before any action runs.
            getAllTenantIds().forEach(tenant -> {
                TenantContext context = buildTenantContextById(tenant);
                // Each tenant's context replaces the previous one and is never cleared here, so
                // after the loop the last tenant's context stays set for the calling thread;
                // callers must clear or restore it themselves.
                setTenantContext(context);
                action.run();
            });
        } else {
            // Without multi-tenancy no context is set and the action runs exactly once.
            action.run();
        }
    }

    @Nullable
    @SneakyThrows
    public Map<String, String> getValuesByPrefix(String prefix) {
        if (!isEnabled()) {
            // Returns null rather than an empty map when disabled, so callers must null-check.
            return null;
        }
        return tenantRegistryService.getTenantKeyValueByPrefix(prefix, multiTenantConfiguration.getCellId(),
                tenantContextService.getTenantContext().getTenantId());
    }

    public MultiTenantConfiguration getConfiguration() {
        return multiTenantConfiguration;
    }

    /**
     * SneakyThrows lets the registry's checked exceptions propagate without being declared.
     */
    @SneakyThrows
    public Optional<String> getValueByKey(String key) {
        // Both lookups are scoped by cell id and the current thread's tenant id, so a tenant
        // context must already be set when enabled.
        if (isEnabled()) {
            return tenantRegistryService.getTenantValueByKey(key, multiTenantConfiguration.getCellId(),
                    tenantContextService.getTenantContext().getTenantId());
        }
        return Optional.empty();
    }

    /**
     * Unlike the other accessors, this does not check isEnabled and throws IllegalStateException
     * whenever no tenant context is present.
     */
    public Map<String, String> getTenantCertificates() {
        Optional<TenantContext> tenantContext = getOptionalTenantContext();
        if (tenantContext.isEmpty()) {
            throw new IllegalStateException("Missing tenant context");
        }
        return tenantRegistryService.getTenantCertificates(getCellId(), tenantContext.get().getTenantId());
    }

    @SneakyThrows
    public String getTenantId() {
        if (!isEnabled()) {
            // Gives single-tenant installs a fixed id, so callers always get a non-null tenant id.
            return MultiTenantService.SINGLE_TENANT_KEY;
        }
        return tenantContextService.getTenantContext().getTenantId();
    }

}
