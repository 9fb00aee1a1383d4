package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResponse;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.ArgUtils;

/**
 * Server-side context. It accepts several primary certificates and an optional hybrid one. Its
 * verifiers take the grace period and audience switches from the constructor.
 */
public class ServerTokenVerifyContext extends TokenVerifyContext {

    private final Optional<Certificate> hybridCertificate;
    private final List<TokenVerifier> tokenVerifiers;
    private final Consumer<JwtAccessToken> updateLastUsed;

    /**
     * Creates a verify context.
     *
     * @param serviceId                    This service ID
     * @param primaryCertificates          At least one must be passed in. If the token was signed with a key outside the list - the token is considered invalid.
     * @param hybridCertificate            Optional certificate used as the hybrid key
     * @param tokenExists                  A method which indicates whether or not the token exists in the access server.
     *                                     The construct uses this method to check whether a token was revoked or not
     * @param getTokenByReference          method which returns a token by its reference. This is used when an access reference
     *                                     token was received
     * @param tokenRefreshGraceSeconds     see {@link TokenExpiryVerifier}
     * @param skipAudienceValidation       don't check if the token (audience) is meant to be used for the verifying service
     * @param revocableExpiryThresholdSecs see {@link  TokenNotRevokedVerifier}
     * @param updateLastUsed               a function that will be used with an access reference token in order to update its
     *                                     lastUsed (last used date) property
     */
    public ServerTokenVerifyContext(@Nonnull ServiceId serviceId, @Nonnull List<Certificate> primaryCertificates,
            @Nonnull Optional<Certificate> hybridCertificate, @Nonnull Function<JwtAccessToken, Boolean> tokenExists,
            Function<String, JwtAccessToken> getTokenByReference, long tokenRefreshGraceSeconds,
            boolean skipAudienceValidation, long revocableExpiryThresholdSecs, @Nullable Map<String, Set<String>> serviceIdMapping,
            Consumer<JwtAccessToken> updateLastUsed, boolean isAudienceInstanceValidationDisabled) {
        super(serviceId, primaryCertificates, tokenExists, getTokenByReference, serviceIdMapping, revocableExpiryThresholdSecs);
        // Java runs super before this check, so an empty certificate list is rejected only after
        // the parent has received it.
        ArgUtils.requirePositive(primaryCertificates.size(), "at least one public key is required");
        this.hybridCertificate = hybridCertificate;
        this.updateLastUsed = updateLastUsed;
        // Signature checking is wrapped in a server-specific verifier. The other verifiers get the
        // configured refresh grace, audience skip and instance-check flags.
        this.tokenVerifiers = List.of(new ServerTokenSignatureVerifier(new TokenSignatureVerifier()),
                new TokenExpiryVerifier(tokenRefreshGraceSeconds),
                new TokenAudienceVerifier(skipAudienceValidation, isAudienceInstanceValidationDisabled),
                new TokenNotRevokedVerifier());
    }

    @Override
    List<TokenVerifier> getTokenVerifier() {
        return tokenVerifiers;
    }

    @Override
    Optional<TokenVerifyResponse> fallbackVerify(JwtAccessToken accessToken) {
        return Optional.empty();
    }

    @Override
    Optional<Certificate> getHybridKeys() {
        return hybridCertificate;
    }

    @Override
    public void updateLastUsed(JwtAccessToken accessToken) {
        updateLastUsed.accept(accessToken);
    }
}
