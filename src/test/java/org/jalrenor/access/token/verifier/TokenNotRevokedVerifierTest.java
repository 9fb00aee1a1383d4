/*
 * Runs TokenNotRevokedVerifier over the rows from provideTokenSpec, which vary expiration time,
 * revocation state, the context's revocable-expiry threshold and scope. For each row, a mock
 * TokenVerifyContext answers the revocation lookup and the threshold. A queue appender, attached
 * to the verifier's logback logger only while verify runs, records what it logs. The test then
 * checks the result, whether the revocation lookup happened, and whether a federation warning or
 * error was logged. A present result is a failure with reason "revoked".
 */
package org.jalrenor.access.token.verifier;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.util.ConcurrentQueueAppender;
import org.jalrenor.access.util.TokenRevocationUtils;
import org.jalrenor.common.ClockUtils;
import org.slf4j.LoggerFactory;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class TokenNotRevokedVerifierTest {

    private final TokenNotRevokedVerifier verifier = new TokenNotRevokedVerifier();

    @Test(dataProvider = "provideTokenSpec")
    public void testVerify(Long expiry, Long issuedAt, Boolean exists, long revocableExpiryThreshold, boolean shouldVerifyCheck,
                           boolean expectedVerified, String scope) {

        // Arrange
        JwtAccessTokenImpl.Builder builder = JwtAccessTokenImpl.builder().tokenId("token-id");
        Optional.ofNullable(expiry).ifPresent(builder::expirationTime);
        Optional.ofNullable(issuedAt).ifPresent(builder::issuedAt);
        builder.scope(Collections.singletonList(scope));
        JwtAccessToken accessToken = builder.build();
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        // When the revocation column is null, the lookup stays unstubbed and the mock answers
        // false. Otherwise tokenRevoked returns the opposite of exists, so false in that column
        // means the token was revoked.
        if (exists != null) {
            when(ctx.tokenRevoked(accessToken)).thenReturn(!exists);
        }
        when(ctx.getRevocableExpiryThreshold()).thenReturn(revocableExpiryThreshold);

        Logger checkLogger = (Logger) LoggerFactory.getLogger(TokenNotRevokedVerifier.class);
        ConcurrentQueueAppender<ILoggingEvent> queueAppender = new ConcurrentQueueAppender<>();
        queueAppender.start();
        // The saved level is restored and the appender detached after verify, so the forced WARN
        // level and the capture do not leak into other tests. Logback's getLevel can be null, and
        // setting null again restores inheritance from the parent logger.
        Level previousLevel = checkLogger.getLevel();
        checkLogger.setLevel(Level.WARN);

        checkLogger.addAppender(queueAppender);

        // Act
        VerifyOption<TokenVerifyResult> failureResult = verifier.verify(accessToken, ctx);
        checkLogger.detachAppender(queueAppender);
        checkLogger.setLevel(previousLevel);

        // Assert
        assertEquals(failureResult.isPresent(), !expectedVerified);
        if (failureResult.isPresent()) {
            assertFalse(failureResult.get().isSuccessful());
            assertEquals(failureResult.get().getAccessToken(), accessToken);
            assertEquals(failureResult.get().getReason(), "revoked");
        }
        if (shouldVerifyCheck) {
            // Mockito's verify without a mode requires exactly one tokenRevoked call with this
            // token.
            verify(ctx).tokenRevoked(accessToken);
        }

        // The expected-log condition reuses TokenRevocationUtils.isRevocableByExpiry with the
        // threshold converted from seconds to milliseconds, so the context's threshold is read as
        // seconds; for example, 3600 becomes 3600000 ms.
        if (accessToken.getScope().contains("internal-federation") &&
                TokenRevocationUtils.isRevocableByExpiry(
                        accessToken.getExpirationTime(),
                        accessToken.getIssuedAt(),
                        TimeUnit.SECONDS.toMillis(revocableExpiryThreshold)
                )) {

            // With no expiration time an ERROR about missing expiry is expected; otherwise a WARN
            // asking for a higher threshold is expected.
            assertTrue(queueAppender.list.stream().anyMatch(l ->
                    l.getLevel().equals(accessToken.getExpirationTime() == null ? Level.ERROR : Level.WARN) &&
                            l.getMessage().contains(accessToken.getExpirationTime() == null ?
                                    "Federation tokens must have expiry set" :
                                    "Set revocable-expiry-threshold above")));
        } else {
            assertFalse(queueAppender.list.stream().anyMatch(l ->
                    l.getLevel().isGreaterOrEqual(Level.WARN) && l.getMessage().contains("Federation token")));
        }
    }

    @DataProvider
    private static Object[][] provideTokenSpec() {
        // Expiry           Issued At       Revocation          Revocable expiry        Expected Check      Expected Verified   Scope
        final long issuedAt = ClockUtils.epochMillis();
        // With a 3600-second threshold, these expirations give tokens lifetimes of 3599 s and 3601
        // s after issuedAt, one second either side of the limit.
        long lessThanRevocableExpiry = issuedAt + 1000 * 60 * 60 - 1000; // 1000 is 1 second in milliseconds
        long moreThatRevocableExpiry = issuedAt + 1000 * 60 * 60 + 1000; // 1000 is 1 second in milliseconds

        // Rows with a lifetime under the threshold, or with an expiry 1 ms after the epoch, expect
        // no revocation lookup and pass. Rows without expiry or above the threshold expect the
        // lookup and fail when revocation is false. A threshold of -1 still expects the lookup for
        // tokens without expiry.
        return new Object[][]{
                {1L,                    issuedAt,       null,   3600L,      false,      true, "-"},
                {null,                  issuedAt,       false,  3600L,      true,       false, "-"},
                {null,                  issuedAt,       true,   3600L,      true,       true, "-"},
                {moreThatRevocableExpiry, issuedAt,       false,  3600L,      true,       false, "-"}, // diff is > revocable threshold

                {lessThanRevocableExpiry, issuedAt,       false,  3600L,      false,      true, "-"},
                {1L,                    issuedAt,       null,   -1L,        false,      true, "-"},
                {null,                  issuedAt,       false,  -1L,        true,       false, "-"},
                {null,                  issuedAt,       true,   -1L,        true,       true, "-"},

                {null,                  issuedAt,       false,  3600L,      true,       false, "internal-federation"}, // never expire source
                {moreThatRevocableExpiry, issuedAt,       false,  3600L,      true,       false, "internal-federation"},
                {lessThanRevocableExpiry, issuedAt,       false,  3600L,      false,      true, "internal-federation"},
        };
    }
}
