package org.jalrenor.access.migration.api;

/**
 * A converter that migrates one version of a config to the other
 */
public interface MigratableConfigConverter<T extends MigratableConfig> {

    /**
     * Changes the config in place. The runner calls this before the version is stamped.
     */
    void convert(T config);
}
