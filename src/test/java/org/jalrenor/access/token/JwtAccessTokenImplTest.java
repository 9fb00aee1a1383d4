/*
 * Tests the JWT access token implementation: building, signing, verifying, parsing, JSON round
 * trips, and the scope and audience rules. Most tests build a token with
 * JwtAccessTokenImpl.builder() and sign it with a fresh key pair and a certificate from TestUtils.
 * They then compare its getters with the same values read back through parseTokenValue or
 * fromJsonString. Data providers feed tables of scope strings, audience lists and stored
 * older-version tokens into parameterized tests. Each test makes its own keys and tokens, so tests
 * share no state and can run in any order.
 */
package org.jalrenor.access.token;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.token.migration.JwtAccessTokenVersion;
import org.jalrenor.common.JsonUtils;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

public class JwtAccessTokenImplTest {

    @Test
    public void testBuildSignVerifyAndParse() throws Exception {
        // The private key signs the token, and the certificate built from the same pair later
        // verifies it and supplies the SHA-256 thumbprint checked below.
        KeyPair keyPair = TestUtils.generateKeyPair();
        Certificate certificate = TestUtils.createCertificate(keyPair);

        // Truncating to whole seconds makes the round trip exact, for example 12345 ms becomes
        // 12000 ms, which survives conversion to 12 seconds and back.
        long now = System.currentTimeMillis() / 1000L * 1000L;  // normalize to remove the milliseconds remainder, since the token is in seconds
        // Custom claims go into the payload and are read back by name, while custom header params
        // go into the JWS header alongside entries the implementation adds itself.
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder()
                .tokenId("the-token-id")
                .issuer("the-issuer")
                .issuedAt(now)
                .expirationTime(now + 1000L)
                .scope(Collections.singletonList("the-scope"))
                .extension("some payload")
                .customClaim("shalom", "maxim")
                .subject("the-subject")
                .audience(Arrays.asList("aud1", "aud2"))
                .customHeaderParam("key1", "value1")
                .customHeaderParam("key2", "value2")
                .buildAndSign(keyPair.getPrivate(), certificate);

        // Besides the two params set on the builder, the header also carries a "ver" entry holding
        // the current token version, so the expected map has three entries; Map equality ignores
        // insertion order.
        ImmutableMap<String, String> expectedCustomHeaders = ImmutableMap.of("ver", JwtAccessTokenVersion.current().getVersionString(), "key1", "value1", "key2", "value2");

        assertTrue(accessToken.isSigned());
        assertEquals(accessToken.getTokenId(), "the-token-id");
        assertEquals(accessToken.getIssuer(), "the-issuer");
        assertEquals(accessToken.getIssuedAt(), now);
        // getExpirationTime returns a boxed Long (it can be null on an unsigned token), so the
        // expected value is boxed too for assertEquals to compare equal objects.
        assertEquals(accessToken.getExpirationTime(), new Long(now + 1000L));
        assertEquals(accessToken.getExtension(), "some payload");
        assertEquals(accessToken.getScope(), Collections.singletonList("the-scope"));
        assertEquals(accessToken.getSubject(), "the-subject");
        assertEquals(accessToken.getAudience(), Arrays.asList("aud1", "aud2"));
        assertEquals(accessToken.getCustomClaimString("shalom"), "maxim");
        assertNotNull(accessToken.getTokenValue());
        // Verification succeeds with the certificate that pairs with the signing key; the
        // wrong-key case is covered separately and returns false.
        assertTrue(accessToken.verify(certificate));

        JwsAccessTokenHeader jwsHeader = accessToken.getJwsHeader();
        assertNotNull(jwsHeader.getKeyId());
        assertEquals(jwsHeader.getAlgorithm(), "RS256");
        // The expected thumbprint is Guava's lowercase hex SHA-256 of the certificate's encoded
        // bytes, so the header must carry exactly that hex form.
        assertEquals(jwsHeader.getX509CertSha256Thumbprint(), Hashing.sha256().hashBytes(certificate.getEncoded()).toString());
        assertEquals(jwsHeader.getCustomHeaderParams(), expectedCustomHeaders);


        // Parsing needs only the compact token value, not the certificate; the parsed token must
        // still report itself signed and verify against the original certificate.
        JwtAccessToken parsedAccessToken = JwtAccessTokenImpl.parseTokenValue(accessToken.getTokenValue());

        assertEquals(parsedAccessToken.getTokenId(), accessToken.getTokenId());
        assertEquals(parsedAccessToken.getIssuer(), accessToken.getIssuer());
        assertEquals(parsedAccessToken.getIssuedAt(), accessToken.getIssuedAt());
        assertEquals(parsedAccessToken.getExpirationTime(), accessToken.getExpirationTime());
        assertEquals(parsedAccessToken.getExtension(), accessToken.getExtension());
        assertEquals(parsedAccessToken.getScope(), accessToken.getScope());
        assertEquals(parsedAccessToken.getSubject(), accessToken.getSubject());
        assertEquals(parsedAccessToken.getTokenValue(), accessToken.getTokenValue());

        assertTrue(parsedAccessToken.isSigned());
        assertTrue(parsedAccessToken.verify(certificate));

        JwsAccessTokenHeader paredJwsHeader = parsedAccessToken.getJwsHeader();
        assertEquals(paredJwsHeader.getKeyId(), jwsHeader.getKeyId());
        assertEquals(paredJwsHeader.getAlgorithm(), jwsHeader.getAlgorithm());
        assertEquals(paredJwsHeader.getX509CertSha256Thumbprint(), jwsHeader.getX509CertSha256Thumbprint());
        assertEquals(paredJwsHeader.getCustomHeaderParams(), jwsHeader.getCustomHeaderParams());


    }

    @Test
    public void testBuildFromExistingTokenSignAndVerify() throws Exception {
        // Create token
        KeyPair keyPair1 = TestUtils.generateKeyPair();
        // Milliseconds are kept here because the copy is compared with the in-memory original,
        // never with a value re-read from seconds.
        long now = System.currentTimeMillis();
        JwtAccessToken accessTokenOrig = JwtAccessTokenImpl.builder().
                tokenId("the-token-id")
                .issuer("the-issuer")
                .issuedAt(now)
                .expirationTime(now + 1000L)
                .extension("some payload")
                .scope(Collections.singletonList("the-scope"))
                .subject("the-subject")
                .audience(Arrays.asList("aud1", "aud2"))
                .customHeaderParam("key1", "value1")
                .customHeaderParam("key2", "value2")
                .buildAndSign(keyPair1.getPrivate(), TestUtils.createCertificate(keyPair1));
        assertTrue(accessTokenOrig.isSigned());
        assertNotNull(accessTokenOrig.getTokenValue());

        // Copy token with a new issuer and header params, signed with another key
        KeyPair keyPair2 = TestUtils.generateKeyPair();
        Certificate certificate2 = TestUtils.createCertificate(keyPair2);

        // builder(existing) starts from all of the original token's fields, so only the issuer and
        // header params set here differ in the copy.
        JwtAccessToken accessTokenCopy = JwtAccessTokenImpl.builder(accessTokenOrig).
                issuer("the-real-issuer")
                .customHeaderParam("key2", "value2b")
                .customHeaderParam("key3", "value3")
                .buildAndSign(keyPair2.getPrivate(), certificate2);

        // Header params merge: key1 is carried over from the original, key2 is overwritten with
        // value2b, and key3 is added, plus the implementation's "ver" entry.
        ImmutableMap<String, String> expectedCustomHeaders = ImmutableMap.of("ver", JwtAccessTokenVersion.current().getVersionString(), "key1", "value1", "key2", "value2b", "key3", "value3");

        assertEquals(accessTokenCopy.getTokenId(), accessTokenOrig.getTokenId());
        assertEquals(accessTokenCopy.getIssuer(), "the-real-issuer");
        assertEquals(accessTokenCopy.getIssuedAt(), accessTokenOrig.getIssuedAt());
        assertEquals(accessTokenCopy.getExpirationTime(), accessTokenOrig.getExpirationTime());
        assertEquals(accessTokenCopy.getExtension(), accessTokenOrig.getExtension());
        assertEquals(accessTokenCopy.getScope(), accessTokenOrig.getScope());
        assertEquals(accessTokenCopy.getSubject(), accessTokenOrig.getSubject());
        assertEquals(accessTokenCopy.getAudience(), accessTokenOrig.getAudience());

        assertNotNull(accessTokenCopy.getTokenValue());
        // Changing the issuer and the signing key yields a different serialized value even though
        // most claims are the same.
        assertNotEquals(accessTokenCopy.getTokenValue(), accessTokenOrig.getTokenValue());

        JwsAccessTokenHeader jwsHeaderOrig = accessTokenOrig.getJwsHeader();
        JwsAccessTokenHeader jwsHeaderCopy = accessTokenCopy.getJwsHeader();

        assertEquals(jwsHeaderCopy.getAlgorithm(), jwsHeaderOrig.getAlgorithm());
        // The key id follows the signing key, so re-signing with the second pair changes it while
        // the algorithm stays the same.
        assertNotEquals(jwsHeaderCopy.getKeyId(), jwsHeaderOrig.getKeyId());
        assertEquals(jwsHeaderCopy.getCustomHeaderParams(), expectedCustomHeaders);

        assertTrue(accessTokenCopy.isSigned());
        // The copy verifies against the second certificate, the one whose key signed it.
        assertTrue(accessTokenCopy.verify(certificate2));

    }

    @Test
    public void testJsonStringAndBack() throws Exception {
        KeyPair keyPair = TestUtils.generateKeyPair();

        long now = System.currentTimeMillis() / 1000L * 1000L;  // normalize to remove the milliseconds remainder, since the token is in seconds

        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().
                tokenId("the-token-id")
                .issuer("the-issuer")
                .issuedAt(now)
                .expirationTime(now + 1000L)
                .extension("some payload")
                .scope(Collections.singletonList("the-scope"))
                .subject("the-subject")
                .audience(Arrays.asList("aud1", "aud2"))
                .buildAndSign(keyPair.getPrivate(), TestUtils.createCertificate(keyPair));
        assertTrue(accessToken.isSigned());
        assertNotNull(accessToken.getTokenValue());

        // Verify to json string
        String json = accessToken.toJsonString();
        // Examine each field to ensure that serialization was is as expected
        Map<String, Object> jsonObject = JsonUtils.getInstance().readValue(json, Map.class);
        assertEquals(jsonObject.get("jti"), accessToken.getTokenId());
        assertEquals(jsonObject.get("iss"), accessToken.getIssuer());
        // Time claims are serialized in seconds, so a 12000 ms issue time appears as 12; that is
        // why the getter value is divided by 1000.
        assertEquals(JsonUtils.getInstance().asLong(jsonObject.get("iat")).longValue(), accessToken.getIssuedAt() / 1000);
        assertEquals(JsonUtils.getInstance().asLong(jsonObject.get("exp")).longValue(), accessToken.getExpirationTime().longValue() / 1000);
        assertEquals(jsonObject.get("sub"), accessToken.getSubject());
        assertEquals(jsonObject.get("aud"), accessToken.getAudience());
        // No not-before time was set, so no "nbf" value is present.
        assertNull(jsonObject.get("nbf"));
        assertEquals(jsonObject.get("ext"), accessToken.getExtension());
        // Scope is serialized as one space-separated string under "scp", for example ["a", "b"]
        // becomes "a b", while audience stays a JSON list.
        assertEquals(jsonObject.get("scp"), String.join(" ", accessToken.getScope()));

        // Parse and verify expected result
        JwtAccessToken parsedAccessToken = JwtAccessTokenImpl.fromJsonString(json);

        assertEquals(parsedAccessToken.getTokenId(), accessToken.getTokenId());
        assertEquals(parsedAccessToken.getIssuer(), accessToken.getIssuer());
        assertEquals(parsedAccessToken.getIssuedAt(), accessToken.getIssuedAt());
        assertEquals(parsedAccessToken.getExpirationTime(), accessToken.getExpirationTime());
        assertEquals(parsedAccessToken.getExtension(), accessToken.getExtension());
        assertEquals(parsedAccessToken.getScope(), accessToken.getScope());
        assertEquals(parsedAccessToken.getSubject(), accessToken.getSubject());
        assertEquals(parsedAccessToken.getAudience(), accessToken.getAudience());

        assertNull(parsedAccessToken.getTokenValue());
        assertFalse(parsedAccessToken.isSigned());
    }

    @Test
    public void testDefaultsOfUnsignedToken() throws Exception {
        // Building with no fields set exposes the builder's defaults.
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().build();

        assertFalse(accessToken.isSigned());
        // Issue time defaults to the current time in milliseconds; the check allows a 100 ms
        // window between building and asserting.
        assertTrue(accessToken.getIssuedAt() > (System.currentTimeMillis() - 100L)); //  <~ .1 second
        assertNull(accessToken.getExpirationTime());
        assertNull(accessToken.getExtension());
        // Scope and audience default to empty lists rather than null, unlike extension and
        // expiration time.
        assertTrue(accessToken.getScope().isEmpty());
        assertTrue(accessToken.getAudience().isEmpty());

        assertNull(accessToken.getTokenValue());
        // An unsigned token has neither a serialized value nor a JWS header.
        assertNull(accessToken.getJwsHeader());
    }

    /**
     * Verifying a token that was never signed throws IllegalStateException instead of returning
     * false.
     */
    @SuppressWarnings("unused")
    @Test(expectedExceptions = IllegalStateException.class)
    public void testVerifyUnsignedToken() throws Exception {
        KeyPair keyPair = TestUtils.generateKeyPair();
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().build();

        accessToken.verify(TestUtils.createCertificate(keyPair));
    }

    @Test
    public void testVerifySignedTokenWithWrongKey() throws Exception {
        KeyPair keyPair1 = TestUtils.generateKeyPair();
        KeyPair keyPair2 = TestUtils.generateKeyPair();
        // The token is signed by the first pair but checked against a certificate of the second,
        // so verify must return false without throwing.
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().buildAndSign(keyPair1.getPrivate(), TestUtils.createCertificate(keyPair1));

        assertFalse(accessToken.verify(TestUtils.createCertificate(keyPair2)));
    }

    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testParseThrowsOnInvalidToken() throws Exception {
        // A string that is not a token is rejected with IllegalArgumentException rather than
        // yielding a partial token.
        JwtAccessTokenImpl.parseTokenValue("foo");
    }

    @Test(dataProvider = "provideScopeToken")
    public void testScopeTokenPattern(String scopeToken, boolean expected) throws Exception {
        // matches() requires the whole string to fit the pattern, not just a substring.
        assertEquals(JwtAccessToken.SCOPE_TOKEN_PATTERN.matcher(scopeToken).matches(), expected);
    }

    @Test(dataProvider = "provideAudience")
    public void testGetAudience(List<String> audience, List<String> expected) {
        KeyPair keyPair = TestUtils.generateKeyPair();
        Certificate certificate = TestUtils.createCertificate(keyPair);

        long now = System.currentTimeMillis() / 1000L * 1000L;  // normalize to remove the milliseconds remainder, since the token is in seconds

        JwtAccessToken accessToken = JwtAccessTokenImpl.builder()
                .tokenId("the-token-id")
                .issuer("the-issuer")
                .issuedAt(now)
                .expirationTime(now + 1000L)
                .scope(Collections.singletonList("the-scope"))
                .extension("some payload")
                .customClaim("shalom", "maxim")
                .subject("the-subject")
                .audience(audience)
                .customHeaderParam("key1", "value1")
                .customHeaderParam("key2", "value2")
                .buildAndSign(keyPair.getPrivate(), certificate);

        // The builder splits each audience entry on whitespace and trims it, so the stored list
        // can be longer than the list passed in.
        assertEquals(accessToken.getAudience(), expected);
    }

    @DataProvider
    public static Object[][] provideAudience() {
        // For example " aud1 aud2    " becomes ["aud1", "aud2"]: leading and trailing spaces are
        // dropped and runs of spaces act as one separator.
        return new Object[][] {
                {List.of("aud1"), List.of("aud1")},
                {List.of("aud1       "), List.of("aud1")},
                {List.of("aud1 aud2"), List.of("aud1", "aud2")},
                {List.of(" aud1 aud2    "), List.of("aud1", "aud2")},
                {List.of("aud1       aud2"), List.of("aud1", "aud2")},
                {List.of("aud1           aud2"), List.of("aud1", "aud2")},
                {List.of("     aud1           aud2"), List.of("aud1", "aud2")},
                {List.of("aud1", "aud2"), List.of("aud1", "aud2")},
        };
    }

    @DataProvider
    public static Object[][] provideScopeToken() {
        // Rows show that an empty string is rejected, a backslash anywhere in the token is
        // rejected, and double quotes, inner spaces and most other printable symbols are accepted.
        return new Object[][]{
                {"", false},
                {"asdf", true},
                {"asdf134`~q!we@3#4$5%6^7&8*9(0)-_+=io{yu[yuo]yiO}yui|yio/yo?/.yuio,yuio>rytu<YURTYu", true},
                {"asdf fgg", true}, // space is legal inside a scope token
                {"asdf ", true}, // should be trimmed
                {"\\asdf", false},
                {"asdf\\fgg", false},
                {" asdf", true}, // should be trimmed
                {"asdf\\", false},
                {"asdf\\sdf", false},
                {"\\sdf", false},
                {"asdf\"", true},
                {"asdf\"sdf", true},
                {"\"sdf", true},
        };
    }

    @Test(dataProvider = "provideScope")
    public void testScopePattern(String scope, boolean expected) throws Exception {
        // SCOPE_PATTERN is checked against the whole space-separated scope string rather than a
        // single token.
        assertEquals(JwtAccessToken.SCOPE_PATTERN.matcher(scope).matches(), expected);
    }

    @DataProvider
    public static Object[][] provideScope() {
        // Non-ASCII letters are accepted, and any backslash makes the whole scope string fail even
        // when the other tokens are valid.
        return new Object[][]{
                {"", false},
                {"asdf", true},
                {"asdf fgg", true},
                {"asdf134`~q!we@3#4$5%6^7& 8*9(0)-_+=io{yu[yuo]yi O}yui|yio/yo?/.yuio ,yuio>rytu<YURTYu", true},
                {"internal:impersonation/user/kökenhof@test.com:x", true},    // pattern allows some unicode chars
                {"internal:impersonation/user/אדמין@test.com:x", true},
                {"internal:impersonation/user/管理者@test.com:x", true},
                {"asdf ", true}, // should be trimmed
                {" asdf", true}, // should be trimmed
                {"asdf\\ sdf asd\"sdf", false},
                {"asdf sdf ", true},
                {" sdf sd sd", true},
        };
    }

    /**
     * The builder's scope() checks each token as it is set and throws on the invalid one, so no
     * build call is needed to trigger the failure.
     */
    @Test(expectedExceptions = IllegalArgumentException.class,
            expectedExceptionsMessageRegExp = ".*Illegal scope token.*")
    public void testFailFastWhenSettingInvalidScope() throws Exception {
        JwtAccessTokenImpl.builder().scope(Arrays.asList("valid", "in\\valid", "also-valid"));
    }

    @Test(dataProvider = "provideTokenVersion1ToMigrate")
    public void testMigrateTokenFromVersion1(String resourcePath, String tid, String sub, String iss, long iat, Long exp, String payload, List<String> scope, List<String> aud) throws Exception {
        // Each resource holds a token serialized in the older format; parsing it must migrate it
        // to the current model with the same claim values.
        String tokenValue = readTokenFromResource(resourcePath);

        JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);

        assertEquals(accessToken.getSubject(), sub);
        assertEquals(accessToken.getIssuer(), iss);
        assertEquals(accessToken.getExpirationTime(), exp);
        assertEquals(accessToken.getScope(), scope);
        assertEquals(accessToken.getAudience(), aud);
        // Stored times are in seconds, so the expected issue and expiration times are milliseconds
        // ending in 000.
        assertEquals(accessToken.getIssuedAt(), iat);
        assertEquals(accessToken.getExtension(), payload);
        assertEquals(accessToken.getTokenId(), tid);
    }

    @DataProvider
    public static Object[][] provideTokenVersion1ToMigrate() {
        // Row order matches the test parameters: resource path, token id, subject, issuer, issue
        // time, expiration time, extension (null means none), scope, audience.
        return new Object[][] {
                { "/token/migration/v1/user-token.txt",
                        "2f374a56-5b89-4152-b03b-bc62a7581168",
                        "jf-artifactory@49892b93-7745-4394-a83d-be5fb49db7a4/users/sampleuser",
                        "jf-artifactory@49892b93-7745-4394-a83d-be5fb49db7a4",
                        1493887883000L,
                        4647887883000L,
                        null,
                        Arrays.asList("api:*", "member-of-groups:readers,deployers"),
                        Arrays.asList("jf-artifactory@49892b93-7745-4394-a83d-be5fb49db7a4")
                },
                {"/token/migration/v1/refreshable-token.txt",
                        "c09d33a9-47b3-4081-bd40-a54554b5ea27",
                        "jf-artifactory@49892b93-7745-4394-a83d-be5fb49db7a4/users/sampleuser",
                        "jf-artifactory@49892b93-7745-4394-a83d-be5fb49db7a4",
                        1494914677000L,
                        4648914676000L,
                        null,
                        Arrays.asList("api:*", "member-of-groups:readers,deployers"),
                        Arrays.asList("jf-artifactory@49892b93-7745-4394-a83d-be5fb49db7a4")
                }
        };
    }

    /**
     * Returns the first line that does not start with '#', so resource files can carry comment
     * lines above the token; a file with no such line throws RuntimeException.
     */
    private static String readTokenFromResource(String resourcePath) throws Exception {
        // try-with-resources closes the stream once the line is read, including when no token line
        // is found.
        try(InputStream inputStream = JwtAccessTokenImplTest.class.getResourceAsStream(resourcePath)) {
            return IOUtils.readLines(inputStream).stream()
                    .filter(line -> !line.startsWith("#"))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("Could not find token in resource path: " + resourcePath));
        }
    }
}
