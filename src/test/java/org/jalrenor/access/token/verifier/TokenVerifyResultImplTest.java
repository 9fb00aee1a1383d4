/*
 * Checks the two factory methods of the verify result. A success or failure result must report its
 * flag, the label of its reason and the same token it was built from. Each factory must reject a
 * missing argument with a NullPointerException that carries a fixed message.
 */
package org.jalrenor.access.token.verifier;

import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class TokenVerifyResultImplTest {
    private JwtAccessToken accessToken;

    /**
     * Runs once for the class, so all four tests share one token built with no fields set. The
     * tests only check that this same instance comes back.
     */
    @BeforeClass
    public void setUp() throws Exception {
        accessToken = JwtAccessTokenImpl.builder().build();
    }

    @Test
    public void testFailureResult() throws Exception {
        TokenVerifyResultImpl result = TokenVerifyResultImpl.failure(accessToken, VerifyFailureReason.REVOKED);
        Assert.assertFalse(result.isSuccessful());
        Assert.assertEquals(result.getReason(), VerifyFailureReason.REVOKED.label());
        Assert.assertEquals(result.getAccessToken(), accessToken);
    }

    @Test
    public void testSuccessResult() throws Exception {
        TokenVerifyResultImpl result = TokenVerifyResultImpl.success(accessToken);
        Assert.assertTrue(result.isSuccessful());
        // A success result still reports a reason, the label of NONE, rather than null.
        Assert.assertEquals(result.getReason(), VerifyFailureReason.NONE.label());
        Assert.assertEquals(result.getAccessToken(), accessToken);
    }

    @Test(expectedExceptions = NullPointerException.class, expectedExceptionsMessageRegExp = "access token is required")
    public void testSuccessResultRequiresToken() {
        TokenVerifyResultImpl.success(null);
    }

    @Test(expectedExceptions = NullPointerException.class, expectedExceptionsMessageRegExp = "reason is required")
    public void testFailureResultRequiresReason() {
        TokenVerifyResultImpl.failure(accessToken, null);
    }
}
