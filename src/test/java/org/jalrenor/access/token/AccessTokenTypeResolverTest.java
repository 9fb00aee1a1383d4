/*
 * Tests that AccessTokenTypeResolver.getAccessTokenType maps a token string to an AccessTokenType.
 * A null token must throw InvalidTokenTypeException with a fixed message, and each provider row
 * pairs a string with the type it should resolve to.
 */
package org.jalrenor.access.token;

import org.jalrenor.access.token.exception.InvalidTokenTypeException;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class AccessTokenTypeResolverTest {

    /**
     * The message regex must match the whole exception message, so any change to the resolver's
     * null-check wording fails this test.
     */
    @Test(expectedExceptions = InvalidTokenTypeException.class,
            expectedExceptionsMessageRegExp = "Token must not be null")
    public void testGetAccessTokenTypeWithNullToken() {
        AccessTokenTypeResolver.getAccessTokenType(null);
    }

    @DataProvider
    private Object[][] accessTokenTypesProvider() {
        // The second row is 64 characters, as long as the reference-token row, so its expected
        // rejection shows length alone does not decide the type; the third shares the reference
        // row's first eight characters yet is expected invalid.
        return new Object[][]{
                {"shortToken", AccessTokenType.NOT_VALID_TOKEN},
                {"notBase64TokennotBase64TokennotBase64TokennotBase64Tokenabcdefgh", AccessTokenType.NOT_VALID_TOKEN},
                {"cmVmdGtuOjAxOStartWithThePrefix", AccessTokenType.NOT_VALID_TOKEN},
                {"cmVeiGzyDwAjAvA0QEM1AZM6CNl1uTVSGMrJH2gpKlMqbAm5odErFBgXNUJ6TLEf", AccessTokenType.REFERENCE_TOKEN},
                {"eyJ2ZXIiOiIyIiwidHlwIjoiSldUIiwiYWxnIjoiUlMyNTYiLCJraWQiOiJUa1l0TURBZmthaVhJYTJ4aVJHUzBaRC1KeDg" +
                        "zTkVNZ1gyblZnY29mdWtVIn0.eyJleHQiOiIiLCJzdWIiOiJqZmFjQDAxZnhtZWd0eHE1dGVlMDZrcW5nMHkxcHNzXC91c2Vyc" +
                        "1wvZGlmZmVyZW50VXNlciIsInNjcCI6ImFwcGxpZWQtcGVybWlzc2lvbnNcL3VzZXIiLCJhdWQiOiIqQCoiLCJpc3MiOiJvd25l" +
                        "ciIsImV4cCI6MTY0Njg1NTk5OSwiaWF0IjoxNjQ2NzMyNTQzLCJqdGkiOiJmNzQ5ODFhNC03MGQ5LTRlMTUtYjJjYS05ZjAzNjAwY" +
                        "jNlNDUifQ.eI8XTglykIVLxE3iDz51Hi0aDwixnwUikNIvbjWs-WTUn1lFoAAAGGlvrgO8X70JnRxGgIyCi9RG078ljV8YxJD-f3" +
                        "AfUxqItpIPRxZ0h18Sxu8putbSdHp6hB9q5-kMexbuzjZmlT1ZYaQtgNaFkpRK9oxFSFJSJ8-Zlxy6Bbk0nQ88pXOFJzB-ZoHzer" +
                        "fxLrrIiVrzRxCt8PJ8vG4_KesklSnfgqsUqvGd0_2V1hK0-tuVXwDMeyNT6FPm8poc7oa9y3Ka-oLXbiILwol1EI5MKVawFPhiE" +
                        "-bzhL_blFcSutM2q9WDKwNZ8R17Jw8AUOgo769D6X2-lLQ0rNbGge", AccessTokenType.JWT_ACCESS_TOKEN}
        };
    }

    /**
     * TestNG runs this once per provider row, passing the token and its expected type in column
     * order.
     */
    @Test(dataProvider = "accessTokenTypesProvider")
    public void testGetAccessTokenType(String token, AccessTokenType expectedType) {
        Assert.assertEquals(AccessTokenTypeResolver.getAccessTokenType(token), expectedType);
    }
}
