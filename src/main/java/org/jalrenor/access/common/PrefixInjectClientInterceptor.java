package org.jalrenor.access.common;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.MethodDescriptor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PrefixInjectClientInterceptor acts as a ClientInterceptor for gRPC calls.
 * In this interceptor, if a prefix is provided, it is added to the full method name of the gRPC call.
 */
public class PrefixInjectClientInterceptor implements ClientInterceptor {
    private static final Logger log = LoggerFactory.getLogger(PrefixInjectClientInterceptor.class);

    // The prefix that will be prepended to the full method name, if provided
    private final String prefix;

    /**
     * Constructor for PrefixInjectClientInterceptor.
     * The prefix, if provided, will be prepended to all full method names of the gRPC calls.
     * If no prefix is defined, the gRPC call will be processed without any modifications.
     *
     * @param prefix The prefix to be added to the gRPC method names. If blank, no prefix will be added.
     */
    public PrefixInjectClientInterceptor(String prefix) {
        // A null or whitespace-only prefix turns off injection. The prefix is used exactly as
        // given, without trimming, so " svc" keeps its leading space in the method name.
        this.prefix = prefix;
    }

    /**
     * This method intercepts the gRPC call and modifies the full method name by adding the prefix (if provided).
     *
     * @param method      The method descriptor for the gRPC call.
     * @param callOptions The call options, such as deadlines or other settings.
     * @param next        The next channel in the gRPC pipeline where the call will be applied.
     * @param <R>         The type of the request object.
     * @param <T>         The type of the response object.
     * @return A new ClientCall instance for the method, with the modified method name if a prefix is set.
     */
    @Override
    public <R, T> ClientCall<R, T> interceptCall(MethodDescriptor<R, T> method, CallOptions callOptions, Channel next) {
        // Check if the prefix is provided
        if (StringUtils.isNotBlank(prefix)) {
            // Construct the modified full method name by adding the prefix
            String modifiedMethodName = prefix + "/" + method.getFullMethodName();
            // Example: prefix "svc" with method "pkg.Service/Call" gives "svc/pkg.Service/Call".
            // toBuilder keeps the original marshallers and method type, so only the name changes.
            // The receiving side must route on the prefixed name.
            MethodDescriptor<R, T> modifiedMethod = method.toBuilder()
                    .setFullMethodName(modifiedMethodName)
                    .build();

            // Log the modified method name for debugging/tracing purposes
            log.debug("Prefix added to gRPC client request {}", modifiedMethodName);

            // Return a new ClientCall instance with the modified method
            return next.newCall(modifiedMethod, callOptions);
        }
        // If no prefix is provided, return the original call with no modifications
        return next.newCall(method, callOptions);
    }
}
