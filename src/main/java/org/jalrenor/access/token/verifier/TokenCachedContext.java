package org.jalrenor.access.token.verifier;

import lombok.Value;

/**
 * The class encapsulates the Cached Jwt information including the Jwt token itself and the audience it was requested
 * with. The audience is kept apart from the {@link org.jalrenor.access.token.JwtAccessToken} token.
 */
@Value
public class TokenCachedContext {

    String tokenValue;
    String audience;
}
