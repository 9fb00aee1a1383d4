package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResponse;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Mandatory context data required for token verification.
 *
 */
public abstract class TokenVerifyContext {

    private final ServiceId serviceId;
    private final List<Certificate> certificates;
    private final Function<JwtAccessToken, Boolean> tokenExists;
    private final Map<String, Set<String>> serviceIdMapping;
    /**
     * Passed through unchanged and only read by whoever calls getRevocableExpiryThreshold.
     */
    private final long revocableExpiryThreshold;

    private final Function<String, JwtAccessToken> getTokenByReference;

    /**
     * @param serviceId service ID of the resource
     * @param certificates list of X509 certificates
     * @param tokenExists function to check whether the token exists in the Access DB, used for revocation check
     * @param getTokenByReference function to get the token by reference
     * @param serviceIdMapping map of target service ID to source service ID mapping. Tokens with this mapping are
     * allowed to be verified by target service, though they were issued by another service with the mapped source service ID
     * @param revocableExpiryThreshold expiry threshold for revocable tokens in hybrid mode
     */
    protected TokenVerifyContext(ServiceId serviceId, @Nonnull List<Certificate> certificates,
                                 @Nonnull Function<JwtAccessToken, Boolean> tokenExists,
                                 @Nonnull Function<String, JwtAccessToken> getTokenByReference,
                                 @Nullable Map<String, Set<String>> serviceIdMapping,
                                 long revocableExpiryThreshold) {
        this.serviceId = Objects.requireNonNull(serviceId, "service ID is required");
        // Unlike the functions above, certificates is not null-checked despite being marked
        // non-null.
        this.certificates = certificates;
        this.tokenExists = Objects.requireNonNull(tokenExists, "token exists function is required");
        this.getTokenByReference = Objects.requireNonNull(getTokenByReference, "getTokenByReference function is required");
        this.revocableExpiryThreshold = revocableExpiryThreshold;
        // A null mapping becomes an empty map, so getServiceIdMapping never returns null.
        this.serviceIdMapping = serviceIdMapping == null ? new HashMap<>() : serviceIdMapping;
    }

    /**
     * The manager stops at the first verifier that returns a result, so list order matters.
     */
    abstract List<TokenVerifier> getTokenVerifier();

    /**
     * An empty response tells the manager to keep the result it had before the fallback.
     */
    abstract Optional<TokenVerifyResponse> fallbackVerify(JwtAccessToken accessToken);

    abstract Optional<Certificate> getHybridKeys();

    public JwtAccessToken getTokenByReference(String referenceToken) {
        return getTokenByReference.apply(referenceToken);
    }

    @Nonnull
    public ServiceId getServiceId() {
        return serviceId;
    }

    @Nonnull
    public List<Certificate> getCertificates() {
        return certificates;
    }

    /**
     * The inverse of isTokenPresentInDb; each call applies the existence function again.
     */
    public boolean tokenRevoked(@Nonnull JwtAccessToken accessToken) {
        return !tokenExists.apply(accessToken);
    }

    public boolean isTokenPresentInDb(@Nonnull JwtAccessToken accessToken) {
        return tokenExists.apply(accessToken);
    }

    @Nonnull
    public Map<String, Set<String>> getServiceIdMapping() {
        return this.serviceIdMapping;
    }

    public long getRevocableExpiryThreshold() {
        return revocableExpiryThreshold;
    }

    /**
     * Base defaults: not an authentication flow, and the setter does nothing. A subclass that
     * tracks the flag must override both.
     */
    public boolean isAuthenticationFlow() {
        return false;
    }

    public void setAuthenticationFlow(boolean authenticationFlow) {
    }

    /**
     * By default the manager may call the fallback.
     */
    protected boolean ignoreFallback() {
        return false;
    }

    protected void updateLastUsed(JwtAccessToken accessToken) {
    }

    /**
     * Empty by default, so reference tokens are resolved through getTokenByReference instead of
     * being sent to the fallback.
     */
    protected Optional<Function<JwtAccessToken, TokenVerifyResponse>> fallBackFunction() {
        return Optional.empty();
    }
}
