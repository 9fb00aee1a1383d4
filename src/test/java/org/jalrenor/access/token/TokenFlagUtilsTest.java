/*
 * Checks how TokenFlagUtils reads a token flag from a JSON extension string and writes one back.
 * Reading looks only at the "revocable" key and defaults to NONE for empty, null or malformed
 * input. Writing serializes the flag alone, or merges it into an existing JSON extension, where
 * non-JSON input must raise JsonParsingException.
 */
package org.jalrenor.access.token;

import org.jalrenor.common.JsonParsingException;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.jalrenor.access.token.TokenFlag.NONE;
import static org.jalrenor.access.token.TokenFlag.REVOCABLE;

public class TokenFlagUtilsTest {
    /**
     * The REVOCABLE rows show that true, "true" and any nonzero number count as set; false,
     * "false", 0, null, a missing or different key, and unparseable text give NONE. Where a key
     * appears twice, the later value decides the result, as the true-then-false rows show.
     */
    @DataProvider
    private static Object[][] provideRevocableFlagTokens() {
        return new Object[][]{
                {"", NONE},
                {null, NONE},
                {"{\"revocable\": true}", REVOCABLE},
                {"{\"revocable\": \"true\"}", REVOCABLE},
                {"{\"revocable\": \"false\"}", NONE},
                {"{\"revocable\": 1}", REVOCABLE},
                {"{\"revocable\": 5}", REVOCABLE},
                {"{\"revocable\": 0}", NONE},
                {"{\"revocable\": null}", NONE},
                {"{\"revocab\": 1}", NONE},
                {"{\"force_revocable\": true}", NONE},
                {"{\"revocable\": true, \"revocable\": \"false\"}", NONE},
                {"{,,}", NONE},
                {"{\"revocable\": true, \"revocable\": true}", REVOCABLE},
                {"{\"revocable\": true, \"revocable\": false}", NONE},
        };
    }

    @Test(dataProvider = "provideRevocableFlagTokens")
    public void testFromSubjectAndExtensionForceRevocable(String tknExtension, TokenFlag want) {
        TokenFlag tokenFlagFromExtension = TokenFlagUtils.fromExtension(tknExtension);
        // The result must never be null, even for null or malformed input.
        Assert.assertNotNull(tokenFlagFromExtension);
        Assert.assertEquals(want, tokenFlagFromExtension);
    }

    @Test
    public void testToExtension() {
        // REVOCABLE is written with the string "true", not a JSON boolean, and NONE as an empty
        // object.
        Assert.assertEquals(TokenFlagUtils.toExtension(REVOCABLE), "{\"revocable\":\"true\"}");
        Assert.assertEquals(TokenFlagUtils.toExtension(TokenFlag.NONE), "{}");
    }

    /**
     * Each row gives the original extension, the flag, the expected output and whether
     * JsonParsingException is expected. If the matching key is already present, the original text
     * is returned untouched, spacing included. Otherwise, the object is reserialized compactly
     * with the flag key appended. NONE adds "none":"true" to a non-empty object but leaves an
     * empty or blank input as "{}".
     */
    @DataProvider
    private static Object[][] provideToExtensionWithOrigField() {
        return new Object[][]{
                {"", REVOCABLE, "{\"revocable\":\"true\"}", false},
                {"", TokenFlag.NONE, "{}", false},
                {"{\"revocable\": \"true\"}", REVOCABLE, "{\"revocable\": \"true\"}", false},
                {"{\"none\": \"true\"}", TokenFlag.NONE, "{\"none\": \"true\"}", false},
                {"{\"key\": \"val\"}", REVOCABLE, "{\"key\":\"val\",\"revocable\":\"true\"}", false},
                {"{\"key\": \"val\"}", TokenFlag.NONE, "{\"key\":\"val\",\"none\":\"true\"}", false},
                {"{}", REVOCABLE, "{\"revocable\":\"true\"}", false},
                {"{}", TokenFlag.NONE, "{}", false},
                {"not_a_json", TokenFlag.NONE, "", true},
                {"not_a_json", REVOCABLE, "", true}
        };}

    @Test(dataProvider = "provideToExtensionWithOrigField")
    public void testToExtensionWithOriginalExtensionField(String origExtension, TokenFlag tokenFlag, String wantedOutput, boolean wantException) {
        try {
            Assert.assertEquals(TokenFlagUtils.toExtension(origExtension, tokenFlag), wantedOutput);
            // Reached only when no exception was thrown, so an expected failure that did not
            // happen fails here. An assertEquals mismatch throws AssertionError, which the catch
            // below does not intercept.
            Assert.assertFalse(wantException);
        } catch (JsonParsingException e) {
            Assert.assertTrue(wantException);
        }
    }
}
