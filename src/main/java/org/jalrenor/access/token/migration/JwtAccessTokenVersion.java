package org.jalrenor.access.token.migration;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.token.migration.v2.RemoveRefreshableClaimConverter;
import org.jalrenor.access.token.migration.v2.RenameScopeClaimToScpConverter;
import org.jalrenor.access.util.EnumUtils;

/**
 * The enum of the all possible the types of JWT access token pattern versions.
 */
@SuppressWarnings({"PackageName", "SpellCheckingInspection"})
public enum JwtAccessTokenVersion implements MigratableConfigVersion {

    // Default JWT access token configuration
    v1("1.0.0"),
    // V2 with converters moves:
    // Converter to remove rfr claim.
    // Converter to rename the scope claim to scp.
    v2("2", new RemoveRefreshableClaimConverter(), new RenameScopeClaimToScpConverter());

    private final String version;
    private final List<JwtClaimsConverter> converters;

    JwtAccessTokenVersion(@Nonnull String version, JwtClaimsConverter... converters) {
        this.version = Objects.requireNonNull(version, "version is required");
        // Fixed-size list backed by the varargs array. v1 has no converters, so its list is empty.
        this.converters = Arrays.asList(converters);
    }

    @Override
    public List<? extends MigratableConfigConverter> getConverters() {
        return converters;
    }

    /**
     * @return the configuration version string.
     */
    @Override
    public String getVersionString() {
        return version;
    }

    @Override
    public List<MigratableConfigVersion> allVersions() {
        // Declaration order is the version order, from oldest to newest.
        return Arrays.asList(values());
    }

    /**
     * @param version - JWT token access pattern version. Expected to be aligned with the enum values.
     * @return the relevant pattern version enum.
     */
    public static JwtAccessTokenVersion fromVersionString(String version) {
        // Matches on the version string, so "1.0.0" gives v1 and "2" gives v2. Enum names are not
        // accepted.
        return EnumUtils.fromValue(values(), version, JwtAccessTokenVersion::getVersionString);
    }

    public static JwtAccessTokenVersion current() {
        // The last declared constant is the current version. New versions must be appended after
        // v2, and their converters lift claims from the previous version.
        return values()[values().length - 1];
    }
}
