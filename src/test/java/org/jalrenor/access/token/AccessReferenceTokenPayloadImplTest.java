/*
 * Checks that the payload verifies its signature only against the certificate matching its kid,
 * rejects bare keys, and writes the expected JSON.
 */
package org.jalrenor.access.token;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.crypto.spec.SecretKeySpec;

import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.token.exception.VerifyTokenException;
import org.testng.Assert;
import org.testng.annotations.Test;

public class AccessReferenceTokenPayloadImplTest {

    @Test
    public void testVerifyAndJson() throws Exception {
        KeyPair keyPair = TestUtils.generateKeyPair();
        X509Certificate cert = TestUtils.createCertificate(keyPair);
        // The kid is the unpadded base64url form of the SHA-256 digest of the certificate's DER
        // encoding.
        String kid = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        AccessReferenceTokenPayloadImpl token = AccessReferenceTokenPayloadImpl.builder().tokenId("t1").kid(kid)
                .issuer("iss").subject("sub").audience(List.of("a", "b")).scope(List.of("s1"))
                .issuedAt(5L).expirationTime(9L).extension(Optional.of("ext")).build();

        Assert.assertTrue(token.verify(cert));
        // A fresh certificate from another key pair gives false, while a public key or an HMAC
        // secret key throws VerifyTokenException.
        Assert.assertFalse(token.verify(TestUtils.createCertificate(TestUtils.generateKeyPair())));
        Assert.assertThrows(VerifyTokenException.class, () -> token.verify(keyPair.getPublic()));
        Assert.assertThrows(VerifyTokenException.class, () -> token.verify(new SecretKeySpec(new byte[32], "HmacSHA256")));

        ObjectMapper mapper = new ObjectMapper();
        // Comparing parsed trees ignores field order. The audience and scope lists are expected as
        // their list text, such as "[a, b]", not as JSON arrays.
        Assert.assertEquals(mapper.readTree(token.toJsonString()), mapper.readTree("{\"tokenId\":\"t1\",\"kid\":\"" + kid
                + "\",\"issuer\":\"iss\",\"subject\":\"sub\",\"audience\":\"[a, b]\",\"scope\":\"[s1]\",\"issuedAt\":5,\"expirationTime\":9,\"extension\":\"ext\"}"));
        // An extension never set reads back as an empty string.
        Assert.assertEquals(AccessReferenceTokenPayloadImpl.builder().tokenId("t2").build().getExtension(), "");
    }
}
