/*
 * Token-only credentials for the HTTP client: there is no user principal, the password is the
 * token's characters, and two instances are equal exactly when their tokens are equal.
 */
package org.jalrenor.access.http.auth.client5;

import java.security.Principal;
import java.util.Objects;

import org.apache.hc.client5.http.auth.Credentials;

public class TokenCredentials5 implements Credentials {

    private String token;

    public TokenCredentials5(String token) {
        this.token = token;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public char[] getPassword() {
        // A null token yields a null password rather than an empty array.
        String token = getToken();
        if (token == null) {
            return null;
        }
        return token.toCharArray();
    }

    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TokenCredentials5 that = (TokenCredentials5) o;

        // Objects.equals treats two null tokens as equal, which matches Objects.hash in hashCode.
        return Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token);
    }
}
