package org.jalrenor.access.migration.api.yaml;

import jakarta.annotation.Nonnull;

import java.util.Map;

import org.jalrenor.access.migration.ConfigMigrationRunner;
import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.common.YamlUtils;

/**
 * Parent class for Yaml configurations, includes logic for applying migrations to the config file.
 */
public abstract class YamlConfig extends JsonConfig {
    public YamlConfig(@Nonnull String yamlContent) {
        super(yamlContent);
    }

    /**
     * Migrate the config file if needed.
     *
     * @return true if migration occurred.
     */
    public boolean migrateIfNeeded() {
        return new ConfigMigrationRunner().migrateIfNeeded(this);
    }

    public String toYamlString() {
        // Serializes the current data, so any changes made by migration are included.
        return YamlUtils.getInstance().valueToString(data);
    }

    @Override
    public void init(String yamlContent) {
        // Yaml has no "root" type. It consists of key-values pairs.
        data = YamlUtils.getInstance().readValue(yamlContent, Map.class);
    }

    @Override
    protected IllegalArgumentException newIllegalPathException(@Nonnull String path, Object value) {
        // Raised when a path segment reaches a value that is not a Map, so the path cannot descend
        // further.
        return new IllegalArgumentException("Field path '" + path + "' contains a value: " + value + ", only Yaml objects (Map) are expected.");
    }
}
