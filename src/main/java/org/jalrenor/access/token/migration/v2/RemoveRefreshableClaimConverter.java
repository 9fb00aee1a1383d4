/*
 * Migration step that drops the 'rfr' claim, editing the shared claims builder in place.
 */
package org.jalrenor.access.token.migration.v2;

import org.jalrenor.access.token.migration.JwtClaimsConverter;
import org.jalrenor.access.token.migration.JwtMigratableClaims;

/**
 * Removes the refreshable claim 'rfr'.
 */
public class RemoveRefreshableClaimConverter implements JwtClaimsConverter {
    @Override
    public void convert(JwtMigratableClaims config) {
        // Setting a claim to null on the Nimbus builder removes it.
        config.getClaimsSetBuilder().claim("rfr", null);
    }
}
