import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.UUID;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.token.verifier.ClientTokenVerifyContext;
import org.jalrenor.access.token.verifier.TokenVerificationManager;
import org.jalrenor.access.util.TokenScopeUtils;

/**
 * Signs an access token with the RSA key of a PKCS#12 keystore, then verifies it for a service id.
 * Usage: AccessTokenExample <keystore.p12> <password> <subject> <scope> <audience> <expiry-seconds> <service-id>
 */
public class AccessTokenExample {

    public static void main(String[] args) throws Exception {
        // Exactly seven arguments are required; exit status 2 reports a usage error before any
        // file is opened.
        if (args.length != 7) {
            System.err.println("usage: AccessTokenExample <keystore.p12> <password> <subject> <scope> <audience> <expiry-seconds> <service-id>");
            System.exit(2);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        // Only the first alias is used, so a store with several entries signs with whichever comes
        // first, and an empty store throws NoSuchElementException.
        String alias = keyStore.aliases().nextElement();
        // The keystore password is reused as the key password.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, args[1].toCharArray());
        Certificate certificate = keyStore.getCertificate(alias);

        // Expiry is in epoch milliseconds: an argument of 3600 adds 3,600,000 ms to the current
        // time.
        JwtAccessToken token = JwtAccessTokenImpl.builder()
                .tokenId(UUID.randomUUID().toString())
                .subject(args[2])
                .scope(TokenScopeUtils.scopeToList(args[3]))
                .audience(List.of(args[4]))
                .expirationTime(System.currentTimeMillis() + Long.parseLong(args[5]) * 1000)
                .buildAndSign(privateKey, certificate);
        System.out.println(token.getTokenValue());

        // No access server here: every token counts as not revoked, no reference token resolves,
        // and there is no fallback.
        ClientTokenVerifyContext context = new ClientTokenVerifyContext(ServiceId.fromFormattedName(args[6]),
                certificate, t -> true, null, reference -> null, 0);
        TokenVerifyResult result = new TokenVerificationManager(null).verify(token.getTokenValue(), context, false);
        System.out.println(result.isSuccessful() ? "verified" : "not verified: " + result.getReason());
    }
}
