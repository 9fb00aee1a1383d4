/*
 * Brings a migratable config up to its latest version by applying, in order, each version that
 * follows its current one. migrateIfNeeded checks isLatest; doMigrate then takes the pending
 * versions from the current version's allVersions list and hands each to applyVersion, which runs
 * that version's converters, records the new version and saves. The verbose flag only chooses
 * whether progress messages are logged at info or debug level.
 */
package org.jalrenor.access.migration;

import java.util.List;

import org.jalrenor.access.migration.api.MigratableConfig;
import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigMigrationRunner {

    private static final Logger log = LoggerFactory.getLogger(ConfigMigrationRunner.class);

    private final boolean verbose;

    public ConfigMigrationRunner(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Defaults to verbose, info-level logging.
     */
    public ConfigMigrationRunner() {
        this(true);
    }

    /**
     * If there's new config version available, apply versions and return {@code true}, otherwise return
     * {@code false} since the config is already up-to-date.
     *
     * @param config Config instance to migrate. The conversion triggers an auto save().
     * @return {@code true} if at least one config version was applied, otherwise {@code false}.
     */
    public boolean migrateIfNeeded(MigratableConfig config) {
        MigratableConfigVersion configVersion = config.getConfigVersion();
        if (configVersion.isLatest()) {
            log("{} (version {}) is up to date, nothing to migrate", config.getClass().getSimpleName(), configVersion.getVersionString());
            return false;
        } else {
            doMigrate(config, configVersion);
            return true;
        }
    }

    private void doMigrate(MigratableConfig config, MigratableConfigVersion configVersion) {
        List<MigratableConfigVersion> versionsToMigrate = getConfigVersionsToMigrate(configVersion);
        log("Current version of {} is {}, latest version is {}. Applying migrations.",
                config.getConfigName(), configVersion.getVersionString(),
                versionsToMigrate.get(versionsToMigrate.size() - 1).getVersionString());
        // Versions are applied one at a time, and each is saved before the next begins, so if a
        // converter fails, the last saved version number is that of the last version fully
        // applied.
        versionsToMigrate.forEach(version -> applyVersion(config, version));
    }

    private void applyVersion(MigratableConfig config, MigratableConfigVersion version) {
        log("Migrating {} to version {}", config.getConfigName(), version.getVersionString());
        applyConverters(config, version.getConverters());
        // The version is recorded only after all of its converters have run without throwing, and
        // only then saved.
        config.updateVersion(version);
        config.save();
    }

    private void applyConverters(MigratableConfig config, List<? extends MigratableConfigConverter> converters) {
        converters.forEach(converter -> {
            log("Applying converter: {}", converter.getClass());
            converter.convert(config);
        });
    }

    private List<MigratableConfigVersion> getConfigVersionsToMigrate(MigratableConfigVersion currentVersion) {
        List<MigratableConfigVersion> versions = currentVersion.allVersions();
        // Example: with allVersions [v1, v2, v3] and current v2, indexOf gives 1 and subList(2, 3)
        // returns [v3]. If current is not in the list, indexOf is -1 and every version is
        // returned.
        return versions.subList(versions.indexOf(currentVersion) + 1, versions.size());
    }

    private void log(String message, Object... args) {
        if (verbose) {
            log.info(message, args);
        } else {
            log.debug(message, args);
        }
    }
}
