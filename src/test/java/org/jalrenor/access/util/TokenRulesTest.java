/*
 * Table-driven checks of token persistence, revocability and token type resolution.
 */
package org.jalrenor.access.util;

import org.jalrenor.access.token.TokenType;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class TokenRulesTest {
    private static final String REV = "{\"revocable\":true}";

    @DataProvider
    public static Object[][] persistence() {
        // expiry, extension, refreshable, hasReference, revocable secs, persistent secs, impersonated, expected
        return new Object[][]{
                {3_599_999L, null, false, false, -1L, 3600L, false, false},
                {3_600_000L, null, false, false, -1L, 3600L, false, true},
                {3_599_999L, REV, false, false, -1L, 3600L, false, true},
                {3_599_999L, null, false, false, 3599L, 3600L, false, true},
                {3_599_999L, null, true, false, -1L, 3600L, false, true},
                {3_599_999L, null, false, true, -1L, 3600L, false, true},
                {0L, null, false, false, -1L, 3600L, false, true},
                {3_599_999L, null, false, false, -1L, 0L, false, true},
                {0L, REV, true, true, 0L, 0L, true, false},
        };
    }

    @Test(dataProvider = "persistence")
    public void testShouldTokenBePersistent(long exp, String ext, boolean refreshable, boolean hasRef, long revSecs,
                                            long persistSecs, boolean impersonated, boolean expected) {
        // The second argument is fixed at 0 in every row.
        Assert.assertEquals(TokenPersistenceUtils.shouldTokenBePersistent(exp, 0L, ext, refreshable, hasRef, revSecs,
                persistSecs, impersonated), expected);
    }

    @DataProvider
    public static Object[][] revocable() {
        // A null expiry counts as revocable. 61000 against a 60000 minimum passes, but one
        // millisecond less fails, and so does a minimum of -1.
        return new Object[][]{
                {null, -1L, true},
                {61000L, 60000L, true},
                {60999L, 60000L, false},
                {61000L, -1L, false},
        };
    }

    @Test(dataProvider = "revocable")
    public void testIsTokenRevocable(Long expiry, long minMillis, boolean expected) {
        Assert.assertEquals(TokenExpiryUtils.isTokenRevocable(expiry, 1000L, minMillis), expected);
    }

    @Test
    public void testResolveTokenType() {
        // Only JSON carrying a sid field resolves to SESSION; other JSON and plain text, even
        // "sid", give GENERIC.
        Assert.assertEquals(TokenTypeUtils.resolveTokenType("{\"sid\":\"s1\"}"), TokenType.SESSION);
        Assert.assertEquals(TokenTypeUtils.resolveTokenType("{\"lot\":\"OAUTH\"}"), TokenType.GENERIC);
        Assert.assertEquals(TokenTypeUtils.resolveTokenType("sid"), TokenType.GENERIC);
    }
}
