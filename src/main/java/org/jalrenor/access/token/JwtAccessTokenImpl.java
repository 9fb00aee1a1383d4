/*
 * Wraps a JWT claims set as an access token, reading audience, scope (scp) and extension (ext)
 * claims from it. Parsing a signed token string, parsing claims JSON and building all go through
 * the private constructor, which replaces the claims set with a migrated copy. The version for
 * migration comes from the JWS header when there is one, otherwise the current version is used.
 * The nested Builder writes scope as a space-joined string and ext only when non-blank, then makes
 * tokens through that same constructor.
 */
package org.jalrenor.access.token;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Nonnull;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.migration.ConfigMigrationRunner;
import org.jalrenor.access.token.exception.InvalidTokenClaimException;
import org.jalrenor.access.token.migration.JwtAccessTokenVersion;
import org.jalrenor.access.token.migration.JwtMigratableClaims;
import org.jalrenor.access.util.TokenScopeUtils;
import org.jalrenor.common.ExceptionUtils;

/**
 * A simple JWT-based access token implementation.
 */
public class JwtAccessTokenImpl extends JwtTokenImpl implements JwtAccessToken {
    private static final String SCOPE = "scp";
    private static final String EXTENSION = "ext";

    /**
     * Plain claims JSON carries no signature, so neither a signed JWT nor a token value is passed
     * on; parse errors become IllegalArgumentException.
     */
    public static JwtAccessToken fromJsonString(String json) {
        try {
            JWTClaimsSet claimsSet = JWTClaimsSet.parse(json);
            return new JwtAccessTokenImpl(claimsSet, null, null);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Failed to parse json", e);
        }
    }

    @Nonnull
    public static JwtAccessToken parseTokenValue(String tokenValue) {
        try {
            // The original string is kept as the token value alongside the parsed JWT; parse
            // errors become IllegalArgumentException with the ParseException as cause.
            SignedJWT signedJWT = SignedJWT.parse(tokenValue);
            JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();
            return new JwtAccessTokenImpl(claimsSet, signedJWT, tokenValue);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Failed to parse token.", e);
        }
    }

    private JwtAccessTokenImpl(JWTClaimsSet claimsSet, SignedJWT signedJWT, String tokenValue) {
        super(claimsSet, signedJWT, tokenValue);
        // Reads jwsHeader only after the base constructor has run, and the migrated set overwrites
        // the claimsSet the base stored.
        this.claimsSet = migrateClaimsSet(claimsSet, this.jwsHeader);
    }

    private JWTClaimsSet migrateClaimsSet(JWTClaimsSet claimsSet, JwsAccessTokenHeader jwsHeader) {
        // An unreadable header version does not fail the token: it falls back to the current
        // version, logging the token id at info and the exception at debug.
        JwtAccessTokenVersion version = JwtAccessTokenVersion.current();

        if (jwsHeader != null) {
            try {
                version = JwtAccessTokenVersion.fromVersionString(jwsHeader.getVersion());
            } catch (Exception e) {
                String tokenId = extractTokenId(claimsSet);

                log.info("Could not identify access token version '{}', handling as current version: '{}', token id: '{}'", jwsHeader.getVersion(), version.getVersionString(), tokenId);
                log.debug("Could not identify access token version '{}', token id: '{}'", jwsHeader.getVersion(), tokenId, e);
            }
        }

        // The migrated claims are read back from migratableClaims' builder once the runner has
        // processed it.
        JwtMigratableClaims migratableClaims = new JwtMigratableClaims(claimsSet, version);
        new ConfigMigrationRunner(false).migrateIfNeeded(migratableClaims);
        return migratableClaims.getClaimsSetBuilder().build();
    }

    /**
     * Yields an empty string when jti is missing, blank or not a string, so the log lines above
     * always get a value.
     */
    private static String extractTokenId(JWTClaimsSet claimsSet) {
        String tokenId = "";

        try {
            if (StringUtils.isNotBlank(claimsSet.getStringClaim("jti"))) {
                tokenId = claimsSet.getStringClaim("jti");
            }
        } catch (ParseException parseException) {
            log.debug("Could not extract token id", parseException);
        }
        return tokenId;
    }
    @Nonnull
    @Override
    public List<String> getAudience() {
        // Splits each audience entry on single spaces and drops blank pieces, so ["a b", "c"]
        // yields [a, b, c] and "a  b" yields no empty entry.
        return this.claimsSet.getAudience().stream()
                .flatMap(aud -> Arrays.stream(aud.split(" ")))
                .filter(StringUtils::isNotBlank)
                .toList();
    }

    @Nonnull
    @Override
    public List<String> getScope() {
        // A non-string scp raises InvalidTokenClaimException; a missing scp gives an empty list.
        return ExceptionUtils.wrapException(
                () -> parseScopeClaim(this.claimsSet.getStringClaim(SCOPE)),
                InvalidTokenClaimException.class,
                "The scp claim is not a String",
                null);
    }

    @Nonnull
    private List<String> parseScopeClaim(String scopeClaim) {
        if (scopeClaim == null) {
            return Collections.emptyList();
        }
        return TokenScopeUtils.scopeToList(scopeClaim);
    }

    @Override
    public String getExtension() {
        // Returns null when ext is absent; a non-string ext raises InvalidTokenClaimException.
        return ExceptionUtils.wrapException(
                () -> this.claimsSet.getStringClaim(EXTENSION),
                InvalidTokenClaimException.class,
                "The extension (ext) claim is not a String",
                null);
    }

    public static class Builder extends JwtTokenImpl.Builder<Builder> {
        public Builder(JwtAccessTokenImpl accessToken) {
            super(accessToken);
        }

        public Builder() {
        }

        public Builder scope(List<String> scope) {
            // Always writes the claim: an empty or null list is stored as an empty string, while
            // other lists are validated and joined, so [read, write] becomes "read write".
            claimsSetBuilder.claim(SCOPE, scopeToStringClaim(scope));
            return this;
        }

        private String scopeToStringClaim(List<String> scope) {
            if(scope == null || scope.isEmpty()) {
                // the absence of existing scope claim means an empty scope
                return "";
            }
            JwtAccessToken.requireValidScopeFormat(scope);
            return String.join(" ", scope);
        }

        public JwtAccessTokenImpl.Builder extension(String extension) {
            // Blank values are skipped, leaving any ext already in the builder unchanged.
            if (StringUtils.isBlank(extension)) {
                return this;
            }
            claimsSetBuilder.claim(EXTENSION, extension);
            return this;
        }

        @Override
        protected JwtAccessTokenImpl makeToken() {
            // Built tokens go through the private constructor, so their claims are migrated like
            // parsed ones.
            return new JwtAccessTokenImpl(getClaimsSet(), null, null);
        }

        @Override
        protected JwtAccessTokenImpl makeToken(JwtTokenParams tokenParams) {
            // The serialized JWS becomes the token value of the signed variant.
            return new JwtAccessTokenImpl(tokenParams.getClaimsSet(), tokenParams.getSignedJWT(),
                    tokenParams.getSignedJWT().serialize());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(JwtAccessToken accessToken) {
        // Casts, so only a JwtAccessTokenImpl may be passed; another JwtAccessToken type throws
        // ClassCastException.
        return new Builder((JwtAccessTokenImpl)accessToken);
    }
}
