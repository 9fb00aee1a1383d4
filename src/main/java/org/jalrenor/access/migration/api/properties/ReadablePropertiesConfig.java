/*
 * Backs a migratable configuration with a properties file: the file is read into an ordered
 * LinkedProperties map at construction, passed to ConfigMigrationRunner, and written back on save.
 * Subclasses choose the key that stores the version and read or edit values through getConfig.
 */
package org.jalrenor.access.migration.api.properties;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;

import org.jalrenor.access.migration.ConfigMigrationRunner;
import org.jalrenor.access.migration.api.MigratableConfig;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.storage.LinkedProperties;

public abstract class ReadablePropertiesConfig implements MigratableConfig {
    private final File configFile;
    private final LinkedProperties config = new LinkedProperties();

    public ReadablePropertiesConfig(File configFile) {
        this.configFile = configFile;
        load();
    }

    @Override
    @Nonnull
    public String getConfigName() {
        return configFile.getName();
    }

    public void load() {
        try {
            // Clearing first keeps keys deleted from the file since the last load from lingering
            // in memory.
            config.clear();
            config.load(configFile.getPath());
            // Migration runs on every load, after the file contents are in place, and an
            // IOException anywhere in this block surfaces as a RuntimeException, so the
            // constructor fails unchecked.
            new ConfigMigrationRunner().migrateIfNeeded(this);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load config file", e);
        }
    }

    @Override
    public void save() {
        try {
            config.store(configFile.getPath(), "");
        } catch (IOException e) {
            throw new RuntimeException("Failed to save config file", e);
        }
    }

    @Override
    public void updateVersion(@Nonnull MigratableConfigVersion version) {
        // Only changes the in-memory map; the new version reaches the file when save is called.
        config.setProperty(getVersionPropertyName(), version.getVersionString());
    }

    public String getProperty(String propertyName){
        return getConfig().getProperty(propertyName);
    }

    public boolean hasProperty(String propertyName) {
        return getConfig().containsKey(propertyName);
    }

    protected abstract String getVersionPropertyName();

    protected LinkedProperties getConfig() {
        return config;
    }
}
