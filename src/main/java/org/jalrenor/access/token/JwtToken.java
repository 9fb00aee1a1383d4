package org.jalrenor.access.token;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.SecretKey;

/**
 * A JWT's claims and, when signed, its compact value and JWS header. Times are epoch
 * milliseconds.
 */
public interface JwtToken {

    @Nonnull
    String getTokenId();

    @Nonnull
    String getIssuer();

    @Nonnull
    String getSubject();

    /**
     * Null when the token has no expiration time.
     */
    Long getExpirationTime();

    /**
     * A primitive, unlike getExpirationTime, so an issue time is always returned, in epoch
     * milliseconds.
     */
    long getIssuedAt();

    String getCustomClaimString(String name);

    Boolean getCustomClaimBoolean(String name);

    Object getCustomClaim(String name);

    /**
     * The compact token string, or null for an unsigned token.
     */
    String getTokenValue();

    /**
     * Overloads for a public key, a shared secret key and a certificate; each returns whether the
     * signature checks out.
     */
    boolean verify(PublicKey publicKey);

    boolean verify(SecretKey key);

    boolean verify(Certificate certificate);

    boolean isSigned();

    /**
     * Null when the token carries no JWS header, as for unsigned tokens.
     */
    @Nullable
    JwsAccessTokenHeader getJwsHeader();

    /**
     * The token's claims as a JSON string.
     */
    String toJsonString();
}
