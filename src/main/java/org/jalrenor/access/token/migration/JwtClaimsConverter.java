package org.jalrenor.access.token.migration;

import org.jalrenor.access.migration.api.MigratableConfigConverter;

/**
 * JWT access token pattern converter rule.
 * Each converter must be registered to a specific {@link JwtAccessTokenVersion}.
 */
@SuppressWarnings({"PackageName", "SpellCheckingInspection"})
public interface JwtClaimsConverter extends MigratableConfigConverter<JwtMigratableClaims> {
}
