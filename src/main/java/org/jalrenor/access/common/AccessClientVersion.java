/*
 * Pairs a parsed Jackson version with its client type, built through Lombok.
 */
package org.jalrenor.access.common;

import com.fasterxml.jackson.core.Version;

import lombok.Builder;

@Builder(toBuilder = true)
public record AccessClientVersion(Version version, String type) {
}
