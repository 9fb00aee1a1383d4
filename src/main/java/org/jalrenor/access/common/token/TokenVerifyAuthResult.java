package org.jalrenor.access.common.token;

/**
 * A verify result that also carries the principal the token was authenticated as.
 */
public interface TokenVerifyAuthResult extends TokenVerifyResult {

    /**
     * Object-typed as well; this interface fixes no principal type.
     */
    Object getAccessPrincipal();
}
