/*
 * Tests the YAML field-removal converter. Null input to either constructor should throw
 * NullPointerException, and an empty segment list should throw IllegalArgumentException. A list of
 * names is treated as one nested path. Configs come from the YamlConfigTest subclass with version
 * v2 already set, and migrateIfNeeded is never called here, so only the converter changes the
 * content.
 */
package org.jalrenor.access.migration.api.yaml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrenor.common.YamlUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

public class RemoveYamlFieldConverterTest {

    /**
     * Failure is expected at construction, before any config exists.
     */
    @Test(expectedExceptions = {NullPointerException.class})
    public void testNullPath() {
        String nullString = null;
        new RemoveYamlFieldConverter(nullString);
    }

    @Test(expectedExceptions = {NullPointerException.class})
    public void testNullPathAsList() {
        List<String> nullList = null;
        new RemoveYamlFieldConverter(nullList);
    }

    @Test(expectedExceptions = {IllegalArgumentException.class})
    public void testEmptyList() {
        // This anonymous empty subclass of ArrayList still holds no elements, so the empty-path
        // check applies.
        List<String> emptyList = new ArrayList<String>() {
        };
        new RemoveYamlFieldConverter(emptyList);
    }

    @Test
    public void testSingleConvert() {
        List<String> removeFieldsList = new ArrayList<>();
        removeFieldsList.add("field1");
        // create converter
        RemoveYamlFieldConverter converter = new RemoveYamlFieldConverter(removeFieldsList);
        // create config from yaml content
        YamlConfig yamlConfig =
                new YamlConfigTest.YamlConfigImpl("---\nversion: \"v2\"\nfield1: val1\n");

        // perform conversion
        converter.convert(yamlConfig);

        // assert result
        String output = yamlConfig.toYamlString();
        assertYamlEquals(output, "---\nversion: \"v2\"\n");
    }

    @Test
    public void testMultipleConvert() {
        List<String> removeFieldsList = new ArrayList<>();
        removeFieldsList.add("field1");
        // The entries form the path field1.field2, not two separate keys.
        removeFieldsList.add("field2");
        // create converter
        RemoveYamlFieldConverter converter = new RemoveYamlFieldConverter(removeFieldsList);
        // create config from yaml content
        YamlConfig yamlConfig =
                new YamlConfigTest.YamlConfigImpl("---\nversion: \"v2\"\nfield1:\n  field2: val2\n"
                );

        // perform conversion
        converter.convert(yamlConfig);

        // assert result
        String output = yamlConfig.toYamlString();
        // field1 stays as an empty mapping because only its child field2 was removed.
        assertYamlEquals(output, "---\nversion: \"v2\"\nfield1: {}\n");
    }

    /**
     * Parsing both texts to maps makes quoting, key order and indentation irrelevant.
     */
    private void assertYamlEquals(String yaml1, String yaml2) {
        YamlUtils yamlUtils = YamlUtils.getInstance();
        Assert.assertTrue(yamlUtils.readValue(yaml1, Map.class).equals(yamlUtils.readValue(yaml2, Map.class)));
    }

}
