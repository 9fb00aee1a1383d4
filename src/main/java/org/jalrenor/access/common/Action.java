package org.jalrenor.access.common;

/**
 * Legacy permission actions. See {@link org.jalrenor.access.common.v2.Action} for the current ones.
 */
public enum Action {
    /**
     * A different type from v2.Action; both declare READ, so the import decides which one is
     * meant.
     */
    READ,
    DEPLOY,
    TRIGGER,
    DISTRIBUTE,
    MANAGE_XRAY_MD
}
