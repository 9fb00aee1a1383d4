/*
 * Exercises FileConfigBase through a small enum of typed keys and a concrete subclass backed by a
 * properties file in a per-class test directory. The tests cover enum defaults when no file
 * exists, values read from an existing file, values set through setValue or setProperties and
 * written back to the file, and system properties named with a run-unique prefix. Each method
 * starts with an empty directory and ends with every prefixed system property removed, so no state
 * leaks into the next test. A last case checks that construction fails when the default key list
 * is null.
 */
package org.jalrenor.access.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.test.TestUtils;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test
public class ConfigBaseTest {

    /**
     * The class name plus the start time in milliseconds, so these properties are unlikely to
     * clash with ones set by other classes or earlier runs.
     */
    static final String SYS_PROP_PREFIX = ConfigBaseTest.class.getName() + "." + System.currentTimeMillis() + ".";
    private File testDir;

    @BeforeClass
    public void setupClass() throws Exception {
        // Created once for the class; setup empties it before each method, so no config.properties
        // survives between tests.
        testDir = TestUtils.createCleanTestDir(getClass());
    }

    @BeforeMethod
    public void setup() throws Exception {
        TestUtils.cleanDir(testDir);
    }

    @AfterMethod
    public void cleanup() throws Exception {
        // Matching keys are collected into a list first, because clearing properties while
        // streaming over the live key set could throw ConcurrentModificationException.
        System.getProperties().keySet().stream()
                .map(String::valueOf)
                .filter(key -> key.startsWith(SYS_PROP_PREFIX))
                .collect(Collectors.toList())
                .forEach(System::clearProperty);
    }

    /**
     * No file exists here, so each getter returns the enum default, including Long.MAX_VALUE,
     * which would not fit in an int.
     */
    public void testGetDefaultValues() throws Exception {
        File configFile = new File(testDir, "config.properties");
        ConfigBaseImpl config = new ConfigBaseImpl(configFile, SYS_PROP_PREFIX);

        Assert.assertEquals(config.getInt(ConfigKeyImpl.intKey), 1);
        Assert.assertEquals(config.getLong(ConfigKeyImpl.longKey), Long.MAX_VALUE);
        Assert.assertEquals(config.getFloat(ConfigKeyImpl.floatKey), 3.1415f);
        Assert.assertEquals(config.getDouble(ConfigKeyImpl.doubleKey), 1.618);
        Assert.assertEquals(config.getBoolean(ConfigKeyImpl.booleanKey), true);
        Assert.assertEquals(config.getString(ConfigKeyImpl.stringKey), "hello");
    }

    public void testGetCustomDefinedValues() throws Exception {
        File configFile = new File(testDir, "config.properties");
        Properties configProps = new Properties();
        configProps.setProperty(ConfigKeyImpl.intKey.getKey(), "26");
        configProps.setProperty(ConfigKeyImpl.longKey.getKey(), "1980");
        configProps.setProperty(ConfigKeyImpl.floatKey.getKey(), "0.3333");
        configProps.setProperty(ConfigKeyImpl.doubleKey.getKey(), "0.6666");
        configProps.setProperty(ConfigKeyImpl.booleanKey.getKey(), "false");
        configProps.setProperty(ConfigKeyImpl.stringKey.getKey(), "world");
        // The file is written before construction, so these values are read at load time and
        // replace the defaults.
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            configProps.store(fos, null);
        }
        ConfigBaseImpl config = new ConfigBaseImpl(configFile, SYS_PROP_PREFIX);

        Assert.assertEquals(config.getInt(ConfigKeyImpl.intKey), 26);
        Assert.assertEquals(config.getLong(ConfigKeyImpl.longKey), 1980L);
        Assert.assertEquals(config.getFloat(ConfigKeyImpl.floatKey), 0.3333f);
        Assert.assertEquals(config.getDouble(ConfigKeyImpl.doubleKey), 0.6666);
        Assert.assertEquals(config.getBoolean(ConfigKeyImpl.booleanKey), false);
        Assert.assertEquals(config.getString(ConfigKeyImpl.stringKey), "world");

        // hasValue takes the raw key string, and a key never defined reports false.
        Assert.assertTrue(config.hasValue(ConfigKeyImpl.intKey.key));
        Assert.assertFalse(config.hasValue("nope"));
    }

    public void testSetConfigValues() throws Exception {
        File configFile = new File(testDir, "config.properties");
        ConfigBaseImpl config = new ConfigBaseImpl(configFile, SYS_PROP_PREFIX);

        // Each setValue is read back at once; the file check at the end proves the values were
        // also persisted.
        config.setValue(ConfigKeyImpl.intKey, 26);
        Assert.assertEquals(config.getInt(ConfigKeyImpl.intKey), 26);

        config.setValue(ConfigKeyImpl.longKey, 1980L);
        Assert.assertEquals(config.getLong(ConfigKeyImpl.longKey), 1980L);

        config.setValue(ConfigKeyImpl.floatKey, 0.3333f);
        Assert.assertEquals(config.getFloat(ConfigKeyImpl.floatKey), 0.3333f);

        config.setValue(ConfigKeyImpl.doubleKey, 0.6666);
        Assert.assertEquals(config.getDouble(ConfigKeyImpl.doubleKey), 0.6666);

        config.setValue(ConfigKeyImpl.booleanKey, false);
        Assert.assertEquals(config.getBoolean(ConfigKeyImpl.booleanKey), false);

        config.setValue(ConfigKeyImpl.stringKey, "world");
        Assert.assertEquals(config.get(ConfigKeyImpl.stringKey), "world");
        Assert.assertEquals(config.getString(ConfigKeyImpl.stringKey), "world");

        // Assert values are correctly saved to file
        Properties configProps = new Properties();
        try (FileInputStream fis = new FileInputStream(configFile)) {
            configProps.load(fis);
        }
        // Values are stored as text, e.g. the float 0.3333f is read back as 0.3333 and the long
        // 1980L as 1980.
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.intKey.getKey()), "26");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.longKey.getKey()), "1980");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.floatKey.getKey()), "0.3333");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.doubleKey.getKey()), "0.6666");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.booleanKey.getKey()), "false");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.stringKey.getKey()), "world");
    }

    public void testSystemPropertyDefinedValues() throws Exception {
        File configFile = new File(testDir, "config.properties");
        // Property names are the prefix followed by the key, and no file is written, so the values
        // can only come from system properties; cleanup removes them afterwards.
        System.setProperty(SYS_PROP_PREFIX + ConfigKeyImpl.intKey.getKey(), "26");
        System.setProperty(SYS_PROP_PREFIX + ConfigKeyImpl.longKey.getKey(), "1980");
        System.setProperty(SYS_PROP_PREFIX + ConfigKeyImpl.floatKey.getKey(), "0.3333");
        System.setProperty(SYS_PROP_PREFIX + ConfigKeyImpl.doubleKey.getKey(), "0.6666");
        System.setProperty(SYS_PROP_PREFIX + ConfigKeyImpl.booleanKey.getKey(), "false");
        System.setProperty(SYS_PROP_PREFIX + ConfigKeyImpl.stringKey.getKey(), "world");
        ConfigBaseImpl config = new ConfigBaseImpl(configFile, SYS_PROP_PREFIX);

        Assert.assertEquals(config.getInt(ConfigKeyImpl.intKey), 26);
        Assert.assertEquals(config.getLong(ConfigKeyImpl.longKey), 1980L);
        Assert.assertEquals(config.getFloat(ConfigKeyImpl.floatKey), 0.3333f);
        Assert.assertEquals(config.getDouble(ConfigKeyImpl.doubleKey), 0.6666);
        Assert.assertEquals(config.getBoolean(ConfigKeyImpl.booleanKey), false);
        Assert.assertEquals(config.getString(ConfigKeyImpl.stringKey), "world");
    }

    public void testSetProperties() throws Exception {
        File configFile = new File(testDir, "config.properties");
        Properties configProps = new Properties();
        configProps.setProperty(ConfigKeyImpl.intKey.getKey(), "26");
        configProps.setProperty(ConfigKeyImpl.longKey.getKey(), "1980");
        configProps.setProperty(ConfigKeyImpl.floatKey.getKey(), "0.3333");
        configProps.setProperty(ConfigKeyImpl.doubleKey.getKey(), "0.6666");
        configProps.setProperty(ConfigKeyImpl.booleanKey.getKey(), "false");
        configProps.setProperty(ConfigKeyImpl.stringKey.getKey(), "world");

        ConfigBaseImpl config = new ConfigBaseImpl(configFile, SYS_PROP_PREFIX);
        // The file does not exist yet; setProperties both applies the values and writes them out,
        // as the file read below shows.
        config.setProperties(configProps);
        Assert.assertEquals(config.getInt(ConfigKeyImpl.intKey), 26);
        Assert.assertEquals(config.getLong(ConfigKeyImpl.longKey), 1980L);
        Assert.assertEquals(config.getFloat(ConfigKeyImpl.floatKey), 0.3333f);
        Assert.assertEquals(config.getDouble(ConfigKeyImpl.doubleKey), 0.6666);
        Assert.assertEquals(config.getBoolean(ConfigKeyImpl.booleanKey), false);
        Assert.assertEquals(config.getString(ConfigKeyImpl.stringKey), "world");

        // Assert values aren't changed after setting a new value to props:
        configProps.setProperty(ConfigKeyImpl.intKey.getKey(), "42");
        Assert.assertEquals(config.getInt(ConfigKeyImpl.intKey), 26);

        // Assert values are correctly saved to file
        configProps = new Properties();
        try (FileInputStream fis = new FileInputStream(configFile)) {
            configProps.load(fis);
        }
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.intKey.getKey()), "26");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.longKey.getKey()), "1980");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.floatKey.getKey()), "0.3333");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.doubleKey.getKey()), "0.6666");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.booleanKey.getKey()), "false");
        Assert.assertEquals(configProps.getProperty(ConfigKeyImpl.stringKey.getKey()), "world");
    }

    /**
     * getDefaultConfigKeys is not overridden and returns null, so a missing config file cannot be
     * created and the constructor must fail.
     */
    @Test(expectedExceptions = RuntimeException.class)
    public void testFailIfDefaultKeysReturnsNull() throws Exception {
        File configFile = new File(testDir, "config.properties");
        // The anonymous subclass overrides only createFileConfigProperties and returns a Mockito
        // mock, whose methods answer null, false or zero and never touch a file.
        new FileConfigBase<ConfigKeyImpl>(configFile, SYS_PROP_PREFIX) {

            @Override
            protected FileConfigProperties createFileConfigProperties(File configFile) {
                return Mockito.mock(FileConfigProperties.class);
            }
        };
    }

    /**
     * Six keys, one for each typed getter, each with the default that testGetDefaultValues expects
     * back.
     */
    private enum ConfigKeyImpl implements ConfigBase.ConfigKey {

        intKey("key.int.value", 1),
        longKey("key.long.value", Long.MAX_VALUE),
        floatKey("key.float.value", 3.1415f),
        doubleKey("key.double.value", 1.618),
        booleanKey("key.boolean.value", true),
        stringKey("key.string.value", "hello");

        private final String key;
        private final Object defaultValue;

        ConfigKeyImpl(String key, Object defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        @Nonnull
        @Override
        public String getKey() {
            return key;
        }

        @Nonnull
        @Override
        public Object getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Minimal concrete config: a file-backed properties object with a version key and an empty
     * default key list, which is enough for construction to succeed.
     */
    private static class ConfigBaseImpl extends FileConfigBase<ConfigKeyImpl> {

        ConfigBaseImpl(@Nonnull File configFile, @Nonnull String sysPropPrefix) {
            super(configFile, sysPropPrefix);
        }

        @Override
        protected FileConfigProperties createFileConfigProperties(File configFile) {
            return new FileConfigProperties(configFile) {
                @Override
                protected String getVersionPropertyName() {
                    // Name of the property that holds the file's config version.
                    return ".config.file.version";
                }

                @Nonnull
                @Override
                public MigratableConfigVersion getConfigVersion() {
                    // A file without a version property counts as v1; any other value must equal
                    // an enum constant name exactly, or valueOf throws IllegalArgumentException.
                    String version = getProperty(getVersionPropertyName());
                    return version == null ? MigratableConfigVersionImpl.v1 : MigratableConfigVersionImpl.valueOf(version);
                }
            };
        }

        @Nullable
        @Override
        protected List<ConfigBase.ConfigKey> getDefaultConfigKeys() {
            // An empty list, unlike the null in the failing test, lets the constructor succeed.
            return Collections.emptyList();
        }
    }

    /**
     * Three versions, each reporting no converters.
     */
    private enum MigratableConfigVersionImpl implements MigratableConfigVersion {

        v1,
        v2,
        v3;

        @Override
        public List<? extends MigratableConfigConverter> getConverters() {
            return Collections.emptyList();
        }

        @Override
        public String getVersionString() {
            // The constant name is the version string, e.g. v2, which is what getConfigVersion
            // parses with valueOf.
            return name();
        }

        @Override
        public List<MigratableConfigVersion> allVersions() {
            // In declaration order: v1, v2, v3.
            return Arrays.asList(MigratableConfigVersionImpl.values());
        }
    }
}
