package org.jalrenor.access.util;

import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.ssl.SignedCertificateBuilder;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class SecurityUtilsTest {
    private KeyPair keyPairA;
    private KeyPair keyPairB;
    private Certificate certA;

    @BeforeClass
    public void setup() throws Exception {
        keyPairA = JFrogCryptoHelper.generateKeyPair(2048);
        keyPairB = JFrogCryptoHelper.generateKeyPair(2048);

        X509Certificate x509Certificate = SignedCertificateBuilder.builder()
                .iss("test").issPrivateKey(keyPairA.getPrivate())
                .sub("test").subPublicKey(keyPairA.getPublic())
                .serialNumber(BigInteger.ONE).expireIn(System.currentTimeMillis() + 10000L)
                .certVersion(0).buildX509Certificate();

        certA = CertificateFactory.getInstance("")
                .generateCertificate(new ByteArrayInputStream(x509Certificate.getEncoded()));
    }

    @Test
    public void ensurePrivatePublicKeysMatchesTest() {

        // keyPairA and keyPairB are both matching keyPairs
        EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(keyPairA);
        EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(keyPairB);
    }

    @Test(expectedExceptions = IllegalStateException.class, expectedExceptionsMessageRegExp = "Provided private key and certificate do not match.*")
    public void ensurePrivatePublicKeysDoesNotTest() {
        // createing two non-matching KeyPairs from the original keyPairA and keyPairB
        KeyPair nonMatchesKeys = new KeyPair(keyPairA.getPublic(), keyPairB.getPrivate());

        EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(nonMatchesKeys);
    }

    @Test(expectedExceptions = IllegalStateException.class, expectedExceptionsMessageRegExp = "Provided private key and certificate do not match.*")
    public void ensurePrivatePublicKeysDoesNotTest2() {
        // createing two non-matching KeyPairs from the original keyPairA and keyPairB
        KeyPair nonMatchesKeys1 = new KeyPair(keyPairB.getPublic(), keyPairA.getPrivate());

        EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(nonMatchesKeys1);
    }

    @Test
    public void testCalcPrivateKeyFingerprint() {
        String fingerprint = SecurityUtils.calcFingerprint(keyPairA.getPrivate());

        String sha1 = Hashing.sha1().hashBytes(keyPairA.getPrivate().getEncoded()).toString();
        String sha2 = Hashing.sha256().hashBytes(keyPairA.getPrivate().getEncoded()).toString();
        String md5 = Hashing.md5().hashBytes(keyPairA.getPrivate().getEncoded()).toString();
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
