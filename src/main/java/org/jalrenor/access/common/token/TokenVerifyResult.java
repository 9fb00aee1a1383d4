package org.jalrenor.access.common.token;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * The outcome of verifying a token.
 */
public interface TokenVerifyResult {

    /**
     * Null when no token could be read, for example when parsing failed.
     */
    @Nullable
    JwtAccessToken getAccessToken();

    /**
     * A non-null getAccessToken does not by itself mean success; only this flag does.
     */
    boolean isSuccessful();

    /**
     * The label of the failure reason, "none" on success.
     */
    @Nonnull
    String getReason();
}
