/*
 * Classifies a raw token string as a JWT, a reference token, or neither. The JWT parse is tried
 * first, so a string that parses is never checked against the reference-token rules. A string
 * failing both checks yields NOT_VALID_TOKEN rather than an exception; only null throws.
 */
package org.jalrenor.access.token;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.jalrenor.access.token.exception.InvalidTokenTypeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access Token Type Resolver.
 *
 */
public class AccessTokenTypeResolver {
    private static final Logger log = LoggerFactory.getLogger(AccessTokenTypeResolver.class);
    private static final String REF_TOKEN_TYPE = "reftkn";
    private static final int ENCODED_REF_TOKEN_LENGTH = 64;
    /**
     * Computed once at class load as the unpadded URL-safe Base64 form of REF_TOKEN_TYPE.
     */
    private static final String ENCODED_REF_TOKEN_TYPE_PREFIX = Base64.encodeBase64URLSafeString(REF_TOKEN_TYPE.getBytes(StandardCharsets.UTF_8));

    private AccessTokenTypeResolver() {
    }

    public static AccessTokenType getAccessTokenType(String token) {
        if (token == null) {
            throw new InvalidTokenTypeException("Token must not be null");
        }
        if (isJwtAccessToken(token)) {
            return AccessTokenType.JWT_ACCESS_TOKEN;
        }
        if (isReferenceToken(token)) {
            return AccessTokenType.REFERENCE_TOKEN;
        }
        return AccessTokenType.NOT_VALID_TOKEN;
    }

    private static boolean isReferenceToken(String token) {
        // All three must hold: the encoded prefix, exactly 64 characters, and only Base64 alphabet
        // characters.
        return token.startsWith(ENCODED_REF_TOKEN_TYPE_PREFIX) &&
                token.length() == ENCODED_REF_TOKEN_LENGTH &&
                Base64.isBase64(token);
    }

    private static boolean isJwtAccessToken(String token) {
        try {
            // Only IllegalArgumentException counts as "not a JWT"; any other exception from the
            // parse propagates to the caller.
            JwtAccessTokenImpl.parseTokenValue(token);
        } catch (IllegalArgumentException e) {
            log.trace("Token parse failed ", e);
            return false;
        }
        return true;
    }
}
