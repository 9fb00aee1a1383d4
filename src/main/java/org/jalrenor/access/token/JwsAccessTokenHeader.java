package org.jalrenor.access.token;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * The JWS header of a signed access token.
 */
public interface JwsAccessTokenHeader {

    @Nonnull
    String getKeyId();

    @Nonnull
    String getAlgorithm();

    /**
     * The SHA-256 thumbprint of the signing certificate as lowercase hex, or null when the header
     * gives none.
     */
    @Nullable
    String getX509CertSha256Thumbprint();

    /**
     * The token version written in the header, for example "2".
     */
    @Nonnull
    String getVersion();

    /**
     * Non-null, so a header without custom parameters gives an empty map, not null.
     */
    @Nonnull
    Map<String, Object> getCustomHeaderParams();
}
