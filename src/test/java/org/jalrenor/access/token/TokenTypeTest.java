/*
 * Table-driven checks for the static predicates in TokenType that classify token subjects, issuers
 * and scopes. Each data provider lists inputs with the expected boolean, and each test passes one
 * row to one predicate. Scopes are space-separated lists.
 */
package org.jalrenor.access.token;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class TokenTypeTest {

    /**
     * An impersonation scope entry; the service-admin and frontend-impersonation cases combine it
     * with other scope entries.
     */
    private static final String INTERNAL_IMPERSONATION_SCOPE = "internal:impersonation/user/myusername:x";

    /**
     * Valid service subjects have the form "type@id", with letters, digits, hyphens and
     * underscores in each part. A "/nodes/<name>" suffix is accepted, while "/users/..." and other
     * paths are rejected. Spaces, dots, empty parts, repeated "@" and a slash before "@" all fail,
     * as do empty and null input.
     */
    @DataProvider
    private static Object[][] isServiceTokenTestData() {
        return new Object[][]{
                {"", false},
                {null, false},
                {"type @id", false},
                {"typeid", false},
                {"typ.e@id", false},
                {"type@id ", false},
                {"@id", false},
                {"type@", false},
                {"a@@id", false},
                {"type@i@d", false},
                {"type@i d", false},
                {"a@b/c", false},
                {"b/c@a", false},
                {"jfds@0", true},
                {"jffe@01cxa95mdb8t65cj33eferky0w", true},
                {"type-123_Foo@ID_01-16", true},
                {"jfmc@01crdn6p3ss5wb0pa2ntdb06q4/users/replicator", false},
                {"jfrt@9ab7a5a2-2b11-4f91-b6ae-c61ebf4f2874/nodes/repo21-m", true},
                {"jfrt@01e9mnp64gwa8311zfm3rm19p3/nodes/sample-ha-artifactory-ha-member-0", true},
        };
    }

    @Test(dataProvider = "isServiceTokenTestData")
    public void testIsServiceToken(String subjectStr, boolean isSystemToken) {
        Assert.assertEquals(TokenType.isServiceToken(subjectStr), isSystemToken);
    }

    /**
     * Only a bare service id of type "jffe" passes. Ids that are valid service subjects but of
     * another type, such as "jfrt", fail, and so does any "jffe" id with a user path.
     */
    @DataProvider
    private static Object[][] isFrontendServiceIdTestData() {
        return new Object[][]{
                {"", false},
                {null, false},
                {"type @id", false},
                {"typeid", false},
                {"typ.e@id", false},
                {"type@id ", false},
                {"@id", false},
                {"type@", false},
                {"a@@id", false},
                {"type@i@d", false},
                {"type@i d", false},
                {"a@b/c", false},
                {"b/c@a", false},
                {"type-123_Foo@ID_01-16", false},
                {"jffe@000", true},
                {"jffe@000/users/some-user", false},
                {"jffe@01cxa95mdb8t65cj33eferky0w", true},
                {"jffe@01cxa95mdb8t65cj33eferky0w/users/some-user", false},

                {"jfrt@000", false},
                {"jfrt@000/users/some-user", false},

                {"jfrt@01cxa95mdb8t65cj33eferky0w", false},
                {"jfrt@01cxa95mdb8t65cj33eferky0w/users/some-user", false},
        };
    }

    @Test(dataProvider = "isFrontendServiceIdTestData")
    public void testIsFrontendServiceId(String serviceId, boolean isSystemToken) {
        Assert.assertEquals(TokenType.isFrontendServiceId(serviceId), isSystemToken);
    }

    /**
     * True only when the subject is a bare service subject and the scope list contains "admin" or
     * "applied-permissions/admin". The impersonation scope alone is not enough, and user-path
     * subjects fail whatever the scope.
     */
    @DataProvider
    private static Object[][] isServiceAdminTokenTestData() {
        return new Object[][]{
                {"type@id", INTERNAL_IMPERSONATION_SCOPE, false},
                {"blabla", INTERNAL_IMPERSONATION_SCOPE, false},
                {"type@id", INTERNAL_IMPERSONATION_SCOPE + " admin", true},

                // With applied permissions scope
                {"type@id", INTERNAL_IMPERSONATION_SCOPE + " applied-permissions/admin", true},
                {"type@id", "applied-permissions/admin", true},
                {"", "applied-permissions/admin", false},
                {"admin", "applied-permissions/admin", false},
                {"type@id/users/myuser", "applied-permissions/admin", false},
                {"type@id/users/myuser", INTERNAL_IMPERSONATION_SCOPE, false},
                {"type@id/users/myuser", "applied-permissions/user", false},
        };
    }

    @Test(dataProvider = "isServiceAdminTokenTestData")
    public void testIsServiceAdminToken(String subject, String scope, boolean isServiceAdminToken) {
        Assert.assertEquals(TokenType.isServiceAdminToken(subject, scope), isServiceAdminToken);
    }

    /**
     * The impersonation scope may sit anywhere in the space-separated list; it is required, and
     * the issuer must be "jffe@000", not another service type.
     */
    @DataProvider
    private static Object[][] isFrontendImpersonationTokenTestData() {
        return new Object[][]{
                // A system token in the Frontend service with the impersonation scope.
                {"jffe@000", INTERNAL_IMPERSONATION_SCOPE, true},
                {"jffe@000", "applied-permissions/user " + INTERNAL_IMPERSONATION_SCOPE, true},

                // A system token in the Frontend service with the applied-permissions scope.
                {"jffe@000", "applied-permissions/admin", false},
                {"jffe@000", "applied-permissions/user", false},

                {"jffe@000", "", false},

                // Negative cases
                {"jfac@000", INTERNAL_IMPERSONATION_SCOPE, false},
                {"jfac@000", "applied-permissions/user " + INTERNAL_IMPERSONATION_SCOPE, false},
                {"jfac@000", "applied-permissions/admin", false},
                {"jfac@000", "applied-permissions/user", false},
                {"jfac@000", "", false},
        };
    }

    @Test(dataProvider = "isFrontendImpersonationTokenTestData")
    public void testFrontendImpersonationToken(String issuer, String scopes, boolean isImpersonationToken) {
        Assert.assertEquals(TokenType.isFrontendImpersonationToken(issuer, scopes), isImpersonationToken);
    }
}
