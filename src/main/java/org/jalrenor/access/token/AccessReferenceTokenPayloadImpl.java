/*
 * Holds the fields of a reference access token as an immutable value made through a Lombok
 * builder, and answers the JwtAccessToken queries without any JWT claims set. Custom claim lookups
 * yield nothing, and the token reports itself as signed with no JWS header. The only verification
 * it accepts is by certificate, matching kid against the certificate's SHA-256 thumbprint.
 * toJsonString copies the fields into an ordered map and serializes it with nulls kept.
 */
package org.jalrenor.access.token;

import com.nimbusds.jose.util.Base64URL;

import jakarta.annotation.Nullable;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.SecretKey;

import lombok.Value;

import org.jalrenor.access.token.exception.VerifyTokenException;
import org.jalrenor.access.util.SecurityUtils;
import org.jalrenor.common.JsonUtils;

@Value
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class AccessReferenceTokenPayloadImpl implements JwtAccessToken {
    String tokenId;
    String kid;
    String issuer;
    String subject;
    List<String> audience;
    List<String> scope;
    long issuedAt;
    Long expirationTime;
    /**
     * When the builder does not set extension it stays empty, so getExtension returns an empty
     * string rather than null.
     */
    @lombok.Builder.Default
    Optional<String> extension = Optional.empty();
    String tokenValue;
    String version;
    long lastUsed;

    @Override
    public String getExtension() {
        return this.extension.orElse("");
    }

    public String getCustomClaimString(String name) {
        return null;
    }

    public Boolean getCustomClaimBoolean(String name) {
        return false;
    }

    public Object getCustomClaim(String name) {
        return null;
    }

    /**
     * Key-based verification is refused by throwing, so callers have to verify this token through
     * the certificate overload.
     */
    public boolean verify(PublicKey publicKey) {
        throw new VerifyTokenException("Should not verify token with public key");
    }

    public boolean verify(SecretKey key) {
        throw new VerifyTokenException("Should not verify token with secret key");
    }

    public boolean verify(Certificate certificate) {
        // Passes only when kid equals the base64url text of the certificate's SHA-256 thumbprint
        // bytes.
        return this.kid.equals(Base64URL.encode(SecurityUtils.calcSha256ThumbprintBytes(certificate)).toString());
    }

    public boolean isSigned() {
        return true;
    }

    @Nullable
    public JwsAccessTokenHeader getJwsHeader() {
        return null;
    }

    public String toJsonString() {
        // values may be null (e.g. no expiration), which Map.of rejects
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("tokenId", tokenId);
        map.put("kid", kid);
        map.put("issuer", issuer);
        map.put("subject", subject);
        // Audience and scope are stored as their List.toString text, e.g. [a, b], not as JSON
        // arrays.
        map.put("audience", audience.toString());
        map.put("scope", scope.toString());
        map.put("issuedAt", issuedAt);
        map.put("expirationTime", expirationTime);
        map.put("extension", extension);
        return JsonUtils.getInstanceSerializingNulls().valueToString(map);
    }
}
