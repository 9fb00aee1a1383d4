/*
 * TestNG cases check VersionUtils.verifyNamingConvention against a private enum whose constant
 * names either match or clash with their version strings. The data providers feed one array per
 * run: the matching set must pass quietly, and each clashing constant must raise
 * IllegalStateException.
 */
package org.jalrenor.access.util;

import java.util.List;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class VersionUtilsTest {

    @Test(dataProvider = "provideValidVersionNames")
    public void testValidNamingConventions(MigratableConfigVersion[] versions) {
        VersionUtils.verifyNamingConvention(versions);
    }

    /**
     * Each invalid constant arrives in its own array, so every one of them must make the check
     * throw on its own.
     */
    @Test(dataProvider = "provideInvalidNamingConventions", expectedExceptions = IllegalStateException.class)
    public void testInValidNamingConventions(MigratableConfigVersion[] versions) {
        VersionUtils.verifyNamingConvention(versions);
    }

    @DataProvider
    public Object[][] provideValidVersionNames() {
        // Both names mirror their string with underscores for dots after the leading v, as v1_0_0
        // for "1.0.0".
        return new Object[][]{
                {new MigratableConfigVersion[]{TestConfigVersion.v1_0_0, TestConfigVersion.v1_0}}
        };
    }

    @DataProvider
    public Object[][] provideInvalidNamingConventions() {
        // v2_0_0 has one part too many for "2.0", v3_0 one too few for "3.0.0", and v_4_0 an extra
        // underscore.
        return new Object[][]{
                {new MigratableConfigVersion[]{TestConfigVersion.v2_0_0}},
                {new MigratableConfigVersion[]{TestConfigVersion.v3_0}},
                {new MigratableConfigVersion[]{TestConfigVersion.v_4_0}}
        };
    }

    private enum TestConfigVersion implements MigratableConfigVersion {
        v1_0_0("1.0.0"), v1_0("1.0"), v2_0_0("2.0"), v3_0("3.0.0"), v_4_0("4.0");

        /**
         * Set once by the constructor and returned unchanged by getVersionString.
         */
        private String versionString;

        TestConfigVersion(String versionString) {
            this.versionString = versionString;
        }

        @Override
        public List<MigratableConfigConverter> getConverters() {
            return null;
        }

        @Override
        public String getVersionString() {
            return this.versionString;
        }

        @Override
        public List<MigratableConfigVersion> allVersions() {
            return null;
        }
    }

}
