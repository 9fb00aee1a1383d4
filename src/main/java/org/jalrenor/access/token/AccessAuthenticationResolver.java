package org.jalrenor.access.token;

import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.jalrenor.access.token.exception.InvalidTokenTypeException;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AccessAuthenticationResolver {
    private static final String REF_TOKEN_TYPE = "reftkn";
    private static final int ENCODED_REF_TOKEN_LENGTH = 64;

    /**
     * Computed once from the UTF-8 bytes of the type marker; a reference token must begin with
     * exactly this URL-safe encoded text.
     */
    private static final String ENCODED_REF_TOKEN_TYPE_PREFIX =
            Base64.encodeBase64URLSafeString(REF_TOKEN_TYPE.getBytes(StandardCharsets.UTF_8));

    /**
     * Return the token type according to the token's encoded footprint
     *
     * @param token - Potential access token
     *              1. A token that parses as a signed JWT is a JWT access token
     *              2. When the token is a 64 characters base64 string whose prefix is the encoding of "reftkn",
     *                 the token is a reference token
     *              3. Any other token - not a valid token
     * @return AccessTokenType - Type of the provided token (JWT/Ref/otherTokenType)
     */
    public static AccessTokenType getAccessTokenType(String token){
        if(token == null) {
            throw new InvalidTokenTypeException("Token must not be null");
        }

        // The JWT check runs first, so a string that parses as a signed JWT is never classed as a
        // reference token.
        if (isJwtAccessToken(token)) {
            return AccessTokenType.JWT_ACCESS_TOKEN;
        }

        if (isReferenceToken(token)) {
            return AccessTokenType.REFERENCE_TOKEN;
        }

        return AccessTokenType.NOT_VALID_TOKEN;
    }

    private static boolean isReferenceToken(String token) {
        // All three checks must hold: the prefix, a length of exactly 64 characters, and only
        // Base64 characters.
        return token.startsWith(ENCODED_REF_TOKEN_TYPE_PREFIX) &&
                token.length() == ENCODED_REF_TOKEN_LENGTH &&
                Base64.isBase64(token);
    }

    private static boolean isJwtAccessToken(String token) {
        try {
            JwtAccessTokenImpl.parseTokenValue(token);
            return true;
        } catch (IllegalArgumentException e) {
            // A parse failure is an expected result here, so it is logged at trace level and the
            // token is then tried as a reference token.
            log.trace("Token parse failed ", e);
        }
        return false;
    }
}
