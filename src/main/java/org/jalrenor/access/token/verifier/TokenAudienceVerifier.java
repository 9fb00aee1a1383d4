/*
 * Checks that a token's audience claim names the verifying service. It returns an empty
 * VerifyOption when the audience passes or the check is skipped, and a callFallback AUDIENCE
 * failure otherwise. verify either matches by service type only, or expands each audience through
 * the context's service ID mapping, its wildcard form and a legacy type alias, then hands the
 * candidates to AudienceMatcher. The legacy map holds both directions of each pair, so old and new
 * type names match each other.
 */
package org.jalrenor.access.token.verifier;

import jakarta.annotation.Nonnull;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.common.AudienceMatcher;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenAudienceVerifier implements TokenVerifier {

    /**
     * When true, verify passes every token without reading its audience or the context's service
     * ID.
     */
    private boolean skipAudienceValidation = false;
    /**
     * When true, audiences are compared by service type only, ignoring the instance part, and the
     * service ID mapping is not consulted.
     */
    private boolean isAudienceInstanceValidationDisabled = false;
    /**
     * Aliases are applied only to audiences that start with the key followed by "@". For example,
     * "jfrt@x" is also tried as "jf-artifactory@x". Keys never share a prefix ending in "@", so at
     * most one entry matches and map iteration order does not matter.
     */
    private static final Map<String, String> LEGACY_SERVICE_MAP = Map.of(
            "jf-artifactory", "jfrt",
            "jf-access", "jfac",
            "jfrt", "jf-artifactory",
            "jfac", "jf-access",
            "jfcon", "jflnk",
            "jflnk", "jfcon");

    /**
     * Leaves both audience checks active.
     */
    public TokenAudienceVerifier() {
    }

    public TokenAudienceVerifier(boolean skipAudienceValidation, boolean isAudienceInstanceValidationDisabled) {
        this.skipAudienceValidation = skipAudienceValidation;
        this.isAudienceInstanceValidationDisabled = isAudienceInstanceValidationDisabled;
    }

    private static final Logger log = LoggerFactory.getLogger(TokenAudienceVerifier.class);

    @Nonnull
    @Override
    public VerifyOption<TokenVerifyResult> verify(@Nonnull JwtAccessToken accessToken, @Nonnull TokenVerifyContext verifyContext) {
        // An empty option means this verifier reports no failure, and every passing path returns
        // it unchanged.
        VerifyOption<TokenVerifyResult> failureResult = VerifyOption.empty();
        if (skipAudienceValidation) {
            log.debug("Token audience verification skipped.");
            return failureResult;
        }

        // Checked only after the skip flag, so a skipped check never needs a service ID; a null
        // one otherwise throws NullPointerException.
        var serviceId = Objects.requireNonNull(verifyContext.getServiceId(), "serviceId is required");

        if (isAudienceInstanceValidationDisabled) {
            return validateTokenAudienceByServiceTypeOnly(accessToken, serviceId, failureResult);
        }

        var serviceIdMapping = verifyContext.getServiceIdMapping();
        List<String> audience = accessToken.getAudience();

        var matchingAudience = getMatchingAudience(audience, serviceId, serviceIdMapping);
        if (matchingAudience.isEmpty()) {
            log.debug("Token '{}' audience verification failed (aud={}, serviceID='{}')",
                    accessToken.getTokenId(), audience, serviceId);
            // Unlike the revocation failure, this one is wrapped with callFallback rather than of.
            failureResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.AUDIENCE));
        } else {
            log.debug("Token '{}' audience verification passed successfully (service ID '{}' matches audience '{}')",
                    accessToken.getTokenId(), serviceId, matchingAudience);
        }

        return failureResult;
    }

    private VerifyOption<TokenVerifyResult> validateTokenAudienceByServiceTypeOnly(JwtAccessToken accessToken,
                                                                                   ServiceId serviceId,
                                                                                   VerifyOption<TokenVerifyResult> failureResult) {
        // Used only in log messages; matching itself goes through AudienceMatcher with the full
        // serviceId.
        String serviceType = ServiceId.createAnyServiceId(serviceId);

        for (String tokenAud : accessToken.getAudience()) {
            /**
             * Must parse in case the aud is a service-id.
             * If it does not parse, we maintain the String as is.
             */
            String audience = ServiceId.isServiceId(tokenAud)
                    ? ServiceId.serviceIdToAnyServiceId(tokenAud)
                    : tokenAud;
            // A bare "*" audience accepts any service.
            if ("*".equals(audience)) {
                log.debug("Token '{}' audience verification passed successfully (service type '{}' matches audience '{}')",
                        accessToken.getTokenId(), serviceType, tokenAud);
                return failureResult;
            }

            if (AudienceMatcher.match(serviceId, audience)) { //match without instance id
                log.debug("Token '{}' audience verification passed successfully (service type '{}' matches audience '{}')",
                        accessToken.getTokenId(), serviceType, tokenAud);
                return failureResult;
            }

            // The alias is taken from the raw audience and then reduced to its any-service form.
            // For example, "jfac@abc" becomes "jf-access@abc" before matching.
            var match = replaceLegacyServiceType(tokenAud)
                            .map(aud -> AudienceMatcher.match(serviceId, ServiceId.serviceIdToAnyServiceId(aud)))
                            .orElse(false);
            if (match) {
                log.debug("Token '{}' audience verification passed successfully (service type '{}' matches audience '{}')",
                        accessToken.getTokenId(), serviceType, tokenAud);
                return failureResult;

            }
        }

        log.debug("Token '{}' audience verification failed (aud={}, service type='{}')",
                accessToken.getTokenId(), accessToken.getAudience(), serviceType);

        return VerifyOption.callFallback(TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.AUDIENCE));
    }

    /**
     * Builds one flat list: each audience, the mapped values for it, the mapped values for its
     * wildcard form, and its legacy alias. It returns whatever AudienceMatcher yields for that
     * list. serviceIdMapping is read for every audience, so it must be non-null whenever audiences
     * is non-empty.
     */
    public static Optional<String> getMatchingAudience(List<String> audiences, ServiceId serviceId,
                                                       Map<String, Set<String>> serviceIdMapping) {
        // Insertion order is kept and duplicates are allowed; nothing dedupes the candidates.
        List<String> res = new LinkedList<>();
        for (String audience : audiences) {
            res.add(audience);

            var audienceMappings = serviceIdMapping.get(audience);
            if (audienceMappings != null) {
                res.addAll(audienceMappings);
            }

            // in case "audience" is a service id, convert it to wildcard and check for additional mappings
            String wildcardOrNull = toWildcardOrNull(audience);
            // A null wildcard, for "*" or a value that is not a service ID, adds no extra
            // mappings.
            if (wildcardOrNull != null) {
                audienceMappings = serviceIdMapping.get(wildcardOrNull);
                if (audienceMappings != null) {
                    res.addAll(audienceMappings);
                }
            }
            // Legacy aliases are appended as-is, without looking them up in the mapping.
            replaceLegacyServiceType(audience).ifPresent(res::add);
        }
        return AudienceMatcher.match(serviceId, res);
    }

    /**
     * The key is matched with its "@" suffix, so replaceFirst rewrites only the leading type. The
     * keys contain no regex metacharacters.
     */
    private static Optional<String> replaceLegacyServiceType(String audience) {
        for (Map.Entry<String, String> legacyService : LEGACY_SERVICE_MAP.entrySet()) {
            String from = legacyService.getKey();
            String to = legacyService.getValue();
            if (!audience.startsWith(from + "@")) {
                continue;
            }
            return Optional.of(audience.replaceFirst(from, to));
        }
        return Optional.empty();
    }

    /**
     * "*" is excluded so the bare wildcard is not expanded again. Any exception from toWildcard is
     * logged at trace level and treated as null.
     */
    private static String toWildcardOrNull(String serviceId) {
        if ("*".equals(serviceId)) {
            return null;
        }
        try {
            return ServiceId.toWildcard(serviceId);
        } catch (Exception e) {
            log.trace("Couldn't convert {} to wildcard", serviceId, e);
            return null;
        }
    }
}
