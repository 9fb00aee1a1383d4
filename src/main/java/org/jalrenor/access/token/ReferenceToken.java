/*
 * Creates and parses opaque reference tokens. Each token joins a type tag, a version, a ten-digit
 * expiry in epoch seconds and a 27-character random key with colons, then encodes the result as
 * padding-free URL-safe Base64 of exactly 64 characters. createReferenceToken makes a fresh key,
 * fromString checks and splits an encoded token, and toString rebuilds the encoding. getHashed
 * gives a prefixed SHA-256 hex digest of that encoding. isExpired compares the stored expiry with
 * the current clock.
 */
package org.jalrenor.access.token;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceToken {

    private static final Logger log = LoggerFactory.getLogger(ReferenceToken.class);

    private static final String TYPE = "reftkn";

    /**
     * "reftkn" is 6 bytes, two whole 3-byte groups, so its 8 encoded characters are exactly the
     * first 8 characters of every encoded token.
     */
    private static final String ENCODED_REF_TOKEN_PREFIX = Base64.encodeBase64URLSafeString(TYPE.getBytes());

    private static final String VERSION = "01";
    private static final String SEPARATOR = ":";

    private static final int EXPIRY_LENGTH = 10; // 10 digits is enough to represent seconds epoch until the year 2286

    private static final long NO_EXPIRY = 0;
    private static final long MAX_EXPIRY = (long) Math.pow(10, EXPIRY_LENGTH) - 1; // 9,999,999,999 is until the year 2286
    /**
     * Equals 1,000,000,000, the smallest ten-digit number, so every expiring value fills the
     * expiry field without leading zeros.
     */
    private static final long MIN_EXPIRY = (long) Math.pow(10, EXPIRY_LENGTH - 1);
    private static final String NON_EXPIRY_STRING = Strings.repeat("0", EXPIRY_LENGTH); // "0000000000"

    private static final int KEY_LENGTH = 27; // keeps the raw token length a multiple of 3, so the URL safe Base64 has no padding
    /**
     * The 48 are 6 (type) + 2 (version) + 10 (expiry) + 27 (key) + 3 separators; 48 bytes form 16
     * three-byte groups, giving 16 × 4 = 64 characters.
     */
    private static final int ENCODED_REF_TOKEN_LENGTH = 64; // 48 raw characters => B64 => 64 characters
    private static final String HASHED_PREFIX = "SHA256$";

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final String key;
    /**
     * Epoch seconds; zero or negative means the token never expires.
     */
    private final long expirySec;

    private ReferenceToken(String key, long expirySec) {
        this.key = key;
        this.expirySec = expirySec;
    }

    /**
     * Creates a reference token with a random key
     *
     * @param expiryMs in millis, or non-positive for no expiry
     * @return ReferenceToken instance
     */
    public static ReferenceToken createReferenceToken(long expiryMs) {
        // Accepts no expiry (0 or negative) or at least 1,000,000,000,000 ms, so 5000 is rejected;
        // integer division then truncates, turning 1,700,000,000,999 ms into 1,700,000,000 s.
        ArgUtils.requireSatisfies(expiryMs, x -> x >= MIN_EXPIRY * 1000 || !isExpirable(x), "Unexpected expiry in seconds epoch");
        return new ReferenceToken(generateReferenceTokenKey(), convertToValidExpiry(expiryMs / 1000));
    }

    private static long convertToValidExpiry(long expirySec) {
        // Values above 9,999,999,999 are clamped so the expiry field stays ten digits long.
        if (expirySec > MAX_EXPIRY) {
            log.warn("Create reference token with expiry {} that higher than maximum supported, setting the max value instead", expirySec);
            return MAX_EXPIRY;
        }
        return expirySec;
    }

    /**
     * Converts reference token in string into a ReferenceToken object
     *
     * @param referenceTokenString - A reference token
     * @return ReferenceToken instance
     * @throws IllegalArgumentException For all cases where the reference token is invalid
     */
    public static ReferenceToken fromString(String referenceTokenString) throws IllegalArgumentException {
        log.trace("Get reference token from string");

        // A null string, a wrong length or a wrong prefix is rejected here.
        if (isInvalid(referenceTokenString)) {
            throw new IllegalArgumentException("Invalid reference token");
        }

        String decoded = new String(Base64.decodeBase64(referenceTokenString), StandardCharsets.UTF_8);
        // The key holds only letters and digits, so a well-formed token splits into exactly four
        // parts.
        String[] split = decoded.split(":");

        if (split.length != 4) {
            throw new IllegalArgumentException("Invalid reference token struct");
        }

        String type = split[0];
        String version = split[1];
        String expiry = split[2];
        String key = split[3];

        if (!type.equals(TYPE)) {
            throw new IllegalArgumentException("Unsupported type " + type);
        }

        if (!version.equals(VERSION)) {
            throw new IllegalArgumentException("Unsupported version " + version);
        }

        if (expiry.length() != EXPIRY_LENGTH) {
            throw new IllegalArgumentException("Unexpected expiry length " + expiry.length());
        }

        if (key.length() != KEY_LENGTH) {
            throw new IllegalArgumentException("Unexpected key length " + key.length());
        }

        // "0000000000" parses to 0, meaning no expiry; a non-digit expiry throws
        // NumberFormatException, which is itself an IllegalArgumentException.
        return new ReferenceToken(key, Long.parseLong(expiry));
    }

    private static boolean isInvalid(String referenceToken) {
        // A cheap check on length and prefix, made before any decoding.
        return referenceToken == null
                || referenceToken.length() != ENCODED_REF_TOKEN_LENGTH
                || !referenceToken.startsWith(ENCODED_REF_TOKEN_PREFIX);
    }

    @Override
    public String toString() {
        // A token without expiry is written with ten zeros, so fromString reads it back as expiry
        // 0.
        String preEncodeReferenceToken = TYPE + SEPARATOR + VERSION + SEPARATOR + getExpiryAsString() + SEPARATOR + key;
        return Base64.encodeBase64URLSafeString(preEncodeReferenceToken.getBytes(StandardCharsets.UTF_8));
    }

    private String getExpiryAsString() {
        return isExpirable(expirySec) ? Long.toString(expirySec) : NON_EXPIRY_STRING;
    }

    /**
     * Get hash of reference token
     *
     * @return hash
     */
    public String getHashed() {
        // Hashes the encoded form, whose URL-safe Base64 characters are all ASCII; the result is
        // "SHA256$" followed by 64 lowercase hex characters.
        String sha2String = Hashing.sha256()
                .hashString(this.toString(), StandardCharsets.US_ASCII)
                .toString();
        return HASHED_PREFIX + sha2String;
    }

    public boolean isExpired() {
        // The token counts as expired from the expiry second itself onward.
        return isExpirable(expirySec) && Instant.now().getEpochSecond() >= expirySec;
    }

    public long getExpirySec() {
        return expirySec;
    }

    private static boolean isExpirable(long expiry) {
        return expiry > NO_EXPIRY;
    }

    private static String generateReferenceTokenKey() {
        // With range 0 to 0 and both letters and digits enabled, the 27 characters are drawn from
        // ASCII letters and digits only, so the key can never contain the separator.
        return RandomStringUtils.random(KEY_LENGTH, 0, 0, true, true, null, SECURE_RANDOM);
    }
}
