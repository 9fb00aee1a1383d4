/*
 * Implements JWSSigningTool as an enum in which each constant fixes its algorithm through the
 * constructor and overrides both factory methods. RS256 is the only constant, and it produces RSA
 * signers and verifiers.
 */
package org.jalrenor.access.token;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Mapping for {@link JWSAlgorithm} to the relevant signer and verifier.
 */
enum JWSSigningTools implements JWSSigningTool {
    RS256(JWSAlgorithm.RS256) {
        @Override
        public JWSSigner createSigner(PrivateKey privateKey) {
            return new RSASSASigner(privateKey, true);
        }

        @Override
        public JWSVerifier createVerifier(PublicKey publicKey) {
            // The cast needs an RSA key, and any other PublicKey type throws ClassCastException
            // here.
            return new RSASSAVerifier((RSAPublicKey) publicKey);
        }
    };

    private final JWSAlgorithm algorithm;

    /**
     * Initialize JWSSigningTools.
     *
     * @param algorithm {@link JWSAlgorithm}
     */
    JWSSigningTools(JWSAlgorithm algorithm) {
        // getAlgorithm returns this unchanged, so RS256 reports JWSAlgorithm.RS256.
        this.algorithm = algorithm;
    }

    @Override
    public JWSAlgorithm getAlgorithm() {
        return algorithm;
    }
}
