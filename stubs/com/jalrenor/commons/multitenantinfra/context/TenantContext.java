// Stand-in for the maker's com.jalrenor.commons.multitenantinfra.context.TenantContext: what the registry holds about one tenant.
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Immutable. The additional properties are the tenant's other keys, e.g.
 * "access.database.url"; they are never null, an unset map reads as empty.
 */
@EqualsAndHashCode
public final class TenantContext {
    private final String tenantUsername;
    @Getter
    private final String tenantId;
    private final String tenantJpdUrl;
    private final String tenantSchema;
    private final String tenantMasterKey;
    private final String tenantJoinKey;
    private final Map<String, String> additionalProperties;

    @Builder
    private TenantContext(String tenantUsername, String tenantId, String tenantJpdUrl, String tenantSchema,
                          String tenantMasterKey, String tenantJoinKey, Map<String, String> additionalProperties) {
        this.tenantUsername = tenantUsername;
        this.tenantId = tenantId;
        this.tenantJpdUrl = tenantJpdUrl;
        this.tenantSchema = tenantSchema;
        this.tenantMasterKey = tenantMasterKey;
        this.tenantJoinKey = tenantJoinKey;
        // A copy, so later changes to the caller's map do not reach the context.
        this.additionalProperties = additionalProperties == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(additionalProperties));
    }

    public String getId() {
        return tenantId;
    }

    public String getJoinKey() {
        return tenantJoinKey;
    }

    public String getMasterKey() {
        return tenantMasterKey;
    }

    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }
}
