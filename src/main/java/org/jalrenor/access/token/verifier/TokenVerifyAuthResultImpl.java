/*
 * Successful verification result that also carries the principal associated with the token.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Objects;

import org.jalrenor.access.common.token.TokenVerifyAuthResult;
import org.jalrenor.access.token.JwtAccessToken;

public class TokenVerifyAuthResultImpl extends TokenVerifyResultImpl implements TokenVerifyAuthResult {
    private final Object principal;

    /**
     * accessToken is nullable here, but success rejects null.
     */
    TokenVerifyAuthResultImpl(@Nullable JwtAccessToken accessToken, boolean successful, @Nonnull VerifyFailureReason reason, Object principal) {

        super(accessToken, successful, reason);
        this.principal = principal;
    }

    /**
     * Reason is always NONE and principal is not null-checked. The declared return type is the
     * base class, so callers must cast to reach getAccessPrincipal.
     */
    static TokenVerifyResultImpl success(@Nonnull JwtAccessToken accessToken, Object principal) {

        Objects.requireNonNull(accessToken, "access token is required");
        return new TokenVerifyAuthResultImpl(accessToken, true, VerifyFailureReason.NONE, principal);
    }

    public Object getAccessPrincipal() {
        return principal;
    }
}
