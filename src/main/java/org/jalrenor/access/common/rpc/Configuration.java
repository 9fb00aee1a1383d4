package org.jalrenor.access.common.rpc;

import io.grpc.Context;
import io.grpc.Metadata;

/**
 * The {@code Configuration} class contains constant values and metadata keys 
 * used throughout the access common component. It centralizes the definition
 * of various configuration values such as header keys for authorization,
 * routing, user information, and client versions.
 */
public abstract class Configuration {

    // Header key for client version
    public static final String JFROG_ACCESS_CLIENT_VERSION = "x-jfrog-access-client-version";

    // Private constructor to prevent instantiation of this class
    private Configuration() {
    }

    // Private constants for authorization, user details, headers, and other information
    private static final String AUTHORIZATION = "authorization";
    private static final String ORIGIN_USERNAME = "x-origin-username";
    private static final String ORIGIN_USER_ADDRESS = "x-origin-user-address";
    private static final String ERROR_MESSAGE = "error-message";
    /**
     * gRPC lowercases metadata key names, so this header is sent as "x-jfrog-route-to". HTTP
     * header names are case-insensitive, so peers still match it.
     */
    private static final String JFROG_ROUTE_TO = "X-JFrog-Route-To";
    private static final String JFROG_TENANT_ID = "X-JFrog-Tenant-Id";
    private static final String USER_AGENT = "User-Agent";

    // Binary metadata keys
    private static final String ORIGIN_USERNAME_BIN = "x-origin-username-bin";
    /**
     * gRPC requires binary metadata keys to end in "-bin". With BINARY_BYTE_MARSHALLER,
     * Metadata.Key.of rejects any other name when the class initializes.
     */
    private static final String ORIGIN_USER_ADDRESS_BIN = "x-origin-user-address-bin";

    // Metadata keys for authorization, user info, and error handling
    public static final Metadata.Key<String> JF_TOKEN_AUTHORIZATION_KEY =
            Metadata.Key.of(AUTHORIZATION, Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> JF_ROUTE_TARGET_KEY =
            Metadata.Key.of(JFROG_ROUTE_TO, Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> JF_ORIGIN_USERNAME =
            Metadata.Key.of(ORIGIN_USERNAME, Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> JF_ORIGIN_USER_ADDRESS =
            Metadata.Key.of(ORIGIN_USER_ADDRESS, Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> JF_TENANT_ID_KEY =
            Metadata.Key.of(JFROG_TENANT_ID, Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> JF_ACCESS_CLIENT_VERSION_KEY =
            Metadata.Key.of(JFROG_ACCESS_CLIENT_VERSION, Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> ERROR_MESSAGE_KEY =
            Metadata.Key.of(ERROR_MESSAGE, Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> USER_AGENT_KEY =
            Metadata.Key.of(USER_AGENT, Metadata.ASCII_STRING_MARSHALLER);

    // Binary metadata keys for user info
    public static final Metadata.Key<byte[]> JF_ORIGIN_USERNAME_BIN =
            Metadata.Key.of(ORIGIN_USERNAME_BIN, Metadata.BINARY_BYTE_MARSHALLER);
    public static final Metadata.Key<byte[]> JF_ORIGIN_USER_ADDRESS_BIN =
            Metadata.Key.of(ORIGIN_USER_ADDRESS_BIN, Metadata.BINARY_BYTE_MARSHALLER);

    // Context key for storing the token authorization
    public static final Context.Key<String> JF_TOKEN_CTX_KEY = Context.key(AUTHORIZATION);
}
