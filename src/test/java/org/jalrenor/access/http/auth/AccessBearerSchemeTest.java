/*
 * Tests that AccessBearerScheme reports the "Bearer" scheme name, needs no negotiation and is not
 * tied to a connection. It also checks that it rejects a null credential or request with a
 * NullPointerException whose message names the missing argument. Last, it checks that it builds an
 * "Authorization: Bearer <password>" header from the credentials.
 */
package org.jalrenor.access.http.auth;

import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicHttpRequest;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

@Test
public class AccessBearerSchemeTest {

    public void defaultConstructor() {
        AccessBearerScheme s = new AccessBearerScheme();

        assertEquals(s.getSchemeName(), "Bearer");
        assertTrue(s.isComplete(),
                "Current implementation doesn't use negotiation");
        assertFalse(s.isConnectionBased());


    }

    /**
     * The message regex only matches if the exception text contains "Cred", so the null check must
     * name the credentials argument rather than fail later with a bare NPE.
     */
    @Test(expectedExceptions = NullPointerException.class,
            expectedExceptionsMessageRegExp = ".*Cred.*")
    public void authenticateWithNullCreds() throws AuthenticationException {
        AccessBearerScheme s = new AccessBearerScheme();
        s.authenticate(null, new BasicHttpRequest("GET", "xxx"));
    }

    @Test(expectedExceptions = NullPointerException.class,
            expectedExceptionsMessageRegExp = ".*Request.*")
    public void authenticateWithNullRequest() throws AuthenticationException {
        AccessBearerScheme s = new AccessBearerScheme();
        s.authenticate(new UsernamePasswordCredentials("testuser", "s"), null);
    }

    public void authenticate() throws AuthenticationException {
        AccessBearerScheme s = new AccessBearerScheme();
        // The user name is dropped: only the password, "a_token", ends up after "Bearer " in the
        // header value.
        Header header = s.authenticate(new UsernamePasswordCredentials("testuser", "a_token"), new BasicHttpRequest("PUT", "xxx"));

        assertEquals(header.getName(), "Authorization");
        assertEquals(header.getValue(), "Bearer a_token");
    }
}
