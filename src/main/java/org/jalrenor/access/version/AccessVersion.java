/*
 * Reads the library's version name and revision once, during class initialization, from a
 * properties resource, and hands out that single instance to every caller.
 */
package org.jalrenor.access.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.Value;

/**
 * Version of this library, as written into access-version.properties by the build.
 */
@Value
public class AccessVersion {
    private static final String VERSION_RESOURCE = "access-version.properties";
    /**
     * An IllegalStateException from load() is thrown inside the static initializer, so it surfaces
     * as ExceptionInInitializerError on first use of the class.
     */
    private static final AccessVersion CURRENT = load();

    String name;
    String revision;

    public static AccessVersion current() {
        return CURRENT;
    }

    private static AccessVersion load() {
        Properties properties = new Properties();
        // A relative name, so the resource is looked up in this class's package directory.
        try (InputStream input = AccessVersion.class.getResourceAsStream(VERSION_RESOURCE)) {
            properties.load(input);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load " + VERSION_RESOURCE, e);
        }
        // A key absent from the file leaves that field null.
        return new AccessVersion(properties.getProperty("version"), properties.getProperty("revision"));
    }
}
