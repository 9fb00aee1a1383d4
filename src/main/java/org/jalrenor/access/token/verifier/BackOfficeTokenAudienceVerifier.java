/*
 * Verification step that checks whether the context's service ID matches one of the token's
 * audience values. A match leaves the result empty, meaning the check passed. A mismatch returns a
 * fallback-calling option that carries an AUDIENCE failure for this token.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jalrenor.access.common.AudienceMatcher;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackOfficeTokenAudienceVerifier implements TokenVerifier {
    private static final Logger log = LoggerFactory.getLogger(BackOfficeTokenAudienceVerifier.class);

    @Override
    @Nonnull
    public VerifyOption<TokenVerifyResult> verify(@Nonnull JwtAccessToken accessToken,
                                                  @Nonnull TokenVerifyContext verifyContext) {
        // Empty stands for a pass and is only replaced when no audience value matches.
        VerifyOption<TokenVerifyResult> failureResult = VerifyOption.empty();

        // A context without a service ID throws NullPointerException instead of producing an
        // audience failure.
        ServiceId serviceId = Objects.requireNonNull(verifyContext.getServiceId(), "serviceId is required");
        List<String> audience = accessToken.getAudience();
        // An empty Optional means no audience entry matched the service ID.
        Optional<String> matchingAudience = AudienceMatcher.match(serviceId, audience);
        if (matchingAudience.isEmpty()) {
            log.debug("Token '{}' audience verification failed (aud={}, serviceID='{}')", accessToken.getTokenId(), audience, serviceId);
            failureResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken,
                    VerifyFailureReason.AUDIENCE));
        } else {
            log.debug("Token '{}' audience verification passed successfully (service ID '{}' matches audience '{}')", accessToken.getTokenId(), serviceId, matchingAudience);
        }
        // Either empty or the single AUDIENCE failure.
        return failureResult;
    }
}
