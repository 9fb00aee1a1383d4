// Stand-in for the maker's com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration: the multi-tenancy settings.
package com.jalrenor.commons.multitenantinfra.configuration;

import lombok.Getter;
import lombok.Setter;

/**
 * Multi-tenancy is off until enabled is set to true.
 */
@Getter
@Setter
public class MultiTenantConfiguration {
    private Boolean enabled = Boolean.FALSE;
    private String cellId;
    private String metaTenantId;
}
