package org.jalrenor.access.common;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jalrenor.access.version.AccessVersion;

/**
 * Used for generating the Access client version string.
 */
public class AccessClientVersionGenerator {

    // ${ACCESS_CLIENT} ${SYSTEM} ${SERVER}/${SERVER_VERSION} ${SERVER_REVISION}
    private static final String ACCESS_CLIENT_VERSION_GENERATE_PATTERN = "${ACCESS_CLIENT} ${SYSTEM} ${SERVER}/${SERVER_VERSION} ${SERVER_REVISION}";

    /**
     * When this is null, the generated string is only the Access client part, with no system or
     * server details.
     */
    private ServerInfo serverInfo = null;
    /**
     * Holds the cached result. It is cleared by setServerInfo so that the next call rebuilds it.
     */
    private String generatedAccessClientVersion;

    public AccessClientVersionGenerator() {
    }

    /**
     * Allowing pre-setting the server info when creating the class.
     *
     * @param serverInfo the server info
     */
    public AccessClientVersionGenerator(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * The string is built once and then reused. Unsynchronized threads may each build it, but they
     * produce the same value.
     */
    public String generateAccessClientVersionString() {
        if (!StringUtils.isBlank(generatedAccessClientVersion)) {
            return generatedAccessClientVersion;
        }

        // JFrog Access Java Client/${VERSION} ${REVISION}
        String accessClient = String.format("JFrog Access Java Client/%s %s", AccessVersion.current().getName(), AccessVersion.current().getRevision());

        // A null system info gives an empty SYSTEM slot, and null server fields become empty
        // strings. The pattern's spaces and the "/" are kept either way.
        generatedAccessClientVersion = Optional.ofNullable(serverInfo)
                .map(info -> StringSubstitutor.replace(
                        ACCESS_CLIENT_VERSION_GENERATE_PATTERN,
                        Map.of("ACCESS_CLIENT", accessClient,
                                "SYSTEM", Optional.ofNullable(info.getSystemInfo()).map(s -> "(" + s + ")").orElse(""),
                                "SERVER", StringUtils.stripToEmpty(info.getServer()),
                                "SERVER_VERSION", StringUtils.stripToEmpty(info.getServerVersion()),
                                "SERVER_REVISION", StringUtils.stripToEmpty(info.getServerRevision())
                        )
                ))
                .orElse(accessClient);

        return generatedAccessClientVersion;
    }

    /**
     * Set the server info and reset the generated String.
     *
     * @param serverInfo the server info to set
     */
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        this.generatedAccessClientVersion = null;
    }
}
