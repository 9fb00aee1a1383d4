/*
 * Checks TokenSignatureVerifier by signing tokens with freshly generated key pairs and giving the
 * verifier, through a mocked TokenVerifyContext, the certificates it may check against. A token
 * signed by a key whose certificate is in the list yields an empty VerifyOption, even when that
 * certificate is not first. Otherwise the result asks for fallback and carries an unsuccessful
 * TokenVerifyResult with reason "signature" and the same token.
 */
package org.jalrenor.access.token.verifier;

import com.google.common.collect.ImmutableList;

import java.security.KeyPair;
import java.security.cert.Certificate;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.testng.annotations.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class TokenSignatureVerifierTest {

    private TokenSignatureVerifier verifier = new TokenSignatureVerifier();

    @Test
    public void testGoodSignature() throws Exception {
        KeyPair keyPair = TestUtils.generateKeyPair();
        Certificate certificate = TestUtils.createCertificate(keyPair);
        // The certificate is built from the same key pair, so it holds the public key that matches
        // the signing key.
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().buildAndSign(keyPair.getPrivate(), certificate);
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        when(ctx.getCertificates()).thenReturn(ImmutableList.of(certificate));
        VerifyOption<TokenVerifyResult> failureResult = verifier.verify(accessToken, ctx);
        assertFalse(failureResult.isPresent());
    }

    @Test
    public void testMultipleKeys() throws Exception {
        KeyPair keyPair = TestUtils.generateKeyPair();
        KeyPair keyPair2 = TestUtils.generateKeyPair();
        Certificate certificate = TestUtils.createCertificate(keyPair);
        Certificate certificate2 = TestUtils.createCertificate(keyPair2);
        // The token is signed with the second key, while the context lists the first certificate
        // ahead of the second. Passing therefore shows the verifier does not stop at the first
        // certificate that fails.
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().buildAndSign(keyPair2.getPrivate(), certificate2);
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        when(ctx.getCertificates()).thenReturn(ImmutableList.of(certificate, certificate2));
        VerifyOption<TokenVerifyResult> failureResult = verifier.verify(accessToken, ctx);
        assertFalse(failureResult.isPresent());
    }

    @Test
    public void testBadSignature() throws Exception {
        KeyPair keyPair1 = TestUtils.generateKeyPair();
        KeyPair keyPair2 = TestUtils.generateKeyPair();
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder().buildAndSign(keyPair1.getPrivate(),
                                                                               TestUtils.createCertificate(keyPair1));
        TokenVerifyContext ctx = mock(TokenVerifyContext.class);
        // The only certificate offered belongs to another key pair, so no certificate can verify
        // the signature.
        when(ctx.getCertificates()).thenReturn(ImmutableList.of(TestUtils.createCertificate(keyPair2)));
        VerifyOption<TokenVerifyResult> failureResult = verifier.verify(accessToken, ctx);
        // A signature mismatch is reported through toCallFallback rather than isPresent, and the
        // failure result is still reachable through get.
        assertTrue(failureResult.toCallFallback());
        assertEquals(failureResult.get().getAccessToken(), accessToken);
        assertEquals(failureResult.get().getReason(), "signature");
        assertFalse(failureResult.get().isSuccessful());
    }
}
