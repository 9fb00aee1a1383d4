package org.jalrenor.access.migration.api;

import jakarta.annotation.Nonnull;

/**
 * Represents a general config.
 * Any config that may be migrated should implement this interface.
 * <p>
 * The life-cycle of a configuration object is the following:
 * <ul>
 *     <li>Instantiation</li>
 *     <li>{@link #getConfigVersion()}</li>
 *     <li>{@link #updateVersion(MigratableConfigVersion)} (0+)</li>
 *     <li>{@link #save()} (0+)</li>
 *     <li>Destruction by GC</li>
 * </ul>
 */
public interface MigratableConfig {

    /**
     * @return name of the config (may be its file name, its unique key, etc.).
     * Used mainly in logs and messages.
     */
    @Nonnull
    String getConfigName();

    /**
     * @return current config version.
     */
    @Nonnull
    MigratableConfigVersion getConfigVersion();

    /**
     * Updates the config version number with the given value.
     * Generally, the <b>new</b> config version should be set.
     *
     * @param configVersion version with all the migrations from the previous version applied.
     */
    void updateVersion(@Nonnull MigratableConfigVersion configVersion);

    /**
     * Something needs to be done with the config. E.g. write it to the disk, execute its migration end etc.
     */
    void save();
}
