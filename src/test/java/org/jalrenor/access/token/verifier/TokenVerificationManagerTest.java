/*
 * Tests TokenVerificationManager against tokens that the test builds and signs itself. It covers
 * signature trust, audience matching, revocation, expiry, result caching, internal-scope hybrid
 * tokens, response-function results and back-office contexts. Revocation state is the shared
 * tokens set: each token the helpers create adds its id, revokeToken removes it, and every context
 * built here asks that set whether a token is still known. Token suppliers compute expiry only
 * when get() runs, so relative lifetimes start when a test builds the token. The set is cleared
 * after each test method, and the package log level is DEBUG for the class run.
 */
package org.jalrenor.access.token.verifier;

import ch.qos.logback.classic.Level;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.token.TokenVerifyResponse;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.token.AccessReferenceTokenPayloadImpl;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.token.ReferenceToken;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class TokenVerificationManagerTest {
    private static final Logger log = LoggerFactory.getLogger(TokenVerificationManagerTest.class);

    /**
     * Its certificate is the only trusted entry in every server context and in the back-office
     * contexts expected to pass, so tokens signed with this key pass the signature check there.
     */
    private final KeyPair keyPair = TestUtils.generateKeyPair();

    private final Certificate certificate = TestUtils.createCertificate(keyPair);
    /**
     * Its certificate goes in as the optional hybrid certificate of server contexts and as the
     * certificate of client contexts; a token signed with this key verifies in provideVerify, but
     * one with an internal scope is rejected.
     */
    private final KeyPair hybridKeyPair = TestUtils.generateKeyPair();
    private final Certificate hybridKeyCertificate = TestUtils.createCertificate(hybridKeyPair);

    private final ServiceId serviceId = ServiceId.fromFormattedName("test-service@123");

    /**
     * Ids of tokens the revocation predicate treats as still valid; it is cleared after each
     * method so tokens from one test can't pass another test's check.
     */
    private final Set<String> tokens = Sets.newHashSet();

    /**
     * Holds the level returned by replaceLoggerLevel so tearDownClass can put it back.
     */
    private Level originalLogLevel;

    @BeforeClass
    public void setupClass() {
        originalLogLevel = TestUtils.replaceLoggerLevel(TokenVerificationManager.class.getPackage().getName(),
                Level.DEBUG);
    }

    @AfterClass
    public void tearDownClass() {
        TestUtils.replaceLoggerLevel(TokenVerificationManager.class.getPackage().getName(), originalLogLevel);
    }

    @AfterMethod
    public void cleanup() {
        tokens.clear();
    }

    @Test(dataProvider = "provideVerify")
    public void testVerify(Supplier<JwtAccessToken> accessTokenSupplier,
                           Supplier<Cache<TokenCachedContext, TokenVerifyResult>> cache,
                           boolean expected, List<Boolean> expectedAfterRevoked,
                           long revocableExpiryThreshold) throws Exception {
        // The revocation threshold comes from the data row; the audience is always the class
        // serviceId.
        final TokenVerifyContext ctx = buildTokenVerifyContext(revocableExpiryThreshold, serviceId);
        TestUtils.waitForNextRoundSecond(-100);
        // The token is created before startTime is taken, so its relative expiry ends no later
        // than startTime plus that expiry.
        final JwtAccessToken accessToken = accessTokenSupplier.get();
        TestUtils.waitForNextRoundSecond(0);
        final long startTime = System.currentTimeMillis();
        final TokenVerificationManager verifier = new TokenVerificationManager(cache.get());
        // This first check runs before any revocation, and its result may be cached when the row
        // supplies a real cache.
        assertEquals(verifier.verify(accessToken.getTokenValue(), ctx, false).isSuccessful(), expected);

        // An empty list skips the follow-up checks; the row whose token was revoked at creation
        // uses it.
        if (expectedAfterRevoked.size() > 0) {
            // Revoking after the first call may leave a cached success in place, which is what the
            // cache rows assert.
            revokeToken(accessToken);

            for (int i = 0; i < expectedAfterRevoked.size(); i++) {
                // The offsets passed are 300, 1300, 2300 and 3300 ms for iterations 0 to 3. In the
                // valid-cache row the 3000 ms entry answers at 300, 1300 and 2300 despite
                // revocation; at 3300 it has expired, the revocation is seen, and the expected
                // list is true, true, true, false.
                TestUtils.sleepSince(1000 * i + 300, startTime);
                log.info("Current time: {} , exp: {}", System.currentTimeMillis(), accessToken.getExpirationTime());
                assertEquals(verifier.verify(accessToken.getTokenValue(), ctx, false).isSuccessful(), (boolean) expectedAfterRevoked.get(i), "Iteration #" + i + " failed");
            }
        }
    }

    @Test(dataProvider = "provideVerifyServiceIdsForCache")
    public void testVerifyCacheWithDifferentServiceIds(Supplier<JwtAccessToken> token, Supplier<Cache<TokenCachedContext, TokenVerifyResult>> cache, ServiceId audience1, ServiceId audience2, boolean expected1, boolean expected2) {
        // Both verify calls below share the one cache instance that the row supplies.
        final TokenVerificationManager verifier = new TokenVerificationManager(cache.get());
        // A 3600 threshold with a token that has no expiry means revocation is checked, and the
        // token is still in the set.
        final TokenVerifyContext ctx1 = buildTokenVerifyContext(3600, audience1);
        // The same token value is verified under both audiences, so both calls hit one cache key.
        final String tokenValue = Objects.requireNonNull(token.get().getTokenValue());
        TokenVerifyResult result1 = verifier.verify(tokenValue, ctx1, false);
        assertEquals(result1.isSuccessful(), expected1);
        final TokenVerifyContext ctx2 = buildTokenVerifyContext(3600, audience2);
        // The same value is expected to give the opposite result here, so a success cached under
        // one audience must not be returned for the other.
        TokenVerifyResult result2 = verifier.verify(tokenValue, ctx2, false);
        assertEquals(result2.isSuccessful(), expected2);
    }

    @Test(dataProvider = "provideVerifyServiceIds")
    public void testVerifySupportOldAndNewServiceIdFormat(Supplier<JwtAccessToken> token, ServiceId ctxServiceId) {
        // Without a cache, each row exercises only the audience match between the token and the
        // context.
        final TokenVerificationManager verifier = new TokenVerificationManager(null);
        final TokenVerifyContext ctx = buildTokenVerifyContext(3600, ctxServiceId);
        TokenVerifyResult result = verifier.verify(Objects.requireNonNull(token.get().getTokenValue()), ctx, false);
        assertTrue(result.isSuccessful());
    }

    @Test
    public void testHybridTokenWithInternalScope() {
        // The token has no expiry and carries the scope "internal:x", and it is signed with the
        // hybrid key that server contexts accept.
        JwtAccessToken token = JwtAccessTokenImpl.builder().tokenId("id").audience(List.of(serviceId.getFormattedName()))
                .scope(List.of("internal:x")).buildAndSign(hybridKeyPair.getPrivate(), hybridKeyCertificate);
        // Registering the id makes the revocation predicate pass, so the asserted reason can only
        // come from the scope rule.
        tokens.add(token.getTokenId());
        TokenVerifyResult res = new TokenVerificationManager(null).verify(token.getTokenValue(), buildTokenVerifyContext(3600, serviceId), false);
        assertEquals(res.getReason(), VerifyFailureReason.HYBRID_INTERNAL_SCOPE_TOKEN.label());
    }

    @Test
    public void testCallFallback() {
        // The client context trusts only the hybrid certificate. Its response function always
        // reports a REVOKED failure for the token it gets, and its token parser returns null.
        TokenVerifyContext ctx = new ClientTokenVerifyContext(
                serviceId,
                hybridKeyCertificate,
                accessToken -> tokens.contains(accessToken.getTokenId()),

                token -> new TokenVerifyResponse() {
                    // Each response accessor reads this one failure result, so the response
                    // reports failure with the REVOKED label.
                    private TokenVerifyResult res = TokenVerifyResultImpl.failure(token, VerifyFailureReason.REVOKED);
                    @Nonnull
                    @Override
                    public String getAccessToken() {
                        return this.res.getAccessToken().getTokenValue();
                    }

                    @Override
                    public boolean isSuccessful() {
                        return this.res.isSuccessful();
                    }

                    @Nonnull
                    @Override
                    public String getReason() {
                        return this.res.getReason();
                    }
                },
                tokenString -> null,
                -1);

        // No context here trusts this key, so local signature verification of tokens signed with
        // it cannot succeed.
        KeyPair otherKeyPair = TestUtils.generateKeyPair();

        TokenVerificationManager verifier = new TokenVerificationManager(NULL_CACHE.get());
        // The token is signed with otherKeyPair but its id is still in tokens, so the local
        // revocation predicate would pass; the REVOKED reason asserted below can only come from
        // the response function.
        TokenVerifyResult res = verifier.verify(tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), null, false, otherKeyPair).get().getTokenValue(), ctx, false);
        assertFalse(res.isSuccessful());
        assertEquals(res.getReason(), VerifyFailureReason.REVOKED.label());
    }

    @Test
    public void testCallFallbackWithReferenceToken() {
        KeyPair otherKeyPair = TestUtils.generateKeyPair();
        // The reference token is unsigned, has no expiry and carries the class audience; its value
        // is a ReferenceToken string, not a JWT.
        JwtAccessToken jwtAccessToken = tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), null, false, otherKeyPair, false, true).get();
        TokenVerifyContext ctx = new ClientTokenVerifyContext(
                serviceId,
                hybridKeyCertificate,
                accessToken -> tokens.contains(accessToken.getTokenId()),
                token -> new TokenVerifyResponse() {
                    private TokenVerifyResult res = TokenVerifyResultImpl.failure(token, VerifyFailureReason.REVOKED);
                    @Nonnull
                    @Override
                    public String getAccessToken() {
                        return this.res.getAccessToken().getTokenValue();
                    }

                    @Override
                    public boolean isSuccessful() {
                        return this.res.isSuccessful();
                    }

                    @Nonnull
                    @Override
                    public String getReason() {
                        return this.res.getReason();
                    }
                },
                tokenString -> jwtAccessToken,
                -1);

        TokenVerificationManager verifier = new TokenVerificationManager(NULL_CACHE.get());
        // As in testCallFallback, the id is still registered, so the expected REVOKED label comes
        // from the response function.
        TokenVerifyResult res = verifier.verify(jwtAccessToken.getTokenValue(), ctx, false);
        assertFalse(res.isSuccessful());
        assertEquals(res.getReason(), VerifyFailureReason.REVOKED.label());
    }

    @Test
    public void testBackOfficeToken() {
        // The context audience equals the token audience, so only signature and the predicate are
        // left to decide the result.
        ServiceId serviceId = ServiceId.fromFormattedName("jpay@1234-5678");
        // tokenSupplier treats expiry as milliseconds added to the current time, so 3600L gives a
        // 3.6 s lifetime, enough for the immediate verify.
        Supplier<JwtAccessToken> jwtAccessTokenSupplier = tokenSupplier(List.of("jpay@1234-5678"), 3600L, false, keyPair);
        // The trusted list holds the signing certificate and the token predicate accepts every
        // token, so success is expected.
        BackOfficeTokenVerifyContext ctx = new BackOfficeTokenVerifyContext(serviceId, List.of(certificate), token -> true);
        TokenVerificationManager tokenVerificationManager = new TokenVerificationManager(NULL_CACHE.get());
        TokenVerifyResult verify = tokenVerificationManager.verify(jwtAccessTokenSupplier.get().getTokenValue(), ctx, false);
        assertTrue(verify.isSuccessful());
    }

    @Test
    public void testBackOfficeTokenVerifyFailsAudience() {
        ServiceId serviceId = ServiceId.fromFormattedName("audience@service-id");
        Supplier<JwtAccessToken> accessTokenSupplier = tokenSupplier(List.of("other-audience@service-id"),
                TimeUnit.SECONDS.toMillis(120), false, keyPair);
        // Both the audience and the predicate fail here, and AUDIENCE is the reason expected, so
        // the audience failure is the one reported.
        BackOfficeTokenVerifyContext ctx = new BackOfficeTokenVerifyContext(serviceId, List.of(certificate), token -> false);
        TokenVerificationManager verifier = new TokenVerificationManager(NULL_CACHE.get());
        TokenVerifyResult verifyResult = verifier.verify(accessTokenSupplier.get().getTokenValue(), ctx, false);
        assertFalse(verifyResult.isSuccessful());
        assertEquals(VerifyFailureReason.AUDIENCE.label(), verifyResult.getReason());
    }

    @Test
    public void testBackOfficeTokenVerifierFailsIssuer() {
        ServiceId serviceId = ServiceId.fromFormattedName("jpay@1234-5678");
        Supplier<JwtAccessToken> accessTokenSupplier = tokenSupplier(List.of("jpay@1234-5678"),
                TimeUnit.SECONDS.toMillis(120), false, keyPair);
        // The audience matches and the certificate matches the signer, so the ISSUER failure can
        // only come from the predicate returning false.
        BackOfficeTokenVerifyContext ctx = new BackOfficeTokenVerifyContext(serviceId, List.of(certificate), token -> false);
        TokenVerificationManager verifier = new TokenVerificationManager(NULL_CACHE.get());
        TokenVerifyResult verifyResult = verifier.verify(accessTokenSupplier.get().getTokenValue(), ctx, false);
        assertFalse(verifyResult.isSuccessful());
        assertEquals(VerifyFailureReason.ISSUER.label(), verifyResult.getReason());

    }

    @Test
    public void testBackOfficeTokenSignVerifyFails() {
        ServiceId serviceId = ServiceId.fromFormattedName("jpay@1234-5678");
        Supplier<JwtAccessToken> accessTokenSupplier = tokenSupplier(List.of("jpay@1234-5678"),
                TimeUnit.SECONDS.toMillis(120), false, keyPair);
        // Only the hybrid certificate is trusted and the predicate also returns false, yet
        // SIGNATURE is expected, so the signature failure is reported first.
        BackOfficeTokenVerifyContext ctx = new BackOfficeTokenVerifyContext(serviceId, List.of(hybridKeyCertificate), token -> false);
        TokenVerificationManager verifier = new TokenVerificationManager(NULL_CACHE.get());
        TokenVerifyResult verifyResult = verifier.verify(accessTokenSupplier.get().getTokenValue(), ctx, false);
        assertFalse(verifyResult.isSuccessful());
        assertEquals(VerifyFailureReason.SIGNATURE.label(), verifyResult.getReason());
    }

    @DataProvider
    public Object[][] provideVerifyServiceIdsForCache() {
        final ServiceId audience1 = ServiceId.fromFormattedName("jfrt@1234");
        final ServiceId audience2 = ServiceId.fromFormattedName("jfrt@9999");

        // Each row lists the token, the cache, the first and second context audiences, and the
        // expected results. The 3000 ms cache keeps the first result alive for the second call.
        return new Object[][]{
                // Token audience is audience1's formatted name
                // Same cache, different audience
                {tokenSupplier(Collections.singletonList(audience1.getFormattedName()), null, false, keyPair), cacheWithExpiry(3000), audience1, audience2, true, false},
                // Same cache, audiences switched
                {tokenSupplier(Collections.singletonList(audience1.getFormattedName()), null, false, keyPair), cacheWithExpiry(3000), audience2, audience1, false, true},
        };
    }

    @DataProvider
    public Object[][] provideVerifyServiceIds() {
        final ServiceId jfrtServiceId = ServiceId.fromFormattedName("jfrt@1234");
        final ServiceId jfartifactoryServiceId = ServiceId.fromFormattedName("jf-artifactory@1234");
        final ServiceId jfacServiceId = ServiceId.fromFormattedName("jfac@1234");
        final ServiceId jfAccessServiceId = ServiceId.fromFormattedName("jf-access@1234");

        // These wildcard strings are used as the token audience, to check that each matches
        // contexts under either naming form.
        final String wildcardJfrtServiceId = ServiceId.createAnyServiceId(jfrtServiceId);
        final String wildcardJfartifactoryServiceId = ServiceId.createAnyServiceId(jfartifactoryServiceId);
        final String wildcardJfacServiceId = ServiceId.createAnyServiceId(jfacServiceId);
        final String wildcardJfAccessServiceId = ServiceId.createAnyServiceId(jfAccessServiceId);

        // Every row is expected to verify. Each naming form is paired with itself and with its
        // counterpart in both directions, and the wildcard rows do the same.
        return new Object[][]{
                {tokenSupplier(Collections.singletonList(jfrtServiceId.getFormattedName()), null, false, keyPair), jfrtServiceId},
                {tokenSupplier(Collections.singletonList(jfrtServiceId.getFormattedName()), null, false, keyPair), jfartifactoryServiceId},
                {tokenSupplier(Collections.singletonList(jfartifactoryServiceId.getFormattedName()), null, false, keyPair), jfrtServiceId},
                {tokenSupplier(Collections.singletonList(jfartifactoryServiceId.getFormattedName()), null, false, keyPair), jfartifactoryServiceId},
                {tokenSupplier(Collections.singletonList(jfacServiceId.getFormattedName()), null, false, keyPair), jfacServiceId},
                {tokenSupplier(Collections.singletonList(jfacServiceId.getFormattedName()), null, false, keyPair), jfAccessServiceId},
                {tokenSupplier(Collections.singletonList(jfAccessServiceId.getFormattedName()), null, false, keyPair), jfacServiceId},
                {tokenSupplier(Collections.singletonList(jfAccessServiceId.getFormattedName()), null, false, keyPair), jfAccessServiceId},
                // Wildcard audiences
                {tokenSupplier(Collections.singletonList(wildcardJfrtServiceId), null, false, keyPair), jfrtServiceId},
                {tokenSupplier(Collections.singletonList(wildcardJfrtServiceId), null, false, keyPair), jfartifactoryServiceId},
                {tokenSupplier(Collections.singletonList(wildcardJfartifactoryServiceId), null, false, keyPair), jfrtServiceId},
                {tokenSupplier(Collections.singletonList(wildcardJfartifactoryServiceId), null, false, keyPair), jfartifactoryServiceId},
                {tokenSupplier(Collections.singletonList(wildcardJfacServiceId), null, false, keyPair), jfacServiceId},
                {tokenSupplier(Collections.singletonList(wildcardJfacServiceId), null, false, keyPair), jfAccessServiceId},
                {tokenSupplier(Collections.singletonList(wildcardJfAccessServiceId), null, false, keyPair), jfacServiceId},
                {tokenSupplier(Collections.singletonList(wildcardJfAccessServiceId), null, false, keyPair), jfAccessServiceId},

        };
    }

    @DataProvider
    private Object[][] provideVerify() {
        // A fresh key pair that no context trusts, for the row expecting a signature failure.
        KeyPair otherKeyPair = TestUtils.generateKeyPair();

        // This token is revoked as soon as it is built and lives 3601 s. With threshold 3600 it
        // fails; with 3602 it passes before and after revocation, so a lifetime under the
        // threshold is expected to skip the revocation check. Each get() builds a new token.
        Supplier<JwtAccessToken> revokedTokenSupplier = tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), 3601 * 1000L, false, keyPair, true, false);
        // The 3000 ms expiry row passes after revocation because its lifetime is under the
        // threshold, then fails at 3300 as expired. In the 2000 ms token row, the check at 2300
        // fails while the 3000 ms cache entry still exists, so expiry is applied to cached
        // results. In the last row the cache entry expires before 2300, but the token is still
        // valid and under the threshold until 3000 ms.
        return new Object[][]{
                // token, cache, expected, expectedAfterRevoked, revocableExpiryThreshold
                {tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), null, false, keyPair), NULL_CACHE, true, ImmutableList.of(false), 3600L},
                {tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), null, false, otherKeyPair), NULL_CACHE, false, ImmutableList.of(false), 3600L},
                {tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), null, false, hybridKeyPair), NULL_CACHE, true, ImmutableList.of(false), 3600L},
                {tokenSupplier(Collections.singletonList("other-service@4234"), null, false, keyPair), NULL_CACHE, false, ImmutableList.of(false), 3600L},
                // Revoked Token
                {revokedTokenSupplier, NULL_CACHE, false, Collections.emptyList(), 3600L},
                {revokedTokenSupplier, NULL_CACHE, true, ImmutableList.of(true), 3602L},
                // Expired Token
                {tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), -1000L, false, keyPair), NULL_CACHE, false, ImmutableList.of(false), 3600L},
                {tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), 3000L, true, keyPair), NULL_CACHE, true, ImmutableList.of(true, true, true, false), 3600L},
                //      Test Cache
                // valid Cache
                {tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), null, false, keyPair), cacheWithExpiry(3000), true, ImmutableList.of(true, true, true, false), 3600L},
                // Invalid cache due to token expiration time
                {tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), 2000L, true, keyPair), cacheWithExpiry(3000), true, ImmutableList.of(true, true, false), 3600L},
                // Invalid cache due to cache expiration time
                {tokenSupplier(Collections.singletonList(serviceId.getFormattedName()), 3000L, true, keyPair), cacheWithExpiry(2000), true, ImmutableList.of(true, true, true, false), 3600L},
        };
    }

    private static Supplier<Cache<TokenCachedContext, TokenVerifyResult>> cacheWithExpiry(long expiry) {
        // build() runs here, once per call, so each data row gets its own cache instance that
        // tests with the same row don't share.
        return TestUtils.namedSupplierOf(CacheBuilder.newBuilder().expireAfterWrite(expiry, TimeUnit.MILLISECONDS).build(), "cacheWithExpiry(" + expiry + ")");
    }

    /**
     * Maximum size 0 makes the Guava cache keep no entries, so each verify runs all checks. One
     * static instance is shared by every test that uses it.
     */
    private static Supplier<Cache<TokenCachedContext, TokenVerifyResult>> NULL_CACHE = TestUtils.namedSupplierOf(CacheBuilder.newBuilder().maximumSize(0).expireAfterWrite(0, TimeUnit.SECONDS).build(), "NULL_CACHE");

    private Supplier<JwtAccessToken> tokenSupplier(List<String> audience, Long expiry, boolean refreshable, KeyPair keyPair) {
        // The default is a signed JWT that is not revoked at creation.
        return tokenSupplier(audience, expiry, refreshable, keyPair, false, false);
    }

    private Supplier<JwtAccessToken> tokenSupplier(List<String> audience, Long expiry, boolean refreshable, KeyPair keyPair, final boolean revoke, boolean referenceToken) {
        return new Supplier<>() {
            @Override
            public JwtAccessToken get() {
                // A null expiry means no expiration claim; otherwise exp is absolute milliseconds
                // measured from this get() call. For example, -1000 gives a token that is already
                // expired.
                Long exp = expiry == null ? null : System.currentTimeMillis() + expiry;
                // Reference tokens ignore refreshable and keyPair.
                final JwtAccessToken token = referenceToken ? createReferenceToken(audience, exp) :
                        createToken(audience, exp, refreshable, keyPair);
                if (revoke) {
                    // The id was just added by the create method, so removing it leaves the token
                    // unknown to the revocation predicate.
                    revokeToken(token);
                }

                return token;
            }

            @Override
            public String toString() {
                Map<String, Object> data = Maps.newHashMap();
                // Only the expiry goes into this description; audience, key and flags are left
                // out.
                data.put("exp", expiry);

                // The patterns match a backslash followed by r or n, so escaped line breaks in the
                // JSON text are dropped.
                return JsonUtils.getInstance().valueToString(data).replaceAll("\\\\r", "").replaceAll("\\\\n", "");
            }
        };
    }

    private JwtAccessToken createReferenceToken(List<String> audience, Long expiry) {
        // A fixed kid and a random id; the payload is not signed.
        AccessReferenceTokenPayloadImpl.Builder builder = AccessReferenceTokenPayloadImpl.builder().tokenId(UUID.randomUUID().toString()).kid("kid")
                .audience(audience);

        if (expiry != null) {
            builder.expirationTime(expiry);
        }
        // When there is no expiry, 0 is passed to ReferenceToken.createReferenceToken, while the
        // payload carries no expiration time.
        long referenceTokenExpiry = expiry == null ? 0 : expiry;
        JwtAccessToken accessToken = builder.tokenValue(ReferenceToken.createReferenceToken(referenceTokenExpiry).toString())
                .build();
        tokens.add(accessToken.getTokenId());
        return accessToken;
    }

    private JwtAccessToken createToken(List<String> audience, Long expiry, boolean refreshable, KeyPair keyPair) {
        // A random id per call keeps tokens from different get() calls distinct in the tokens set.
        JwtAccessTokenImpl.Builder builder = JwtAccessTokenImpl.builder().tokenId(UUID.randomUUID().toString()).audience(audience);
        if (expiry != null) {
            builder.expirationTime(expiry);
        }

        // A new certificate is made for each token; whether verification passes depends on which
        // certificates the context trusts, not on this one.
        JwtAccessToken accessToken = builder.buildAndSign(keyPair.getPrivate(), TestUtils.createCertificate(keyPair));
        tokens.add(accessToken.getTokenId());
        return accessToken;
    }

    private void revokeToken(JwtAccessToken accessToken) {
        // Removing an id that is not present leaves the set unchanged.
        tokens.remove(accessToken.getTokenId());
    }

    private TokenVerifyContext buildTokenVerifyContext(long revocableExpiryThreshold, ServiceId serviceId) {
        // The server context trusts certificate, accepts the hybrid certificate as optional,
        // checks revocation against tokens, uses a parser returning null, and takes the row's
        // revocable expiry threshold.
        return new ServerTokenVerifyContext(
                serviceId,
                Collections.singletonList(certificate),
                Optional.of(hybridKeyCertificate),
                accessToken -> tokens.contains(accessToken.getTokenId()),
                tokenString -> null,
                0L,
                false,
                revocableExpiryThreshold,
                null,
                null,
                false
            );
    }
}
