/*
 * Checks the key fingerprint and certificate thumbprint helpers against digests computed
 * independently with Guava. setup builds one key pair and a certificate for it, shared by all
 * tests. Thumbprints must equal the plain SHA-1 or SHA-256 of the certificate's encoding. The
 * private-key fingerprint must differ from the SHA-1, SHA-256 and MD5 of the key's encoding, yet
 * stay the same across calls.
 */
package org.jalrenor.access.util;

import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.jalrenor.access.test.TestUtils;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class SecurityUtilsTest {
    private KeyPair keyPairA;
    private Certificate certA;

    @BeforeClass
    public void setup() throws Exception {
        keyPairA = TestUtils.generateKeyPair();
        X509Certificate x509Certificate = TestUtils.createCertificate(keyPairA);

        // Parses the DER encoding back through the platform X.509 factory, so certA is a
        // Certificate produced by the standard provider rather than the object TestUtils returned.
        certA = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(x509Certificate.getEncoded()));
    }

    @Test
    public void testCalcPrivateKeyFingerprint() {
        String fingerprint = SecurityUtils.calcFingerprint(keyPairA.getPrivate());

        String sha1 = Hashing.sha1().hashBytes(keyPairA.getPrivate().getEncoded()).toString();
        String sha2 = Hashing.sha256().hashBytes(keyPairA.getPrivate().getEncoded()).toString();
        String md5 = Hashing.md5().hashBytes(keyPairA.getPrivate().getEncoded()).toString();
        // Guava's toString gives lowercase hex digests of the encoded key; the fingerprint must
        // match none of them.
        Assert.assertNotEquals(fingerprint, sha1);
        Assert.assertNotEquals(fingerprint, sha2);
        Assert.assertNotEquals(fingerprint, md5);

        String fingerprint2 = SecurityUtils.calcFingerprint(keyPairA.getPrivate());
        Assert.assertEquals(fingerprint2, fingerprint);
    }

    @Test
    public void testCalcCertThumbprint() throws Exception {
        byte[] thumbprint = SecurityUtils.calcThumbprintBytes(certA);
        byte[] sha1 = Hashing.sha1().hashBytes(certA.getEncoded()).asBytes();
        Assert.assertEquals(thumbprint, sha1);
    }

    @Test
    public void testCalcCertSha256Thumbprint() throws Exception {
        byte[] thumbprint = SecurityUtils.calcSha256ThumbprintBytes(certA);
        byte[] sha2 = Hashing.sha256().hashBytes(certA.getEncoded()).asBytes();
        Assert.assertEquals(thumbprint, sha2);
    }
}
