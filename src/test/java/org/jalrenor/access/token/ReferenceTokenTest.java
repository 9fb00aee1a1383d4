/*
 * Checks that reference tokens, URL-safe Base64 text of "type:version:expiry:key", are parsed,
 * hashed, checked for expiry and created correctly. Most tests build the plain string from the
 * constants below, encode it, and pass it to ReferenceToken.fromString. They then check that
 * toString gives back the same encoded text, along with the expiry seconds, hash or expired state.
 * Malformed inputs must throw IllegalArgumentException whose message contains a given fragment.
 * Creation tests go from epoch milliseconds to a token and back through fromString.
 */
package org.jalrenor.access.token;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.apache.commons.codec.binary.Base64;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.fest.assertions.Assertions.assertThat;

public class ReferenceTokenTest {
    private static final Logger log = LoggerFactory.getLogger(ReferenceTokenTest.class);
    /**
     * A valid plain token joins TYPE, VERSION, a ten-digit expiry and a KEY_LENGTH key with
     * SEPARATOR; every test input is built from these constants.
     */
    private static final String TYPE = "reftkn";
    private static final String VERSION = "01";
    private static final String SEPARATOR = ":";
    private static final int KEY_LENGTH = 27;
    /**
     * Evaluated once when the class loads, so all tests and data providers share this instant; for
     * present-day times it has ten digits, matching EXPIRY_LENGTH.
     */
    private static final long EXPIRY = Instant.now().getEpochSecond();
    /**
     * Used to build the all-zero expiry string that stands for "no expiry".
     */
    private static final int EXPIRY_LENGTH = 10;
    /**
     * Prepended to the hex SHA-256 digest by the hashing helper below.
     */
    private static final String HASHED_PREFIX = "SHA256$";

    /**
     * Each row gives a case name, the input to fromString, and a fragment the exception message
     * must contain.
     */
    @DataProvider
    public static Object[][] invalidReferenceToken() {
        // Most cases keep the total length of a valid token so that only one rule is broken. "No
        // reference type" drops "reftkn:" and adds its 7 characters to the key. "Unsupported type"
        // makes the type "reftkn/" and shortens the key by one. "Unexpected expiry length" divides
        // the expiry by 10, which drops a digit, and adds one to the key. "Unexpected key length"
        // uses 26 key characters plus a trailing separator, which gives four separators.
        return new Object[][]{
                {"Empty reference token", "", "Invalid reference token"},
                {"Null reference token", null, "Invalid reference token"},
                {
                        "No reference type",
                        Base64.encodeBase64URLSafeString(
                                (VERSION + SEPARATOR
                                        + EXPIRY + SEPARATOR
                                        + Strings.repeat("a", KEY_LENGTH + (TYPE + SEPARATOR).length()))
                                        .getBytes()),
                        "Invalid reference token"
                },

                {
                        "Wrong separators",
                        Base64.encodeBase64URLSafeString(
                                (TYPE + "/" + VERSION
                                        + "/" + EXPIRY
                                        + "/" + Strings.repeat("a", KEY_LENGTH))
                                        .getBytes()),
                        "Invalid reference token struct"
                },

                {
                        "Unsupported type",
                        Base64.encodeBase64URLSafeString(
                                (TYPE + "/" + SEPARATOR
                                        + VERSION + SEPARATOR
                                        + EXPIRY + SEPARATOR
                                        + Strings.repeat("a", KEY_LENGTH - "/".length()))
                                        .getBytes()),
                        "Unsupported type"
                },

                {
                        "Unsupported version",
                        Base64.encodeBase64URLSafeString(
                                (TYPE + SEPARATOR
                                        + "02" + SEPARATOR
                                        + EXPIRY + SEPARATOR
                                        + Strings.repeat("a", KEY_LENGTH))
                                        .getBytes()),
                        "Unsupported version"
                },
                {
                        "Unexpected expiry length",
                        Base64.encodeBase64URLSafeString(
                                (TYPE + SEPARATOR
                                        + VERSION + SEPARATOR
                                        + EXPIRY / 10 + SEPARATOR
                                        + Strings.repeat("a", KEY_LENGTH + 1))
                                        .getBytes()),
                        "Unexpected expiry length"
                },

                {
                        "Unexpected key length",
                        Base64.encodeBase64URLSafeString(
                                (TYPE + SEPARATOR
                                        + VERSION + SEPARATOR
                                        + EXPIRY + SEPARATOR
                                        + Strings.repeat("a", KEY_LENGTH - SEPARATOR.length())
                                        + SEPARATOR)
                                        .getBytes()),
                        "Unexpected key length"
                },
        };
    }

    @Test(dataProvider = "invalidReferenceToken", expectedExceptions = IllegalArgumentException.class)
    public void testGetTokenByReferenceInvalid(String testName, String refTokenString,
                                               String exceptionMessage) {
        log.debug("Test name: " + testName);
        // TestNG's expectedExceptions only checks the exception type, so the message is checked
        // here. The exception is then rethrown so the test still passes. If fromString returns
        // normally, the test fails because no exception was thrown.
        try {
            ReferenceToken.fromString(refTokenString);
        } catch (IllegalArgumentException e) {
            assertThat(e.getMessage()).contains(exceptionMessage);
            throw e;
        }
    }

    @Test
    public void testReferenceTokenFromString(){
        String key = Strings.repeat("a", KEY_LENGTH);
        // The plain form is 6+1+2+1+10+1+27 = 48 bytes; URL-safe Base64 of 48 bytes is exactly 64
        // characters with no padding.
        String refTokenString = TYPE + SEPARATOR
                + VERSION + SEPARATOR
                + EXPIRY + SEPARATOR
                + key;
        String encodedReferenceTokenString = Base64.encodeBase64URLSafeString((
                refTokenString)
                .getBytes(StandardCharsets.UTF_8));
        ReferenceToken referenceToken = ReferenceToken.fromString(encodedReferenceTokenString);
        // Parsing keeps the encoded form, so toString returns the input unchanged.
        assertThat(referenceToken.toString()).isEqualTo(encodedReferenceTokenString);
        assertThat(referenceToken.getExpirySec()).isEqualTo(EXPIRY);
    }

    @Test
    public void testReferenceTokenFromStringNoExpiry(){
        String key = Strings.repeat("a", KEY_LENGTH);
        // Ten zeros keep the expiry field at its fixed width while parsing to 0, which the expiry
        // data set treats as never expired.
        String noExpiry = Strings.repeat("0", EXPIRY_LENGTH);
        String refTokenString = TYPE + SEPARATOR
                + VERSION + SEPARATOR
                + noExpiry + SEPARATOR
                + key;
        String encodedReferenceTokenString = Base64.encodeBase64URLSafeString((
                refTokenString)
                .getBytes(StandardCharsets.UTF_8));
        ReferenceToken referenceToken = ReferenceToken.fromString(encodedReferenceTokenString);
        assertThat(referenceToken.toString()).isEqualTo(encodedReferenceTokenString);
        assertThat(referenceToken.getExpirySec()).isEqualTo(0L);
    }

    @Test
    public void testHashReferenceToken(){
        String key = Strings.repeat("a", KEY_LENGTH);
        String refTokenString = TYPE + SEPARATOR
                + VERSION + SEPARATOR
                + EXPIRY + SEPARATOR
                + key;
        String encodedReferenceTokenString = Base64.encodeBase64URLSafeString((
                refTokenString)
                .getBytes(StandardCharsets.UTF_8));
        ReferenceToken referenceToken = ReferenceToken.fromString(encodedReferenceTokenString);
        // The hash is taken over the encoded token text, not the decoded bytes, with the prefix
        // added.
        assertThat(referenceToken.getHashed()).isEqualTo(HashReferenceToken(encodedReferenceTokenString));
    }

    @DataProvider
    public static Object[][] expiry() {
        // A zero expiry means not expired. EXPIRY plus or minus 1000 seconds puts the expiry well
        // in the future or the past, so the result does not change with how long the run takes
        // after EXPIRY was read.
        return new Object[][]{
                {Strings.repeat("0", EXPIRY_LENGTH), false},
                {String.valueOf(EXPIRY + 1000), false},
                {String.valueOf(EXPIRY - 1000), true}
        };
    }

    @Test(dataProvider = "expiry")
    public void testReferenceTokenExpiry(String expiry, boolean isExpired){
        String key = Strings.repeat("a", KEY_LENGTH);
        String refTokenString = TYPE + SEPARATOR
                + VERSION + SEPARATOR
                + expiry + SEPARATOR
                + key;
        String encodedReferenceTokenString = Base64.encodeBase64URLSafeString((
                refTokenString)
                .getBytes(StandardCharsets.UTF_8));
        ReferenceToken referenceToken = ReferenceToken.fromString(encodedReferenceTokenString);
        assertThat(referenceToken.isExpired()).isEqualTo(isExpired);
    }

    private String HashReferenceToken (String referenceToken) {
        // The URL-safe Base64 alphabet is all ASCII, so US_ASCII encodes the token losslessly; the
        // digest is rendered as lowercase hex.
        String sha2String = Hashing.sha256().hashString(referenceToken, StandardCharsets.US_ASCII).toString();
        return HASHED_PREFIX + sha2String;
    }

    /**
     * The regexp must match the whole message. An input of 100 ms is rejected rather than
     * truncated to 0 seconds.
     */
    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Unexpected expiry in seconds epoch")
    public void testCreateReferenceTokenWithInvalidExpiry() {
        ReferenceToken.createReferenceToken(100L);
    }

    @DataProvider
    public static Object[][] referenceTokenExpiry() {
        // Each row gives input milliseconds, expected expiry seconds and whether the token counts
        // as expired. Milliseconds are truncated by dividing by 1000: 1234567890123 becomes
        // 1234567890, which is in the past. 12345678901234 would be the 11-digit 12345678901, so
        // it is expected to be capped at 9999999999, the largest ten-digit value, and not expired.
        // Zero stays 0 and never expires.
        long now = ClockUtils.epochMillis();
        // A 30-second margin either side of now keeps the past and future cases stable during the
        // run.
        long future = now + 30_000L;
        long past = now - 30_000L;
        return new Object[][]{
                {0L, 0L, false},
                {1234567890123L, 1234567890L, true},
                {12345678901234L, 9999999999L, false},
                {past, past / 1000, true},
                {future, future / 1000, false}
        };
    }

    @Test(dataProvider = "referenceTokenExpiry")
    public void testCreateReferenceToken(long expiryMs, long expectedExpirySec, boolean isExpired) {
        ReferenceToken referenceToken = ReferenceToken.createReferenceToken(expiryMs);
        // The six bytes of "reftkn" encode to exactly eight Base64 characters, so this prefix does
        // not depend on the bytes that follow.
        assertThat(referenceToken.toString()).startsWith("cmVmdGtu");// base64 prefix for reftkn
        // As with a parsed token, 48 plain bytes encode to 64 characters; this also confirms that
        // the expiry is written as ten digits.
        assertThat(referenceToken.toString()).hasSize(64);
        assertThat(referenceToken.getExpirySec()).isEqualTo(expectedExpirySec);
        assertThat(referenceToken.isExpired()).isEqualTo(isExpired);

        // A created token must parse back to the same text.
        ReferenceToken recreateReferenceToken = ReferenceToken.fromString(referenceToken.toString());
        assertThat(recreateReferenceToken.toString()).isEqualTo(referenceToken.toString());
    }
}
