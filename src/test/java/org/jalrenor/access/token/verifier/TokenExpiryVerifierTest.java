/*
 * Checks TokenExpiryVerifier against tokens whose expiration time is unset, in the future or in
 * the past, with and without a grace period passed to the constructor. Each case builds a token
 * with JwtAccessTokenImpl's builder and passes it to verify with a mock TokenVerifyContext. It
 * then reads the returned VerifyOption: empty means the token passed, and a present value must be
 * an unsuccessful TokenVerifyResult with reason "expired" that carries the same token. Expiration
 * times are epoch milliseconds taken from System.currentTimeMillis just before the call.
 */
package org.jalrenor.access.token.verifier;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.testng.annotations.Test;

import static org.mockito.Mockito.mock;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

@Slf4j
@Test
public class TokenExpiryVerifierTest {

    /**
     * A token built without an expiration time must not be reported as expired, so no failure is
     * returned.
     */
    public void testNoExpiry() {
        TokenExpiryVerifier verifier = new TokenExpiryVerifier();
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().build();
        // The context is a mock with no stubs, so these cases pass only if the expiry check needs
        // nothing from it beyond Mockito's default answers.
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        VerifyOption<TokenVerifyResult> failureResult = verifier.verify(accessToken, ctx);
        assertFalse(failureResult.isPresent());
    }

    public void testNotExpired() {
        TokenExpiryVerifier verifier = new TokenExpiryVerifier();
        long utcNow = System.currentTimeMillis();
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().expirationTime(utcNow + 1000).build();
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        VerifyOption<TokenVerifyResult> failureResult = verifier.verify(accessToken, ctx);
        assertFalse(failureResult.isPresent());
    }

    public void testExpired() {
        TokenExpiryVerifier verifier = new TokenExpiryVerifier();
        long utcNow = System.currentTimeMillis();
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().expirationTime(utcNow - 1000).build();
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        VerifyOption<TokenVerifyResult> failureResult = verifier.verify(accessToken, ctx);
        assertTrue(failureResult.isPresent());
        assertFalse(failureResult.get().isSuccessful());
        assertEquals(failureResult.get().getReason(), "expired");
        assertEquals(failureResult.get().getAccessToken(), accessToken);

    }

    /**
     * A grace period does not turn a missing expiration time into a failure.
     */
    public void testNoExpiryWithExpiryGrace() {
        TokenExpiryVerifier verifierWithGrace = new TokenExpiryVerifier(10L);

        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().build();
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        VerifyOption<TokenVerifyResult> failureResult = verifierWithGrace.verify(accessToken, ctx);
        assertFalse(failureResult.isPresent());
    }


    /**
     * Taken with testExpiredWithExpiryGrace, these two cases hold only if one grace unit is more
     * than 100 ms and less than 2000 ms: 10 units cover a token 1000 ms past expiry, but 1 unit
     * does not cover 2000 ms.
     */
    public void testNotExpiredWithExpiryGrace() {
        long utcNow = System.currentTimeMillis();
        TokenExpiryVerifier verifierWithGrace = new TokenExpiryVerifier(10L);

        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().expirationTime(utcNow - 1000).build();
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        VerifyOption<TokenVerifyResult> failureResult = verifierWithGrace.verify(accessToken, ctx);
        assertFalse(failureResult.isPresent());
    }

    public void testExpiredWithExpiryGrace() {
        long utcNow = System.currentTimeMillis();
        TokenExpiryVerifier verifierWithGrace = new TokenExpiryVerifier(1L);
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().expirationTime(utcNow - (1000 * 2)).build();
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        VerifyOption<TokenVerifyResult> failureResult = verifierWithGrace.verify(accessToken, ctx);
        assertTrue(failureResult.isPresent());
        assertFalse(failureResult.get().isSuccessful());
        assertEquals(failureResult.get().getReason(), "expired");
        assertEquals(failureResult.get().getAccessToken(), accessToken);

    }

    public void testNotExpiredTokenWithExpiryGrace() {
        long utcNow = System.currentTimeMillis();
        TokenExpiryVerifier verifierWithGrace = new TokenExpiryVerifier(10L);
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().expirationTime(utcNow + 1000).build();
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        VerifyOption<TokenVerifyResult> failureResult = verifierWithGrace.verify(accessToken, ctx);
        assertFalse(failureResult.isPresent());
    }

    @Test
    @SneakyThrows
    public void testExpiredWithLessThanASecondExpiry() {
        TokenExpiryVerifier verifier = new TokenExpiryVerifier();
        long utcNow = System.currentTimeMillis();
        JwtAccessToken accessToken =
                JwtAccessTokenImpl.builder().expirationTime(utcNow - 500).build();
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);

        log.debug("this test depends on time, sometimes it fails");
        // Expiry was set 500 ms in the past, and sleeping one second makes it at least 1500 ms
        // past by the time verify runs, so the outcome depends on wall-clock timing.
        Thread.sleep(1000L);

        VerifyOption<TokenVerifyResult> failureResult = verifier.verify(accessToken, ctx);
        assertTrue(failureResult.isPresent());
        assertFalse(failureResult.get().isSuccessful());
        assertEquals(failureResult.get().getReason(), "expired");
    }
}
