/*
 * Checks that every migratable config version constant is named after its own dotted version
 * string.
 */
package org.jalrenor.access.util;

import java.util.Optional;
import java.util.stream.Stream;

import org.jalrenor.access.migration.api.MigratableConfigVersion;

public class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Any mismatch stops startup with an exception naming only the first offending constant. An
     * empty array passes.
     */
    public static void verifyNamingConvention(MigratableConfigVersion[] versions) {
        Optional<MigratableConfigVersion> invalidVersion = Stream.of(versions)
                .filter(version -> !version.name().equals(fromVersionString(version.getVersionString())))
                .findFirst();
        if (invalidVersion.isPresent()) {
            throw new IllegalStateException(
                    "Found at least one server config version that doesn't satisfy naming convention: " +
                            invalidVersion.get());
        }
    }

    /**
     * Every dot becomes an underscore behind a "v" prefix, so "1.2.3" maps to the required name
     * "v1_2_3".
     */
    private static String fromVersionString(String versionString) {
        return "v" + versionString.replace('.', '_');
    }
}
