/*
 * Declares a string key-value property store with presence checks and bulk loading from a map.
 */
package org.jalrenor.access.common;

import java.util.Map;

public interface ConfigProperties {
    boolean hasProperty(String key);

    void setProperty(String key, String value);

    String getProperty(String key);

    void putAll(Map<String, String> map);
}
