/*
 * Gives a read-only view over a parsed JWSHeader, exposing the key id, algorithm name, token
 * version, custom parameters and a SHA-256 certificate thumbprint as hex. The thumbprint comes
 * from the x5t#S256 header. When that is absent and the version is not 1.0.0, it comes from
 * decoding the key id instead, and both paths go through the same base64url-to-hex helper.
 */
package org.jalrenor.access.token;

import com.google.common.hash.HashCode;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.util.Base64URL;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

class JwsAccessTokenHeaderImpl implements JwsAccessTokenHeader {

    static final String HEADER_TOKEN_VERSION = "ver";

    private final JWSHeader jwsHeader;

    JwsAccessTokenHeaderImpl(@Nonnull JWSHeader jwsHeader) {
        this.jwsHeader = jwsHeader;
    }

    @Nonnull
    public String getKeyId() {
        return jwsHeader.getKeyID();
    }

    @Nonnull
    public String getAlgorithm() {
        return jwsHeader.getAlgorithm().getName();
    }

    @Nullable
    public String getX509CertSha256Thumbprint() {

        String x5tsha2 = thumbprintBase64ToString(jwsHeader.getX509CertSHA256Thumbprint());
        // Outside version 1.0.0 the key id itself holds the thumbprint
        if (x5tsha2 == null && !"1.0.0".equals(getVersion())) {
            // The key id is read as base64url and decoded, so an id of "Cv8" decodes to bytes 0x0a
            // 0xff and yields "0aff".
            x5tsha2 = thumbprintBase64ToString(new Base64URL(jwsHeader.getKeyID()));
        }

        return x5tsha2;
    }

    @Nonnull
    @Override
    public String getVersion() {
        // The ver parameter takes priority, and a second custom parameter name is read only when
        // ver is absent. A header with neither yields null.
        String version = (String) jwsHeader.getCustomParam(HEADER_TOKEN_VERSION);
        if (version == null) {
            version = (String) jwsHeader.getCustomParam("jfrog-access-version");
        }
        return version;
    }

    @Nonnull
    @Override
    public Map<String, Object> getCustomHeaderParams() {
        Map<String, Object> customParams = jwsHeader.getCustomParams();
        // The map is wrapped so callers cannot change the header's parameters, and a null map
        // becomes an empty one.
        return customParams == null ? Collections.emptyMap() : Collections.unmodifiableMap(customParams);
    }

    @Nullable
    private String thumbprintBase64ToString(Base64URL thumbprintBase64) {
        // Guava's HashCode renders the decoded bytes as lowercase hex, two characters per byte.
        return thumbprintBase64 == null ? null : HashCode.fromBytes(thumbprintBase64.decode()).toString();
    }

    @Override
    public String toString() {
        // This calls the thumbprint getter, so the printed value includes any thumbprint derived
        // from the key id.
        return "[kid='" + getKeyId() + "', alg='" + getAlgorithm() + "', x5t#S256='" + getX509CertSha256Thumbprint() + "']";
    }
}
