/*
 * Checks that legacy actions map to their current counterparts, DEPLOY to WRITE and READ to READ,
 * and that null is refused with ActionConversionException.
 */
package org.jalrenor.access.common.permission;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.permission.exception.ActionConversionException;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class LegacyToCurrentPermissionMapperTest {

    @DataProvider
    public Object[][] actions() {
        // The legacy and current enums share the simple name Action, so the current one is written
        // fully qualified.
        return new Object[][]{
                {Action.DEPLOY, org.jalrenor.access.common.v2.Action.WRITE},
                {Action.READ, org.jalrenor.access.common.v2.Action.READ}
        };
    }

    @Test(dataProvider = "actions")
    public void testActionsFromLegacy(Action legacy, org.jalrenor.access.common.v2.Action expected) {
        Assert.assertEquals(LegacyToCurrentPermissionMapper.actionsFromLegacy(legacy), expected);
    }

    @Test(expectedExceptions = ActionConversionException.class)
    public void testNullAction() {
        // No result is checked; the test passes only on the expected exception type.
        LegacyToCurrentPermissionMapper.actionsFromLegacy(null);
    }
}
