/*
 * Reads the caller's client version string from incoming gRPC metadata and makes it available to
 * request code through the provider's thread-local. The dedicated version header wins when it is
 * non-blank. Otherwise the user-agent header is used, so null is stored when both are absent. The
 * value is set once on the thread running interceptCall. The listener wrapper sets it again around
 * the work it receives in wrap, which also puts the value into the log4j thread context for that
 * span.
 */
package org.jalrenor.access.common;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import org.apache.logging.log4j.CloseableThreadContext;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.common.rpc.Configuration;
import org.jalrenor.access.common.rpc.WrappingSimpleForwardingCallListener;

/**
 * Interceptor for the Server to extract the jfrog access client version from the request headers and set them to the {@link AccessClientVersionProvider}.
 */
public class ClientVersionServerInterceptor implements ServerInterceptor {

    private final AccessClientVersionProvider accessClientVersionProvider;

    public ClientVersionServerInterceptor(AccessClientVersionProvider accessClientVersionProvider) {
        this.accessClientVersionProvider = accessClientVersionProvider;
    }

    @Override
    public <R, T> ServerCall.Listener<R> interceptCall(ServerCall<R, T> serverCall,
                                                       Metadata metadata, ServerCallHandler<R, T> next) {

        String finalVersionStr;
        // Example: a blank version header and the user-agent "JFrog Access Java Client/7.1.0 abc"
        // make the user-agent text the value.
        if (Strings.isNotBlank(metadata.get(Configuration.JF_ACCESS_CLIENT_VERSION_KEY))) {
            finalVersionStr = metadata.get(Configuration.JF_ACCESS_CLIENT_VERSION_KEY);
        } else {
            finalVersionStr = metadata.get(Configuration.USER_AGENT_KEY);
        }

        // Setting the Access client version from the request header to the version provider for further use by methods
        accessClientVersionProvider.setAccessClientVersionFromHeader(finalVersionStr);

        return Contexts.interceptCall(Context.current(), serverCall, metadata,
                (call, headers) -> new ClientVersionWrapper<>(next.startCall(call, headers), accessClientVersionProvider, finalVersionStr));
    }

    private static class ClientVersionWrapper<Q> extends WrappingSimpleForwardingCallListener<Q> {
        private final AccessClientVersionProvider clientVersionProvider;
        private final String versionFromHeader;

        public ClientVersionWrapper(ServerCall.Listener<Q> delegate, AccessClientVersionProvider accessClientVersionProvider, String versionFromHeader) {
            super(delegate);
            this.clientVersionProvider = accessClientVersionProvider;
            this.versionFromHeader = versionFromHeader;
        }

        @Override
        protected void wrap(Runnable r) {
            // String.valueOf turns a missing header into the text "null" in the log context rather
            // than failing.
            try (CloseableThreadContext.Instance ignored = CloseableThreadContext.put(Configuration.JF_ACCESS_CLIENT_VERSION_KEY.name(),
                    String.valueOf(versionFromHeader))) {
                // Set again here because this work may run on a different thread than
                // interceptCall did.
                clientVersionProvider.setAccessClientVersionFromHeader(versionFromHeader);
                r.run();
                // Removes the value so a reused thread does not carry it into later work.
                clientVersionProvider.clearLocalThread();
            }
        }
    }
}
