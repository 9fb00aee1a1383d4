/*
 * Tests a YAML-backed config through a small concrete subclass and a two-constant version enum.
 * Unlike the JSON tests, each test builds the config and then calls migrateIfNeeded before
 * checking it. Content that is unversioned or at v1 is expected to become v2 without the top-level
 * field1, while content already at v2 stays as it is. Edits use dotted and list paths, and paths
 * that step through a scalar or a sequence are expected to throw IllegalArgumentException from
 * set, get and remove.
 */
package org.jalrenor.access.migration.api.yaml;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.common.YamlUtils;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class YamlConfigTest {

    @Test(dataProvider = "provideYamlToMigrate")
    public void testMigrateOnInit(String yaml, String expected) throws Exception {
        // init config from yaml content
        YamlConfig config = new YamlConfigImpl(yaml);
        // The expected output is what migration produces. For example, a v1 document holding
        // field1 and field2 becomes v2 with only field2.
        config.migrateIfNeeded();

        // assert result
        assertYamlEquals(config.toYamlString(), expected);
    }

    @DataProvider
    public static Object[][] provideYamlToMigrate() {
        // "--- {}" is an empty mapping with no version field, so it is treated as v1. Rows can mix
        // quoted and unquoted scalars such as val2 and "val2" because both parse to the same
        // string.
        return new Object[][]{
                // empty YAML
                {"--- {}", "---\nversion: \"v2\"\n"},
                // explicit version
                {"---\nversion: \"v1\"\n", "---\nversion: \"v2\"\n"},
                // remove deprecated fields
                {"---\nversion: \"v1\"\nfield1: val1\n", "---\nversion: \"v2\"\n"},
                {"---\nversion: \"v1\"\nfield1: val1\nfield2: val2", "---\nversion: \"v2\"\nfield2: \"val2\"\n"},
                // don't change if not needed
                {"---\nversion: \"v2\"", "---\nversion: \"v2\"\n"},
                {"---\nversion: \"v2\"\nfield1: \"val1\"\n", "---\nversion: \"v2\"\nfield1: \"val1\"\n"},
                {"---\nversion: \"v2\"\nfield1: \"val1\"\nfield2: \"val2\"\n",
                        "---\nversion: \"v2\"\nfield1: \"val1\"\nfield2: \"val2\"\n"},
        };
    }

    @Test
    public void testEditConfig() throws Exception {
        // init config from empty yaml content
        YamlConfig config = new YamlConfigImpl("--- {}");
        // Migration is expected to add version v2 even to the empty mapping, which the final YAML
        // includes.
        config.migrateIfNeeded();

        // field not exist
        Assert.assertFalse(config.remove("path.to.field"));

        // set nested field
        config.set("path.to.field", "val");

        // assert existing field
        Assert.assertEquals(config.get("path.to.field"), "val");

        // serialized and nested path conversion
        config.set(Arrays.asList("path", "to", "other_field"), "other value");
        // The list form and the dotted form address the same nested mapping, and set creates
        // missing intermediate mappings.
        config.set("path.to.another_field", "another value");

        // support for any serializable object, including primitives
        config.set("path.foo", 1);
        config.set("path.bar", true);

        Assert.assertEquals(config.get("path.to.other_field"), "other value");
        Assert.assertEquals(config.get(Arrays.asList("path", "to", "another_field")), "another value");
        Assert.assertEquals(config.get("path.foo"), 1);
        Assert.assertEquals(config.get("path.bar"), true);

        // A list value is stored as a YAML sequence, not split into path segments.
        config.set("arr", Arrays.asList("a", "b", "c"));

        // assert result
        assertYamlEquals(config.toYamlString(), "---\nversion: \"v2\"\npath:\n" +
                "  to:\n    field: \"val\"\n    other_field: \"other value\"\n    another_field: \"another value\"\n" +
                "  foo: 1\n  bar: true\narr:\n- \"a\"\n- \"b\"\n- \"c\"\n");

        // remove fields
        Assert.assertTrue(config.remove("path.to"));
        // Removing path.to dropped all three of its fields while foo and bar remained; removing
        // the sequence also reports true.
        Assert.assertTrue(config.remove("arr"));

        // assert result
        assertYamlEquals(config.toYamlString(), "---\nversion: \"v2\"\npath:\n  foo: 1\n  bar: true\n");
    }

    /**
     * Migration runs first, so any failure comes from the set call itself.
     */
    @Test(dataProvider = "provideInvalidPath", expectedExceptions = IllegalArgumentException.class)
    public void testSetToInvalidPath(String yaml, String path) throws Exception {
        YamlConfig config = new YamlConfigImpl(yaml);
        config.migrateIfNeeded();
        config.set(path, "value");
    }

    @Test(dataProvider = "provideInvalidPath", expectedExceptions = IllegalArgumentException.class)
    public void testGetFromInvalidPath(String yaml, String path) throws Exception {
        YamlConfig config = new YamlConfigImpl(yaml);
        config.migrateIfNeeded();
        config.get(path);
    }

    @Test(dataProvider = "provideInvalidPath", expectedExceptions = IllegalArgumentException.class)
    public void testRemoveFromInvalidPath(String yaml, String path) throws Exception {
        YamlConfig config = new YamlConfigImpl(yaml);
        config.migrateIfNeeded();
        config.remove(path);
    }

    @DataProvider
    public static Object[][] provideInvalidPath() {
        // The values under field are a number, an empty sequence, a one-element sequence and a
        // boolean. None is a mapping, so a further segment cannot be followed.
        return new Object[][]{
                // leaf attempt
                {"---\nfield: 1", "field.foo"},
                // serialized
                {"---\nfield: []", "field.foo"},
                {"---\nfield:\n- 1", "field.foo"},
                // nested attempt
                {"---\nsub:\n  field: true", "sub.field.foo"},
        };
    }


    /**
     * Comparing parsed maps ignores quoting, key order and indentation.
     */
    private void assertYamlEquals(String yaml1, String yaml2) {
        YamlUtils yamlUtils = YamlUtils.getInstance();
        Assert.assertTrue(yamlUtils.readValue(yaml1, Map.class).equals(yamlUtils.readValue(yaml2, Map.class)));
    }

    /**
     * Minimal concrete config whose version is read from the top-level version field.
     */
    public static class YamlConfigImpl extends YamlConfig {

        YamlConfigImpl(@Nonnull String yamlContent) {
            super(yamlContent);
        }

        @Nonnull
        @Override
        public String getConfigName() {
            return "Yaml Config Test";
        }

        @Nonnull
        @Override
        public MigratableConfigVersion getConfigVersion() {
            Object version = get(getVersionFieldName());
            // A missing field means v1, so unversioned content is treated as the oldest version.
            if (version == null) {
                return YamlConfigImplVersion.v1;
            }

            // A value whose string form is not a constant name makes Enum.valueOf throw
            // IllegalArgumentException.
            String versionString = String.valueOf(version);
            return YamlConfigImplVersion.valueOf(versionString);
        }

        @Nonnull
        @Override
        protected String getVersionFieldName() {
            return "version";
        }
    }

    /**
     * Each constant carries the converters for reaching it; v1 has none, and v2 removes field1.
     */
    private enum YamlConfigImplVersion implements MigratableConfigVersion {
        // version1 doesn't have any converter because this is the initial version
        v1,
        // version2 removes field1
        v2(new RemoveYamlFieldConverter("field1"));

        private final List<YamlConfigConverter> converters;

        YamlConfigImplVersion(YamlConfigConverter... converters) {
            // Arrays.asList over the varargs array gives a fixed-size list, which is empty for v1.
            this.converters = Arrays.asList(converters);
        }

        @Override
        public List<? extends MigratableConfigConverter> getConverters() {
            return this.converters;
        }

        @Override
        public String getVersionString() {
            // The constant name doubles as the stored version string, which getConfigVersion maps
            // back with valueOf.
            return this.name();
        }

        @Override
        public List<MigratableConfigVersion> allVersions() {
            // Constants in declaration order, v1 then v2.
            return Arrays.asList(values());
        }
    }
}
