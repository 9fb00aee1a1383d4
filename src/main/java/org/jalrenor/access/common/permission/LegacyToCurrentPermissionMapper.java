/*
 * Converts an action from the legacy permission enum to the current Action enum, and throws
 * ActionConversionException when no counterpart exists.
 */
package org.jalrenor.access.common.permission;

import org.jalrenor.access.common.permission.exception.ActionConversionException;
import org.jalrenor.access.common.v2.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface LegacyToCurrentPermissionMapper {
    Logger log = LoggerFactory.getLogger(LegacyToCurrentPermissionMapper.class);

    static Action actionsFromLegacy(org.jalrenor.access.common.Action legacyAction) {
        if (legacyAction == null) {
            log.error("Cannot convert 'null' legacy permission action");
            throw new ActionConversionException("Cannot convert 'null' legacy permission action");
        }
        try {
            // Most legacy actions carry over under the identical name; only the cases listed here
            // are renamed, and two legacy actions both become EXECUTE.
            return switch (legacyAction) {
                // Legacy actions mapping
                case DEPLOY -> Action.WRITE;
                case TRIGGER, DISTRIBUTE -> Action.EXECUTE;
                case MANAGE_XRAY_MD -> Action.SCAN;
                // valueOf throws IllegalArgumentException when the current enum has no constant
                // with this name, and the catch below turns it into ActionConversionException.
                default -> Action.valueOf(legacyAction.name());
            };
        } catch (IllegalArgumentException exception) {
            log.error("Cannot convert legacy permission action: " + legacyAction.name());
            throw new ActionConversionException("Cannot convert legacy permission action");
        }
    }
}
