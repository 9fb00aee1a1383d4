package org.jalrenor.access.multitenant;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Event that is raised when a tenant is being removed from the system.
 *
 */

@Data
@AllArgsConstructor
public class TenantRemovedEvent {
    /**
     * Lombok generates the getter and the one-argument constructor used when publishing.
     */
    String tenantId;
}
