/*
 * Adapts a java.util.Properties to ConfigProperties by passing each call to the wrapped instance,
 * so reads and writes share state with anyone else holding it.
 */
package org.jalrenor.access.common;

import java.util.Map;
import java.util.Properties;

/**
 * In-memory ConfigProperties over a {@link Properties} instance.
 */
public class BasicConfigProperties implements ConfigProperties {
    private final Properties properties;

    public BasicConfigProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public boolean hasProperty(String key) {
        // containsKey ignores any defaults the Properties was built with, while getProperty
        // consults them, so a key can read as absent yet still return a value.
        return properties.containsKey(key);
    }

    @Override
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public void putAll(Map<String, String> map) {
        properties.putAll(map);
    }
}
