package org.jalrenor.access.token.migration;

import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.annotation.Nonnull;

import java.util.Objects;

import org.jalrenor.access.migration.api.MigratableConfig;
import org.jalrenor.access.migration.api.MigratableConfigVersion;

/**
 * Contains only the claims set, to perform generic instructions.
 * {@link com.nimbusds.jwt.SignedJWT} and {@link com.nimbusds.jose.JWSHeader} are considered unchanged during migration.
 */
@SuppressWarnings({"PackageName", "SpellCheckingInspection"})
public class JwtMigratableClaims implements MigratableConfig {

    // Not final, because updateVersion moves it forward after each migration step.
    private JwtAccessTokenVersion version;
    private JWTClaimsSet.Builder claimsSetBuilder;

    /**
     * @param claimsSet the original claims set of the JWT token to convert.
     * @param version   the version of the claims set. Required for version based migrations.
     */
    public JwtMigratableClaims(@Nonnull JWTClaimsSet claimsSet, @Nonnull JwtAccessTokenVersion version) {
        // The builder starts as a copy of the given claims. Converters edit the builder and leave
        // the original set unchanged.
        this.claimsSetBuilder = new JWTClaimsSet.Builder(Objects.requireNonNull(claimsSet, "claims set is required"));
        this.version = Objects.requireNonNull(version, "version is required");
    }

    /**
     * @return the builder of the claims set of the {@link com.nimbusds.jwt.SignedJWT}
     */
    @Nonnull
    public JWTClaimsSet.Builder getClaimsSetBuilder() {
        return claimsSetBuilder;
    }

    @Nonnull
    @Override
    public String getConfigName() {
        return "JWT Access Token Claim Set";
    }

    @Nonnull
    @Override
    public MigratableConfigVersion getConfigVersion() {
        return version;
    }

    // No-op. The migrated claims live only in the builder, and the caller builds the result from
    // getClaimsSetBuilder.
    @Override
    public void save() {
    }

    @Override
    public void updateVersion(@Nonnull MigratableConfigVersion version) {
        // Throws ClassCastException if the version is not a JwtAccessTokenVersion.
        this.version = (JwtAccessTokenVersion) version;
    }
}
