package org.jalrenor.access.migration.api;

import java.util.List;

/**
 * Api for an enum class that defines all the versions migratable config files might be found in
 */
public interface MigratableConfigVersion {

    /**
     * The converters are run in list order when migrating into this version.
     */
    List<? extends MigratableConfigConverter> getConverters();

    String getVersionString();

    String name();

    /**
     * Must list every version, oldest first; the last entry counts as the latest.
     */
    List<MigratableConfigVersion> allVersions();

    default MigratableConfigVersion latestVersion() {
        List<MigratableConfigVersion> versions = allVersions();
        return versions.get(versions.size() - 1);
    }

    /**
     * Relies on equals, which for enum implementations is identity.
     */
    default boolean isLatest() {
        return equals(latestVersion());
    }
}
