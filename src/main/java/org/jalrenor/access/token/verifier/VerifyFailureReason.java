/*
 * Enumerates why a token verification failed, pairing each reason with a lowercase text label;
 * valueOfLabel turns such a label back into its constant.
 */
package org.jalrenor.access.token.verifier;

import java.util.Arrays;

public enum VerifyFailureReason {
    NONE("none"),
    AUDIENCE("audience"),
    REVOKED("revoked"),
    SIGNATURE("signature"),
    EXPIRED("expired"),
    PARSE("parse"),
    HYBRID_TOKEN_SIGNATURE("hybrid token signature"),
    NON_PERSISTENCE_HYBRID_TOKEN("unpersisted hybrid token"),
    HYBRID_INTERNAL_SCOPE_TOKEN("internal scope token"),
    HYBRID_SERVICE_TOKEN("service token"),
    ISSUER("issuer");

    private final String label;

    VerifyFailureReason(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Matches labels ignoring case, so "Expired" yields EXPIRED; an unknown label, including null,
     * throws IllegalArgumentException rather than returning null.
     */
    public static VerifyFailureReason valueOfLabel(String label) {
        return Arrays.stream(values())
                .filter(reason -> reason.label.equalsIgnoreCase(label))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException(String.format("invalid token verification failure reason %s", label)));
    }
}
