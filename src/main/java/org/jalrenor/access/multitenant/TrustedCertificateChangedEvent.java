/*
 * Declares no fields or methods, so an instance holds no data beyond its type.
 */
package org.jalrenor.access.multitenant;

public class TrustedCertificateChangedEvent {
}
