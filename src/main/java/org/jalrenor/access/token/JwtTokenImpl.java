/*
 * Wraps a JWT claims set, together with the signed JWT and its compact string when there is one,
 * and serves standard and custom claims through the JwtToken interface. Instances come from three
 * paths: fromJsonString gives an unsigned token from claims JSON, parseTokenValue gives a signed
 * token from a compact string, and the Builder gives either kind. The Builder collects claims and
 * custom header parameters, then builds an unsigned token or signs with RS256 or HMAC. The
 * protected makeToken hooks let subclasses return their own type. The verify methods need a signed
 * JWT, which isSigned reports.
 */
package org.jalrenor.access.token;

import com.google.common.collect.Maps;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.SecretKey;

import lombok.Getter;
import lombok.SneakyThrows;

import org.jalrenor.access.token.exception.AccessTokenException;
import org.jalrenor.access.token.exception.InvalidTokenClaimException;
import org.jalrenor.access.token.migration.JwtAccessTokenVersion;
import org.jalrenor.access.util.SecurityUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtTokenImpl implements JwtToken {

    protected static final Logger log = LoggerFactory.getLogger(JwtAccessTokenImpl.class);
    /**
     * Source for every claim getter and for toJsonString; unlike the other fields it is not final,
     * so a subclass may replace it.
     */
    protected JWTClaimsSet claimsSet;
    /**
     * Null for tokens from fromJsonString or Builder.build(); the verify methods throw
     * IllegalStateException in that case.
     */
    protected final SignedJWT signedJWT;
    protected final String tokenValue;
    protected final JwsAccessTokenHeader jwsHeader;

    public JwtTokenImpl(JWTClaimsSet claimsSet, SignedJWT signedJWT, String tokenValue) {
        this.signedJWT = signedJWT;
        this.tokenValue = tokenValue;
        // The header is wrapped only when a signed JWT exists, so getJwsHeader returns null for
        // unsigned tokens.
        this.jwsHeader = (signedJWT == null) ? null : new JwsAccessTokenHeaderImpl(signedJWT.getHeader());
        this.claimsSet = claimsSet;
    }

    /**
     * Parses claims only, so the result is unsigned and getTokenValue returns null; a
     * ParseException becomes an IllegalArgumentException.
     */
    public static JwtToken fromJsonString(String json) {
        try {
            JWTClaimsSet claimsSet = JWTClaimsSet.parse(json);
            return new JwtTokenImpl(claimsSet, null, null);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Failed to parse json", e);
        }
    }

    /**
     * The signature is not checked here, so callers must call verify before trusting the claims; a
     * malformed compact string or claims payload raises IllegalArgumentException.
     */
    @Nonnull
    public static JwtToken parseTokenValue(String tokenValue) {
        try {
            SignedJWT signedJWT = SignedJWT.parse(tokenValue);
            JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();
            return new JwtTokenImpl(claimsSet, signedJWT, tokenValue);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Failed to parse token.", e);
        }
    }

    @Nonnull
    @Override
    public String getTokenId() {
        return claimsSet.getJWTID();
    }

    @Override
    @Nonnull
    public String getIssuer() {
        return claimsSet.getIssuer();
    }

    @Override
    public Long getExpirationTime() {
        Date expirationTime = claimsSet.getExpirationTime();
        // Returns epoch milliseconds, or null when there is no exp claim, while getIssuedAt
        // returns 0 in that case.
        return (expirationTime == null) ? null : expirationTime.getTime();
    }


    @Override
    @Nonnull
    public String getSubject() {
        return claimsSet.getSubject();
    }

    @Override
    public String getCustomClaimString(String name) {
        // Nimbus getStringClaim returns null for an absent claim and throws ParseException when
        // the claim is not a string; that call runs inside ExceptionUtils.wrapException with
        // InvalidTokenClaimException and a message naming the claim.
        return ExceptionUtils.wrapException(() -> this.claimsSet.getStringClaim(name), InvalidTokenClaimException.class,
                "Claim "+name+" is not a String", null);
    }

    @Override
    public Boolean getCustomClaimBoolean(String name) {
        return ExceptionUtils.wrapException(() -> this.claimsSet.getBooleanClaim(name), InvalidTokenClaimException.class,
                "Claim "+name+" is not a Boolean", null);
    }

    @Override
    public Object getCustomClaim(String name) {
        // The raw claim value is returned with no type check.
        return this.claimsSet.getClaim(name);
    }

    @Override
    public long getIssuedAt() {
        Date issueTime = claimsSet.getIssueTime();
        // Epoch milliseconds, or 0 when the token has no iat claim.
        return (issueTime == null) ? 0 : issueTime.getTime();
    }

    @Override
    public String getTokenValue() {
        return tokenValue;
    }


    @Override
    @SneakyThrows
    public boolean verify(PublicKey publicKey) {
        if (signedJWT == null) {
            throw new IllegalStateException("The token is not signed.");
        }
        try {
            JWSVerifier verifier = getSigningTools().createVerifier(publicKey);
            return signedJWT.verify(verifier);
        } catch (JOSEException e) {
            throw new AccessTokenException("Failed to verify signed access token.", e);
        }
    }

    @Override
    @SneakyThrows
    public boolean verify(SecretKey key) {
        if (signedJWT == null) {
            throw new IllegalStateException("The token is not signed.");
        }
        try {
            // Only a key whose getAlgorithm() is exactly "HS256" gets through; a key reporting
            // "HmacSHA256" is rejected before any MAC is computed.
            if (!key.getAlgorithm().equals(JWSAlgorithm.HS256.getName())) {
                throw new AccessTokenException("Not supported jwt algorithm:" + key.getAlgorithm());
            }
            JWSVerifier verifier = new MACVerifier(key.getEncoded());
            return signedJWT.verify(verifier);
        } catch (JOSEException e) {
            throw new AccessTokenException("Failed to verify signed access token.", e);
        }
    }

    @Override
    public boolean verify(Certificate certificate) {
        // Uses only the certificate's public key, so it follows the same RS256 path as
        // verify(PublicKey).
        return verify(certificate.getPublicKey());
    }

    @Override
    public boolean isSigned() {
        return signedJWT != null;
    }

    @Override
    @Nullable
    public JwsAccessTokenHeader getJwsHeader() {
        return jwsHeader;
    }

    @Override
    public String toString() {
        // Returns the claims JSON, not the compact token.
        return toJsonString();
    }

    public String toJsonString() {
        // Only the claims are serialized; the header and signature are left out.
        return JSONObjectUtils.toJSONString(claimsSet.toJSONObject());
    }

    @Nonnull
    protected static JWSSigningTools getSigningTools() {
        // Because it is static, calls to it from this class bind at compile time, so a subclass
        // that redefines it does not change the algorithm used here.
        return JWSSigningTools.RS256;
    }

    /**
     * Carries the claims and the signed JWT from getJwtTokenParams into makeToken(JwtTokenParams),
     * so an overriding subclass receives both.
     */
    protected static class JwtTokenParams {
        @Getter
        private JWTClaimsSet claimsSet;
        @Getter
        private SignedJWT signedJWT;

        public JwtTokenParams(final JWTClaimsSet claimsSet, final SignedJWT signedJWT) {
            this.claimsSet = claimsSet;
            this.signedJWT = signedJWT;
        }
    }

    /**
     * Returns a raw Builder, so build and buildAndSign infer their result type from the assignment
     * target.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Self-typed builder: each setter casts this to T unchecked, so a subclass must declare itself
     * as T for chaining to keep its type.
     */
    public static class Builder<T extends Builder<T>> {

        protected final JWTClaimsSet.Builder claimsSetBuilder;
        /**
         * These parameters go only into the headers of signed tokens; build() ignores them.
         */
        protected final Map<String, Object> customHeaderParams = Maps.newHashMap();

        protected Builder() {
            // The issue time defaults to now, and issuedAt overrides it.
            this.claimsSetBuilder = new JWTClaimsSet.Builder().issueTime(new Date());
        }

        /**
         * Starts from a copy of an existing token's claims, including its iat, and carries over
         * the custom header parameters when the token has a header.
         */
        protected Builder(JwtTokenImpl accessToken) {
            this.claimsSetBuilder = new JWTClaimsSet.Builder(accessToken.claimsSet);
            Optional.ofNullable(accessToken.getJwsHeader())
                    .ifPresent(jwsHeader -> customHeaderParams.putAll(jwsHeader.getCustomHeaderParams()));
        }

        public T tokenId(String tokenId) {
            claimsSetBuilder.jwtID(tokenId);
            return (T) this;
        }

        public T audience(List<String> audience) {
            claimsSetBuilder.audience(audience);
            return (T) this;
        }

        public T issuer(String issuer) {
            claimsSetBuilder.issuer(issuer);
            return (T) this;
        }

        public T subject(String subject) {
            claimsSetBuilder.subject(subject);
            return (T) this;
        }

        public T customClaim(String name, Object value) {
            // Null values are skipped, so this call leaves an existing claim, such as one copied
            // from another token, unchanged.
            Optional.ofNullable(value).ifPresent(v -> claimsSetBuilder.claim(name, v));
            return (T) this;
        }

        /**
         * Takes epoch milliseconds, the same unit getIssuedAt returns.
         */
        public T issuedAt(long issuedAt) {
            claimsSetBuilder.issueTime(new Date(issuedAt));
            return (T) this;
        }

        public T expirationTime(long expirationTime) {
            claimsSetBuilder.expirationTime(new Date(expirationTime));
            return (T) this;
        }

        public T customHeaderParam(@Nonnull String key, @Nullable Object value) {
            // A null key is rejected, but a null value is stored.
            customHeaderParams.put(ArgUtils.requireNonNull(key, "custom header key is required"), value);
            return (T) this;
        }

        /**
         * The cast is unchecked, so a wrong target type fails with ClassCastException at the
         * caller.
         */
        public <U extends JwtToken> U build() {
            return (U) makeToken();
        }

        /**
         * Hook for subclasses; produces a token with no signature or header.
         */
        protected JwtTokenImpl makeToken() {
            return new JwtTokenImpl(getClaimsSet(), null, null);
        }

        public <U extends JwtToken> U buildAndSign(@Nonnull PrivateKey privateKey, @Nonnull Certificate certificate) {
            // Signs with RS256, using as kid the Base64URL form of the certificate's SHA-256
            // thumbprint.
            JwtTokenParams tokenParams = getJwtTokenParams(getSigningTools().createSigner(privateKey),
                    getSigningTools().getAlgorithm(),
                    Base64URL.encode(SecurityUtils.calcSha256ThumbprintBytes(certificate)).toString());
            return (U) makeToken(tokenParams);
        }

        protected JwtTokenImpl makeToken(JwtTokenParams tokenParams) {
            // serialize needs the JWT to be signed already, which getJwtTokenParams ensures before
            // this is reached.
            return new JwtTokenImpl(tokenParams.getClaimsSet(), tokenParams.getSignedJWT(),
                    tokenParams.getSignedJWT().serialize());
        }

        /**
         * The header alg is JWSAlgorithm.parse(secretKey.getAlgorithm()), so a key reporting
         * "HS256" yields alg HS256, which verify(SecretKey) accepts; MACSigner throws
         * KeyLengthException for a secret shorter than 256 bits.
         */
        @SneakyThrows
        public <U extends JwtToken> U buildAndSign(@Nonnull SecretKey secretKey, @Nonnull String secretKeyId) {
            JWSSigner signer;
            try {
                signer = new MACSigner(secretKey);
            } catch (KeyLengthException e) {
                throw new AccessTokenException("Failed to sign JWT token.", e);
            }
            JwtTokenParams tokenParams = getJwtTokenParams(signer, JWSAlgorithm.parse(secretKey.getAlgorithm()),
                    secretKeyId);
            return (U) makeToken(tokenParams);
        }

        private JwtTokenParams getJwtTokenParams(JWSSigner signer, JWSAlgorithm algorithm, String kid) {
            // The claims set is built once and used for both the signed payload and the returned
            // params, so the token's claims match what was signed.
            JWTClaimsSet claimsSet = getClaimsSet();
            JWSHeader jwsHeader = getJwsHeader(algorithm, kid);

            SignedJWT signedJWT = new SignedJWT(jwsHeader, claimsSet);
            // Signing moves the JWT into the signed state that serialize requires.
            sign(signedJWT, signer);
            return new JwtTokenParams(claimsSet, signedJWT);
        }

        @SneakyThrows
        private void sign(SignedJWT signedJWT, JWSSigner signer) {
            try {
                signedJWT.sign(signer);
            } catch (JOSEException e) {
                throw new AccessTokenException("Failed to sign JWT token.", e);
            }
        }

        private JWSHeader getJwsHeader(JWSAlgorithm algorithm, String kid) {
            // The version parameter is set after the custom ones, so it wins over a custom
            // parameter with the same name.
            return new JWSHeader.Builder(algorithm).type(JOSEObjectType.JWT).keyID(kid)
                    .customParams(customHeaderParams)
                    .customParam(JwsAccessTokenHeaderImpl.HEADER_TOKEN_VERSION, JwtAccessTokenVersion.current().getVersionString())
                    .build();
        }

        protected JWTClaimsSet getClaimsSet() {
            // Each call builds a new claims set from the builder's current state.
            return claimsSetBuilder.build();
        }
    }
}
