/*
 * Tests that property edits made through EditablePropertiesConfig (add, change, remove) reach a
 * real properties file on save. The saved file always ends at version "3", whether it started at
 * "1", "2" or "3". Each test writes a temporary file with PropertiesTestUtils, opens it through a
 * private subclass, edits, saves and reads the file back. The subclass picks a mocked version by
 * matching the file's ".file.version" value against the mock names. The file is deleted after
 * every test method.
 */
package org.jalrenor.access.migration;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.migration.api.properties.EditablePropertiesConfig;
import org.jalrenor.access.util.PropertiesTestUtils;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class EditablePropertiesConfigTest {

    private static final String PROP_FILE_VERSION = ".file.version";

    private File configFile;
    /**
     * Current version "1" and versions "1", "2", "3": only "3" reports isLatest, all three share
     * this list as allVersions, and only "2" and "3" get stubbed empty converter lists.
     */
    private final List<MigratableConfigVersion> configVersions = createConfigVersions("1", "1", "2", "3");

    @AfterMethod
    public void after() {
        // deleteQuietly neither throws nor fails when the file is null or already gone, so a test
        // that failed before creating its file still cleans up.
        FileUtils.deleteQuietly(configFile);
    }

    @Test
    public void testAddNewProperty() throws Exception {
        // Create a file with version 1
        Properties properties = new Properties();
        properties.setProperty(PROP_FILE_VERSION, "1");
        configFile = PropertiesTestUtils.createPropertiesTestFile(properties);

        EditablePropertiesConfig accessConfiguration = new TestPropertiesConfig(configFile);
        accessConfiguration.setProperty("access.property.new", "value");
        // Loading a version-1 file migrates it to "3", which save then writes.
        accessConfiguration.save();

        // Verify that the property was saved to the configuration with version 3
        Properties props = PropertiesTestUtils.readPropertiesFromFile(configFile);
        assertTrue(props.containsKey("access.property.new"));
        assertEquals(props.getProperty("access.property.new"), "value");
        // The file started at "1" and passed through the empty converters of "2" and "3", so only
        // the version changes besides the new key.
        assertEquals(props.getProperty(PROP_FILE_VERSION), "3");
    }

    @Test
    public void testModifyProperty() throws Exception {
        // Create a file with version 2 and a property
        Properties properties = new Properties();
        // Starting at "2" leaves one step, to "3", before the edit is saved.
        properties.setProperty(PROP_FILE_VERSION, "2");
        properties.setProperty("access.property.update", "old_value");
        configFile = PropertiesTestUtils.createPropertiesTestFile(properties);

        EditablePropertiesConfig accessConfiguration = new TestPropertiesConfig(configFile);
        accessConfiguration.setProperty("access.property.update", "new_value");
        accessConfiguration.save();

        // Verify that the property was saved to the configuration with version 3
        Properties props = PropertiesTestUtils.readPropertiesFromFile(configFile);
        assertTrue(props.containsKey("access.property.update"));
        assertEquals(props.getProperty("access.property.update"), "new_value");
        assertEquals(props.getProperty(PROP_FILE_VERSION), "3");
    }

    @Test
    public void testRemoveProperty() throws Exception {
        // Create a file with version 3 and a property
        Properties properties = new Properties();
        // The file is already at the latest version, so no migration step runs and the version
        // stays "3".
        properties.setProperty(PROP_FILE_VERSION, "3");
        properties.setProperty("access.property.remove", "value");
        configFile = PropertiesTestUtils.createPropertiesTestFile(properties);

        EditablePropertiesConfig accessConfiguration = new TestPropertiesConfig(configFile);
        accessConfiguration.removeProperty("access.property.remove");
        accessConfiguration.save();

        // Verify that the property was removed and the configuration is at version 3
        Properties props = PropertiesTestUtils.readPropertiesFromFile(configFile);
        assertFalse(props.containsKey("access.property.remove"));
        assertEquals(props.getProperty(PROP_FILE_VERSION), "3");
    }

    /**
     * A test extension of EditablePropertiesConfig backed by the mocked config versions
     */
    private class TestPropertiesConfig extends EditablePropertiesConfig {
        TestPropertiesConfig(File configFile) {
            super(configFile);
        }

        @Nonnull
        @Override
        public MigratableConfigVersion getConfigVersion() {
            // The version property name comes from the override below, so this reads the file's
            // ".file.version" value.
            String versionName = getProperty(getVersionPropertyName());

            // get() throws NoSuchElementException when the value matches no mock name, including
            // when the property is missing and versionName is null.
            return configVersions.stream().filter(v -> v.name().equals(versionName)).findFirst().get();
        }

        @Override
        protected String getVersionPropertyName() {
            // Tells the base class which key holds the file version, both for reading it and for
            // writing the migrated version back.
            return PROP_FILE_VERSION;
        }
    }

    /**
     * Builds one mock per name in versions. Each mock's name and getVersionString return that
     * name, only the last mock is latest, and every mock answers allVersions and latestVersion
     * from the one list built here.
     */
    private List<MigratableConfigVersion> createConfigVersions(String currentVersion, String... versions) {
        List<MigratableConfigVersion> configVersions = Lists.newArrayList();
        for (int i = 0; i < versions.length; i++) {
            String v = versions[i];

            MigratableConfigVersion configVersion = mock(MigratableConfigVersion.class);
            when(configVersion.getVersionString()).thenReturn(v);
            // The list is returned while still partly filled, but it is the same object, so
            // callers after the loop see all entries.
            when(configVersion.allVersions()).thenReturn(configVersions);
            when(configVersion.name()).thenReturn(v);
            when(configVersion.isLatest()).thenReturn(i == versions.length - 1);
            // The answer runs at call time, so it yields the final last entry, "3", not the entry
            // that was last while this mock was being built.
            when(configVersion.latestVersion()).thenAnswer(x -> configVersions.get(configVersions.size() - 1));

            // indexOf finds the first match: "1" sits at index 0, so only i = 1 ("2") and i = 2
            // ("3") pass. An unknown currentVersion gives -1, and then every version gets the
            // stub.
            if (Arrays.asList(versions).indexOf(currentVersion) < i) {
                // Only stub (empty) converters for versions after the current version
                when(configVersion.getConverters()).thenReturn(Collections.emptyList());
            }

            configVersions.add(configVersion);
        }

        return configVersions;
    }
}
