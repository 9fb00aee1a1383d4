/*
 * Tests the JSON field-removal converter. Null input to either constructor should throw
 * NullPointerException, and an empty segment list should throw IllegalArgumentException. A list of
 * names is read as a single nested path, not as several top-level fields. The conversions run on
 * the JsonConfigTest subclass with input already at v2, so the output reflects only this
 * converter's removal.
 */
package org.jalrenor.access.migration.api.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrenor.common.JsonUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

public class RemoveJsonFieldConverterTest {

    /**
     * Failure is expected at construction, before any config exists.
     */
    @Test(expectedExceptions = {NullPointerException.class})
    public void testNullPath() {
        String nullString = null;
        new RemoveJsonFieldConverter(nullString);
    }

    @Test(expectedExceptions = {NullPointerException.class})
    public void testNullPathAsList() {
        List<String> nullList = null;
        new RemoveJsonFieldConverter(nullList);
    }

    @Test(expectedExceptions = {IllegalArgumentException.class})
    public void testEmptyList() {
        // This anonymous empty subclass of ArrayList still holds no elements, so the empty-path
        // check applies.
        List<String> emptyList = new ArrayList<String>() {
        };
        new RemoveJsonFieldConverter(emptyList);
    }

    @Test
    public void testSingleConvert() {
        List<String> removeFieldsList = new ArrayList<>();
        removeFieldsList.add("field1");
        // create converter
        RemoveJsonFieldConverter converter = new RemoveJsonFieldConverter(removeFieldsList);
        // create config from json content
        JsonConfig jsonConfig =
                new JsonConfigTest.JsonConfigImpl("{\"version\":\"v2\",\"field1\":\"val1\"}");

        // perform conversion
        converter.convert(jsonConfig);

        // assert result
        String output = jsonConfig.toJsonString();
        assertJsonEquals(output, "{\"version\":\"v2\"}");
    }

    @Test
    public void testMultipleConvert() {
        List<String> removeFieldsList = new ArrayList<>();
        removeFieldsList.add("field1");
        // The two entries form the path field1.field2. The expected output keeps field1 as an
        // empty object, so only the innermost key goes.
        removeFieldsList.add("field2");
        // create converter
        RemoveJsonFieldConverter converter = new RemoveJsonFieldConverter(removeFieldsList);
        // create config from json content
        JsonConfig jsonConfig =
                new JsonConfigTest.JsonConfigImpl("{\"version\":\"v2\",\"field1\":{\"field2\": {}}}"
                );

        // perform conversion
        converter.convert(jsonConfig);

        // assert result
        String output = jsonConfig.toJsonString();
        assertJsonEquals(output, "{\"version\":\"v2\",\"field1\":{}}");
    }

    /**
     * Comparing parsed maps ignores key order and spacing.
     */
    private void assertJsonEquals(String json1, String json2) {
        JsonUtils jsonUtils = JsonUtils.getInstance();
        Assert.assertTrue(jsonUtils.readValue(json1, Map.class).equals(jsonUtils.readValue(json2, Map.class)));
    }

}
