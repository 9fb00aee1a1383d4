/*
 * Derives identifiers from keys and certificates by hashing their encoded bytes, and rebuilds an
 * RSA public key from Base64 text.
 */
package org.jalrenor.access.util;

import com.google.common.hash.Hashing;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public abstract class SecurityUtils {

    private SecurityUtils() {

    }

    /**
     * The SHA-1 hex of the encoded key is followed by the algorithm and format names, for example
     * "RSA" and "PKCS#8". That ASCII string is then hashed with SHA-256, giving a 64-character
     * lowercase hex string.
     */
    public static String calcFingerprint(@Nonnull PrivateKey privateKey) {
        String keyId = Hashing.sha1().hashBytes(privateKey.getEncoded()).toString();
        keyId += privateKey.getAlgorithm() + privateKey.getFormat();
        return Hashing.sha256().hashString(keyId, StandardCharsets.US_ASCII).toString();
    }

    /**
     * Returns the raw 20-byte SHA-1 digest of the certificate's encoded form, not hex text. An
     * encoding failure is rethrown as an unchecked IllegalStateException.
     */
    public static byte[] calcThumbprintBytes(@Nonnull Certificate certificate) {
        try {
            return Hashing.sha1().hashBytes(certificate.getEncoded()).asBytes();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException("Failed to calculate the certificate thumbprint.", e);
        }
    }

    /**
     * Same as the SHA-1 thumbprint, but returns the 32-byte SHA-256 digest.
     */
    public static byte[] calcSha256ThumbprintBytes(@Nonnull Certificate certificate) {
        try {
            return Hashing.sha256().hashBytes(certificate.getEncoded()).asBytes();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException("Failed to calculate the certificate SHA256 thumbprint.", e);
        }
    }

    /**
     * The input must be plain Base64 of an X.509 key structure. PEM header lines or line breaks
     * make the basic decoder throw IllegalArgumentException, and only RSA keys are accepted.
     */
    public static PublicKey getPublicKey(String publicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        byte[] publicKeyBytes = Base64.getDecoder().decode(publicKey);
        KeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        return KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
    }
}
