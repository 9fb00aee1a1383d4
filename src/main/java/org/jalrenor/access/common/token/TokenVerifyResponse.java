package org.jalrenor.access.common.token;

import jakarta.annotation.Nonnull;

/**
 * What a fallback verification returns. The library's caller supplies it through the fallback
 * function.
 */
public interface TokenVerifyResponse {

    /**
     * The token value that was verified.
     */
    @Nonnull
    String getAccessToken();

    /**
     * getAccessToken stays non-null on failure too, since it names the token that was checked.
     */
    boolean isSuccessful();

    /**
     * A VerifyFailureReason label, "none" on success.
     */
    @Nonnull
    String getReason();
}
