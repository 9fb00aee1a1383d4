/*
 * An empty event type with no fields or methods, so only its type carries meaning.
 */
package org.jalrenor.access.multitenant;

public class TenantAddedEvent {
}
