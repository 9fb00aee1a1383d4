package org.jalrenor.access.common;

import lombok.Builder;
import lombok.Value;

/**
 * Details of the server that uses the Access client, reported in the client version string.
 */
@Value
@Builder
public class ServerInfo {
    /**
     * The builder leaves unset fields null; the test sets only server and serverVersion.
     */
    String systemInfo;
    String server;
    String serverVersion;
    String serverRevision;
}
