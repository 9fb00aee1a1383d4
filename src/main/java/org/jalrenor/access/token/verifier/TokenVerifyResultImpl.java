/*
 * Holds one token verification outcome: the token, whether it succeeded, and a
 * VerifyFailureReason, which is NONE for every success built by success. Attributes are computed
 * once in the constructor. A successful result whose token scope yields an application key exposes
 * it under BINDABLE_APPLICATION_KEY, while failures and tokens without such a key get an empty
 * immutable map. getReason gives the reason's short label, and getReasonFullMessage gives a
 * readable sentence for it.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.common.token.VerifyResultAttributes;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Immutable {@link TokenVerifyResult} implementation for successful and failed token verification results.
 *
 */
class TokenVerifyResultImpl implements TokenVerifyResult {
    private final JwtAccessToken accessToken;
    private final boolean successful;
    private final VerifyFailureReason reason;
    private final Map<VerifyResultAttributes, String> attributes;

    TokenVerifyResultImpl(@Nullable JwtAccessToken accessToken, boolean successful, @Nonnull VerifyFailureReason reason) {
        this.accessToken = accessToken;
        this.successful = successful;
        this.reason = Objects.requireNonNull(reason, "reason is required");
        // The token is only passed on when the result is successful, so failures never get
        // attributes even when they hold a token; for example, failure(token, EXPIRED) yields an
        // empty map.
        this.attributes = Optional.ofNullable(successful ? accessToken : null)
                .flatMap(token-> ScopeContainer.extractApplicationKeyFromScope(token.getScope()))
                .map(key-> Map.of(VerifyResultAttributes.BINDABLE_APPLICATION_KEY, key))
                .orElseGet(Map::of);
    }

    /**
     * Allows a null token, which the manager uses for parse failures and invalid reference tokens.
     */
    static TokenVerifyResultImpl failure(@Nullable JwtAccessToken accessToken, @Nonnull VerifyFailureReason reason) {
        return new TokenVerifyResultImpl(accessToken, false, reason);
    }

    /**
     * Rejects a null token up front, so every successful result has a token and the reason NONE.
     */
    static TokenVerifyResultImpl success(@Nonnull JwtAccessToken accessToken) {
        Objects.requireNonNull(accessToken, "access token is required");
        return new TokenVerifyResultImpl(accessToken, true, VerifyFailureReason.NONE);
    }

    @Nullable
    @Override
    public JwtAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    @Override
    @Nonnull
    public String getReason() {
        // Returns the label string, not the enum; callers compare it with labels such as
        // EXPIRED.label().
        return reason.label();
    }
    @Nonnull
    public Map<VerifyResultAttributes, String> getAttributes() {
        return this.attributes;
    }
    @Nonnull
    public String getReasonFullMessage() {
        String message;
        switch (reason) {
            case NONE:
                message = "token verified successfully";
                break;
            case AUDIENCE:
                message = "token audience mismatch";
                break;
            case REVOKED:
                message = "token was revoked";
                break;
            case SIGNATURE:
                message = "token has an invalid signature";
                break;
            case EXPIRED:
                message = "token has expired";
                break;
            case PARSE:
                message = "token parsing failed";
                break;
            case HYBRID_TOKEN_SIGNATURE:
                message = "token has invalid signature for hybrid key";
                break;
            case NON_PERSISTENCE_HYBRID_TOKEN:
                message = "token was hybrid migrated and short lived";
                break;
            case HYBRID_INTERNAL_SCOPE_TOKEN:
                message = "token was hybrid migrated and has internal scope";
                break;
            case HYBRID_SERVICE_TOKEN:
                message = "token was hybrid migrated and is a service token";
                break;
            case ISSUER:
                message = "token has invalid issuer";
                break;
            // Any reason without a case here makes this method throw, so a new VerifyFailureReason
            // constant needs its own message added.
            default:
                throw new IllegalStateException(MessageFormat.format("invalid token verification reason: {0}", reason));
        }
        return message;
    }
}
