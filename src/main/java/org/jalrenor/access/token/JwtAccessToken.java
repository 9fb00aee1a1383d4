package org.jalrenor.access.token;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.regex.Pattern;

/**
 * An access token: a {@link JwtToken} with an audience, a scope and an extension payload.
 */
public interface JwtAccessToken extends JwtToken {

    /**
     * One scope entry: printable ASCII (spaces and double quotes included) except the backslash.
     */
    Pattern SCOPE_TOKEN_PATTERN = Pattern.compile("[\\x20-\\x5B\\x5D-\\x7E]+");

    /**
     * A whole space-separated scope string: the characters of {@link #SCOPE_TOKEN_PATTERN} plus
     * non-ASCII letters, for example in "internal:impersonation/user/kökenhof@test.com:x".
     */
    Pattern SCOPE_PATTERN = Pattern.compile("[\\x20-\\x5B\\x5D-\\x7E\\p{L}]+");

    @Nonnull
    List<String> getAudience();

    @Nonnull
    List<String> getScope();

    String getExtension();

    /**
     * Throws IllegalArgumentException for the first entry that does not match
     * {@link #SCOPE_TOKEN_PATTERN}.
     */
    static void requireValidScopeFormat(List<String> scope) {
        // Stops at the first bad entry. An empty list passes, an empty entry fails since the
        // pattern needs a character, and a null entry throws NullPointerException.
        for (String scopeToken : scope) {
            if (!SCOPE_TOKEN_PATTERN.matcher(scopeToken).matches()) {
                throw new IllegalArgumentException("Illegal scope token: '" + scopeToken + "'");
            }
        }
    }
}
