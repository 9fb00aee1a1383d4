/*
 * Stamps every outgoing gRPC call with a client version string built from the given server info.
 * Each intercepted call is wrapped so that, when it starts, the string from the shared generator
 * is written to both the access-client-version header and the user-agent header before the call
 * proceeds.
 */
package org.jalrenor.access.common;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.rpc.Configuration;

/**
 * Interceptor for the High-level/Generated client to add the jfrog access client version to the request headers and user agent.
 */
@Slf4j
public class ClientVersionClientInterceptor implements ClientInterceptor {

    private final AccessClientVersionGenerator accessClientVersionGenerator;

    public ClientVersionClientInterceptor(ServerInfo serverInfo) {
        this.accessClientVersionGenerator = new AccessClientVersionGenerator(serverInfo);
    }

    @Override
    public <R, T> ClientCall<R, T> interceptCall(MethodDescriptor<R, T> method,
                                                    CallOptions callOptions, Channel next) {

        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {

            @Override
            public void start(Listener<T> responseListener, Metadata headers) {
                // The generator keeps its first non-blank result, and this interceptor never
                // resets it, so every call sends the same value.
                String version = accessClientVersionGenerator.generateAccessClientVersionString();
                headers.put(Configuration.JF_ACCESS_CLIENT_VERSION_KEY, version);
                headers.put(Configuration.USER_AGENT_KEY, version);
                log.trace("Adding Access Client version to gRPC client request {}", version);

                // Headers are filled before delegating, since gRPC sends them when the call
                // starts.
                super.start(responseListener, headers);
            }
        };
    }
}
