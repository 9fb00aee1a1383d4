package org.jalrenor.access.token.migration.v2;

import org.jalrenor.access.token.migration.JwtClaimsConverter;
import org.jalrenor.access.token.migration.JwtMigratableClaims;

/**
 * Copies the value of the 'scope' claim to the 'scp' claim.
 */
public class RenameScopeClaimToScpConverter implements JwtClaimsConverter {
    @Override
    public void convert(JwtMigratableClaims config) {
        // 'scope' is kept. If it is absent, null is written, which leaves no 'scp' claim.
        Object scope = config.getClaimsSetBuilder().build().getClaim("scope");
        config.getClaimsSetBuilder().claim("scp", scope);
    }
}
