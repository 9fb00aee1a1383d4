package org.jalrenor.access.common;

import com.fasterxml.jackson.core.Version;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.springframework.stereotype.Component;

/**
 * Provider for the realtime (from request) Access client version.
 */
@Slf4j
@Component
public class AccessClientVersionProvider {

    /**
     * This runs against the lower-cased header, which is why it uses "x-snapshot". It matches only
     * a prefix, so trailing text such as a revision is ignored. Example: "JFrog Access Java
     * Client/1.2.3 abc" gives type "java" and version "1.2.3".
     */
    private static final Pattern ACCESS_CLIENT_VERSION_PARSE_REGEX = Pattern.compile("^jfrog access (go|java|nodejs) client/v?((?:[0-9]\\d*)\\.?(?:[0-9]\\d*|x-snapshot)\\.?(?:[0-9]\\d*|x-snapshot)?)");
    /**
     * Lower-cased so that it compares equal to the parts of the lower-cased header.
     */
    private static final String SNAPSHOT_VERSION_SUFFIX = "x-SNAPSHOT".toLowerCase();

    // Exposing the agent types
    public static final String GO_AGENT = "go";
    public static final String JAVA_AGENT = "java";
    public static final String NODEJS_AGENT = "nodejs";

    private static final String UNKNOWN_AGENT_TYPE = "unknown";

    /**
     * Child threads inherit the parent's header value. It stays null until something sets it.
     */
    private final InheritableThreadLocal<String> clientVersionFromHeader = new InheritableThreadLocal<>() {
        @Override
        protected String initialValue() {
            return null;
        }
    };

    /**
     * The setter is used by the Server interceptor, to signal of the current request Access client version.
     *
     * @param header the full Access client version string from the header
     */
    public void setAccessClientVersionFromHeader(String header) {
        clientVersionFromHeader.set(header);
    }

    /**
     * Parses the access client version from the header and returns an optional record of the version and the type.
     *
     * @return The parsed version or empty optional if the version is not parsed
     */
    public Optional<AccessClientVersion> parseClientVersion() {
        // Reads the value set for the current thread, normally by the server interceptor.
        String fetchedHeader = clientVersionFromHeader.get();
        if (StringUtils.isBlank(fetchedHeader)) {
            return Optional.empty();
        }

        // Any failure while parsing is logged and treated as "no version", so it is never thrown
        // to the caller.
        try {
            Matcher matcher = ACCESS_CLIENT_VERSION_PARSE_REGEX.matcher(fetchedHeader.toLowerCase());
            if (!matcher.find()) {
                return Optional.empty();
            }

            String type = matcher.group(1);
            if (StringUtils.isBlank(type)) {
                log.debug("Access client type is not in the expected format: {}", fetchedHeader);
                return Optional.empty();
            }

            String versionStr = matcher.group(2);
            Version version = parseVersionString(versionStr);
            if (version == null) {
                log.debug("Access client version is not in the expected format: {}", versionStr);
                return Optional.empty();
            }

            log.debug("Access client of type {} version is {}", type, versionStr);
            AccessClientVersion clientVersion = AccessClientVersion.builder().type(type).version(version).build();
            return Optional.of(clientVersion);
        } catch (Exception e) {
            log.debug("Failed to parse access client version from header: {}", fetchedHeader, e);
            return Optional.empty();
        }
    }

    /**
     * Checks whether the Access client version of the current request satisfies the minimum version for its type.
     *
     * @param versions              The Access client versions map, where the key is the type and the value is the minimum version.
     * @param excludeForAllVersions If true the operation is excluded for all Access versions, meaning false is returned
     * @return True if the operation is supported by the requested Access client version, false otherwise
     */
    public boolean isAccessVersionSatisfyMin(Map<String, Version> versions, boolean excludeForAllVersions) {
        // The exclude flag wins over any client version.
        if (excludeForAllVersions) {
            return false;
        }

        // A missing or unparsable header means the minimum is not satisfied.
        Optional<AccessClientVersion> optClientVersion = parseClientVersion();
        if (optClientVersion.isEmpty()) {
            return false;
        }
        AccessClientVersion clientVersion = optClientVersion.get();
        // If the version is a snapshot, we don't have any way to determine if it will be supported
        if (clientVersion.version().isSnapshot()) {
            return true;
        }

        // The regex only yields go, java or nodejs, so in practice this branch is always taken.
        if (!UNKNOWN_AGENT_TYPE.equals(clientVersion.type())) {
            Version minVersion = versions.get(clientVersion.type());
            // A type with no entry in the map is treated as unsupported.
            if (minVersion == null) {
                return false;
            }
            return clientVersion.version().compareTo(minVersion) >= 0;
        }

        return false;
    }

    public String getAccessClientVersionHeaderFromLocalThread() {
        return clientVersionFromHeader.get();
    }

    /**
     * Must be called after each request so a pooled thread does not carry the header into the next
     * one.
     */
    public void clearLocalThread() {
        clientVersionFromHeader.remove();
    }

    /**
     * Parses a version string to a {@link Version} object.
     * Expecting the client version to be in the format of <major>.<minor>.<patch> or <major>.x-SNAPSHOT.x-SNAPSHOT.
     *
     * @param version The version string to parse
     * @return The parsed version or null if the version is not parsed
     */
    public static Version parseVersionString(@Nullable String version) {
        // Accepts 2 or 3 dot-separated parts. "1.2" gives 1.2.0. "1.x-snapshot" gives 1.0.0 with a
        // snapshot. "1.2.x-snapshot" gives 1.2.0 with a snapshot. Any other non-number part
        // returns null.
        if (StringUtils.isBlank(version)) {
            return null;
        }
        String[] split = version.split("\\.");
        // Assuming the client version will be in the format of <major>.<minor>.<patch>
        if (split.length != 2 && split.length != 3) {
            log.debug("Version is not in the expected '<major>.<minor>.<patch>' format: {}", version);
            return null;
        }
        try {
            int major = Integer.parseInt(split[0]);
            int minor = 0;
            int patch = 0;
            String minorOrSnapshot = split[1];
            String patchOrSnapshot = split.length == 3 ? split[2] : "0";
            String snapshot = "";
            if (minorOrSnapshot == null || patchOrSnapshot == null) {
                return null;
            }
            if (minorOrSnapshot.equals(SNAPSHOT_VERSION_SUFFIX)) {
                snapshot = minorOrSnapshot;
            } else {
                minor = Integer.parseInt(minorOrSnapshot);
            }
            // Once the minor part is a snapshot, the patch part is not parsed, so
            // "1.x-snapshot.x-snapshot" still gives 1.0.0.
            if (patchOrSnapshot.equals(SNAPSHOT_VERSION_SUFFIX)) {
                snapshot = patchOrSnapshot;
            } else if (Strings.isBlank(snapshot)) {
                patch = Integer.parseInt(patchOrSnapshot);
            }

            return new Version(major, minor, patch, snapshot, null, null);
        } catch (NumberFormatException e) {
            log.debug("Version is not in the expected '<major>.<minor>.<patch>' format: {}", version, e);
            return null;
        }
    }
}
