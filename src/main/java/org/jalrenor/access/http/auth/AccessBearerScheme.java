/*
 * Implements an Apache HttpClient Bearer scheme that sends the credentials' password as the token
 * in an Authorization header and fails when that token is blank.
 */
package org.jalrenor.access.http.auth;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AccessBearerScheme extends RFC2617Scheme {

    @Override
    public String getSchemeName() {
        return "Bearer";
    }

    @Override
    public boolean isConnectionBased() {
        // False lets HttpClient reuse the header on any connection instead of binding
        // authentication to one.
        return false;
    }

    @Override
    public boolean isComplete() {
        // No challenge rounds follow, since one header carries the whole token.
        return true;
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
        // A fresh empty context is enough, as the three-argument overload never reads it.
        return authenticate(credentials, request, new BasicHttpContext());
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context) throws AuthenticationException {
        Objects.requireNonNull(credentials, "Credentials cannot be null");
        Objects.requireNonNull(request, "Request cannot be null");
        String token = credentials.getPassword(); // The Access Token is used as password in The Credentials provider.
        // Null, empty or whitespace-only tokens fail here; the message names method and URI, never
        // the token.
        if (StringUtils.isBlank(token)) {
            String req = request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri();
            throw new AuthenticationException("Cannot Authenticate request " + req + ", cannot retrieve token.");
        }

        // For password "abc" this yields "Authorization: Bearer abc".
        return new BasicHeader(AUTH.WWW_AUTH_RESP, "Bearer " + token);
    }
}
