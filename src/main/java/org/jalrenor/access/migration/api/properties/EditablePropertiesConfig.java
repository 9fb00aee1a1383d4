/*
 * Adds editing to a readable properties config. Each method hands the call straight to the object
 * returned by getConfig, so edits only reach whatever that object is, and nothing in this class
 * writes them to the file.
 */
package org.jalrenor.access.migration.api.properties;

import java.io.File;
import java.util.Map;

public abstract class EditablePropertiesConfig extends ReadablePropertiesConfig {

    public EditablePropertiesConfig(File configFile) {
        super(configFile);
    }

    public void setProperty(String propertyName, String value) {
        getConfig().setProperty(propertyName, value);
    }

    public void removeProperty(String propertyName) {
        getConfig().remove(propertyName);
    }

    public void addComment(String comment) {
        getConfig().addComment(comment);
    }

    public void putAll(Map<String, String> properties) {
        getConfig().putAll(properties);
    }

}
