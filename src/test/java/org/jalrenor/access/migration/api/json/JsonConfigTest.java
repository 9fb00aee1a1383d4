/*
 * Tests a JSON-backed config through a small concrete subclass and a two-constant version enum.
 * Building JsonConfigImpl from text is expected to bring the content up to v2. Content with no
 * version field, or with v1, goes through the v2 step, which drops the top-level field1. Content
 * already at v2 is left unchanged. The edit test drives set, get and remove with both dotted and
 * list paths, and the invalid-path tests expect IllegalArgumentException when a path steps through
 * a value that is not an object.
 */
package org.jalrenor.access.migration.api.json;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.common.JsonUtils;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class JsonConfigTest {

    /**
     * No migration call is made here, so the expected strings show the constructor alone is
     * expected to migrate. For example, a v1 document holding field1 and field2 comes out as v2
     * with only field2 kept.
     */
    @Test(dataProvider = "provideJsonToMigrate")
    public void testMigrateOnInit(String json, String expected) throws Exception {
        // init config from json content
        JsonConfig config = new JsonConfigImpl(json);

        // assert result
        assertJsonEquals(config.toJsonString(), expected);
    }

    @DataProvider
    public static Object[][] provideJsonToMigrate() {
        // Each row is input, then expected output. An empty object counts as v1 because
        // getConfigVersion falls back to v1 when the version field is absent. Rows that start at
        // v2 expect field1 to survive, so the v2 converter is expected to run only when upgrading.
        return new Object[][]{
                // empty JSON
                {"{}", "{\"version\":\"v2\"}"},
                // explicit version
                {"{\"version\":\"v1\"}", "{\"version\":\"v2\"}"},
                // remove deprecated fields
                {"{\"version\":\"v1\",\"field1\":\"val1\"}", "{\"version\":\"v2\"}"},
                {"{\"version\":\"v1\",\"field1\":\"val1\",\"field2\":\"val2\"}", "{\"version\":\"v2\",\"field2\":\"val2\"}"},
                // don't change if not needed
                {"{\"version\":\"v2\"}", "{\"version\":\"v2\"}"},
                {"{\"version\":\"v2\",\"field1\":\"val1\"}", "{\"version\":\"v2\",\"field1\":\"val1\"}"},
                {"{\"version\":\"v2\",\"field1\":\"val1\",\"field2\":\"val2\"}",
                        "{\"version\":\"v2\",\"field1\":\"val1\",\"field2\":\"val2\"}"},
        };
    }

    /**
     * Even the empty object is expected to gain version v2, which is why the final JSON includes
     * it. The later gets show that set creates the missing intermediate objects for path.to.
     */
    @Test
    public void testEditConfig() throws Exception {
        // init config from empty json content
        JsonConfig config = new JsonConfigImpl("{}");

        // field not exist
        Assert.assertFalse(config.remove("path.to.field"));

        // set nested field
        config.set("path.to.field", "val");

        // assert existing field
        Assert.assertEquals(config.get("path.to.field"), "val");

        // serialized and nested path conversion
        config.set(Arrays.asList("path", "to", "other_field"), "other value");
        config.set("path.to.another_field", "another value");

        // support for any serializable object, including primitives
        config.set("path.foo", 1);
        config.set("path.bar", true);

        Assert.assertEquals(config.get("path.to.other_field"), "other value");
        Assert.assertEquals(config.get(Arrays.asList("path", "to", "another_field")), "another value");
        Assert.assertEquals(config.get("path.foo"), 1);
        Assert.assertEquals(config.get("path.bar"), true);

        // A list value is stored whole as a JSON array, not split into path segments.
        config.set("arr", Arrays.asList("a", "b", "c"));

        // assert result
        assertJsonEquals(config.toJsonString(), "{\"version\":\"v2\"," +
                "\"path\":{\"to\":{\"field\":\"val\",\"other_field\":\"other value\",\"another_field\":\"another value\"},\"foo\":1,\"bar\":true}," +
                "\"arr\":[\"a\",\"b\",\"c\"]}");

        // remove fields
        Assert.assertTrue(config.remove("path.to"));
        // Removing path.to dropped its whole subtree of three fields while foo and bar stayed;
        // removing the top-level array likewise reports true.
        Assert.assertTrue(config.remove("arr"));

        // assert result
        assertJsonEquals(config.toJsonString(), "{\"version\":\"v2\",\"path\":{\"foo\":1,\"bar\":true}}");
    }

    /**
     * The same rows feed set, get and remove, and all three are expected to reject the path with
     * IllegalArgumentException.
     */
    @Test(dataProvider = "provideInvalidPath", expectedExceptions = IllegalArgumentException.class)
    public void testSetToInvalidPath(String json, String path) throws Exception {
        JsonConfig config = new JsonConfigImpl(json);
        config.set(path, "value");
    }

    @Test(dataProvider = "provideInvalidPath", expectedExceptions = IllegalArgumentException.class)
    public void testGetFromInvalidPath(String json, String path) throws Exception {
        JsonConfig config = new JsonConfigImpl(json);
        config.get(path);
    }

    @Test(dataProvider = "provideInvalidPath", expectedExceptions = IllegalArgumentException.class)
    public void testRemoveFromInvalidPath(String json, String path) throws Exception {
        JsonConfig config = new JsonConfigImpl(json);
        config.remove(path);
    }

    @DataProvider
    public static Object[][] provideInvalidPath() {
        // Each path tries to descend through a number, an empty array, a one-element array or a
        // boolean. The empty-array row shows that the rejection depends on the value being an
        // array, not on its contents.
        return new Object[][]{
                // leaf attempt
                {"{\"field\":1}", "field.foo"},
                // serialized
                {"{\"field\":[]}", "field.foo"},
                {"{\"field\":[1]}", "field.foo"},
                // nested attempt
                {"{\"sub\":{\"field\":true}}", "sub.field.foo"},
        };
    }


    /**
     * Parsing both strings into maps makes the check ignore key order and whitespace, while nested
     * maps and lists still compare by value.
     */
    private void assertJsonEquals(String json1, String json2) {
        JsonUtils jsonUtils = JsonUtils.getInstance();
        Assert.assertTrue(jsonUtils.readValue(json1, Map.class).equals(jsonUtils.readValue(json2, Map.class)));
    }

    /**
     * Minimal concrete config whose version is read from the top-level version field.
     */
    public static class JsonConfigImpl extends JsonConfig {

        JsonConfigImpl(@Nonnull String jsonContent) {
            super(jsonContent);
        }

        @Nonnull
        @Override
        public String getConfigName() {
            return "JSON Config Test";
        }

        @Nonnull
        @Override
        public MigratableConfigVersion getConfigVersion() {
            Object version = get(getVersionFieldName());
            // A missing field means v1, so unversioned content is treated as the oldest version.
            if (version == null) {
                return JsonConfigImplVersion.v1;
            }

            // String.valueOf lets a non-string value be checked too, but any result that is not a
            // constant name, such as "2" from a number, makes Enum.valueOf throw
            // IllegalArgumentException.
            String versionString = String.valueOf(version);
            return JsonConfigImplVersion.valueOf(versionString);
        }

        @Nonnull
        @Override
        protected String getVersionFieldName() {
            return "version";
        }
    }

    /**
     * Each constant carries the converters for reaching it; v1 has none.
     */
    private enum JsonConfigImplVersion implements MigratableConfigVersion {
        // version1 doesn't have any converter because this is the initial version
        v1,
        // version2 removes field1
        v2(new RemoveJsonFieldConverter("field1"));

        private final List<JsonConfigConverter> converters;

        JsonConfigImplVersion(JsonConfigConverter... converters) {
            // Arrays.asList over the varargs array gives a fixed-size list, which is empty for v1.
            this.converters = Arrays.asList(converters);
        }

        @Override
        public List<? extends MigratableConfigConverter> getConverters() {
            return this.converters;
        }

        @Override
        public String getVersionString() {
            // The constant name is also the stored version string, so getConfigVersion can map it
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
