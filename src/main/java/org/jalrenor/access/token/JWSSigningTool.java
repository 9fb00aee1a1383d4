/*
 * Pairs one JWS algorithm with factories that make a signer from a private key and a verifier from
 * a public key.
 */
package org.jalrenor.access.token;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;

import java.security.PrivateKey;
import java.security.PublicKey;

interface JWSSigningTool {

    JWSAlgorithm getAlgorithm();

    JWSSigner createSigner(PrivateKey privateKey);

    JWSVerifier createVerifier(PublicKey publicKey);
}
