/*
 * Checks that TokenCredentials returns its token as both token and password, passes a null token
 * through to both unchanged, and has no user principal in either case.
 */
package org.jalrenor.access.http.auth;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

@Test
public class TokenCredentialsTest {

    public void nullToken() {
        TokenCredentials creds = new TokenCredentials(null);

        assertNull(creds.getPassword());
        assertNull(creds.getToken());
        assertNull(creds.getUserPrincipal());
    }

    public void withNormalToken() {
        TokenCredentials creds = new TokenCredentials("token");

        assertEquals(creds.getToken(), "token");
        // Because the password mirrors the token, code that reads getPassword, as the bearer
        // scheme does, gets the token.
        assertEquals(creds.getPassword(), "token");
        assertNull(creds.getUserPrincipal());
    }
}
