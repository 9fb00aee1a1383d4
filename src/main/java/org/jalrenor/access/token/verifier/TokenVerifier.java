/*
 * A single token check. In both implementations shown, an empty result means the check passed and
 * a present result carries the failure.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;

interface TokenVerifier {

    @Nonnull
    VerifyOption<TokenVerifyResult> verify(@Nonnull JwtAccessToken accessToken, @Nonnull TokenVerifyContext verifyContext);
}
