/*
 * Wraps one token string as HttpClient credentials, exposing it as the password and comparing
 * instances by token value.
 */
package org.jalrenor.access.http.auth;

import java.security.Principal;
import java.util.Objects;

import org.apache.http.auth.Credentials;

public class TokenCredentials implements Credentials {

    private String token;

    public TokenCredentials(String token) {
        this.token = token;
    }

    @Override
    public Principal getUserPrincipal() {
        // A bare token carries no user identity, so no principal is given.
        return null;
    }

    @Override
    public String getPassword() {
        // Reporting the token as the password lets code reading Credentials.getPassword obtain it.
        return getToken();
    }

    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requiring the exact same class stops subclasses from comparing equal; two null tokens
        // count as equal.
        if (o == null || getClass() != o.getClass()) return false;
        TokenCredentials that = (TokenCredentials) o;
        return Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token);
    }
}
