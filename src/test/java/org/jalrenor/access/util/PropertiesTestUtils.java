/*
 * Round-trips Properties through temporary files for tests. One method stores them to a new temp
 * file and returns it; the other loads a file into a new Properties.
 */
package org.jalrenor.access.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class PropertiesTestUtils {
    public static File createPropertiesTestFile(Properties properties) throws IOException {
        // The temp file is not deleted here; the caller owns it.
        File file = File.createTempFile("test_props", "config");

        try (OutputStream stream = FileUtils.openOutputStream(file)) {
            properties.store(stream, "");
            return file;
        }
    }

    public static Properties readPropertiesFromFile(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream stream = FileUtils.openInputStream(file)) {
            properties.load(stream);
        }

        return properties;
    }
}
