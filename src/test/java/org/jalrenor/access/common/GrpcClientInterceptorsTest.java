/*
 * Starts an in-process gRPC server whose handler registry wraps every method in
 * ClientVersionServerInterceptor, then makes calls through client interceptors and compares the
 * single text reply. The reply puts the full method name, the client version as the provider
 * reports it ("none" when absent), and two minimum-version checks into one line. The tests can
 * then check in one comparison what the interceptor passed on and which method name arrived.
 */
package org.jalrenor.access.common;

import com.fasterxml.jackson.core.Version;

import io.grpc.CallOptions;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.HandlerRegistry;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerMethodDefinition;
import io.grpc.Status;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.jalrenor.access.version.AccessVersion;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class GrpcClientInterceptorsTest {
    /**
     * Plain UTF-8 strings, so method descriptors can be built without generated message classes.
     */
    private static final MethodDescriptor.Marshaller<String> STRING = new MethodDescriptor.Marshaller<>() {
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @SneakyThrows
        public String parse(InputStream stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    };
    /**
     * A unique in-process name, so separate runs do not share a server.
     */
    private final String name = InProcessServerBuilder.generateName();
    /**
     * The same provider the server interceptor wraps, and the reply reads the version through it,
     * so the reply shows what the interceptor made of each call's headers.
     */
    private final AccessClientVersionProvider provider = new AccessClientVersionProvider();
    private Server server;

    @BeforeClass
    public void startServer() throws Exception {
        ClientVersionServerInterceptor interceptor = new ClientVersionServerInterceptor(provider);
        ServerCallHandler<String, String> reply = (call, headers) -> {
            // Asks for the single unary request message; without this demand the server does not
            // deliver it.
            call.request(1);
            return new ServerCall.Listener<>() {
                @Override
                public void onHalfClose() {
                    call.sendHeaders(new Metadata());
                    // Reply format "<method> <type/version|none> <meets unknown minimum> <meets
                    // 99.0.0 minimum>"; a versioned client yields "true false" and one with no
                    // version "false false".
                    call.sendMessage(call.getMethodDescriptor().getFullMethodName() + " "
                            + provider.parseClientVersion().map(v -> v.type() + "/" + v.version()).orElse("none") + " "
                            + provider.isAccessVersionSatisfyMin(Map.of("java", Version.unknownVersion()), false) + " "
                            + provider.isAccessVersionSatisfyMin(Map.of("java", new Version(99, 0, 0, null, null, null)), false));
                    call.close(Status.OK, new Metadata());
                }
            };
        };
        // A fallback registry matches any method name, so prefixed names such as
        // "svc/test.Svc/Call" reach the same handler; each lookup builds a definition with the
        // interceptor in front of the reply.
        server = InProcessServerBuilder.forName(name).fallbackHandlerRegistry(new HandlerRegistry() {
            @Override
            public ServerMethodDefinition<?, ?> lookupMethod(String method, String authority) {
                return ServerMethodDefinition.create(method(method),
                        (call, headers) -> interceptor.interceptCall(call, headers, reply));
            }
        }).build().start();
    }

    @AfterClass(alwaysRun = true)
    public void stopServer() {
        server.shutdownNow();
    }

    @Test
    public void testClientVersionReachesServer() throws Exception {
        // Keeps only the part before the first '-', so a name like "1.4.0-SNAPSHOT" is expected to
        // arrive as "1.4.0".
        String version = AccessVersion.current().getName().split("-")[0];
        ServerInfo info = ServerInfo.builder().server("srv").serverVersion("7.1").build();
        Assert.assertEquals(call(new ClientVersionClientInterceptor(info)),
                "test.Svc/Call java/" + version + " true false");
    }

    @Test
    public void testTwoPartVersionGetsZeroPatch() {
        // A two-part string gains a zero patch: "1.2" prints as "1.2.0".
        Assert.assertEquals(AccessClientVersionProvider.parseVersionString("1.2").toString(), "1.2.0");
    }

    @DataProvider
    public Object[][] prefixes() {
        // "svc" is expected to be prepended with a '/', while a blank prefix leaves the method
        // name unchanged.
        return new Object[][]{{"svc", "svc/test.Svc/Call"}, {" ", "test.Svc/Call"}};
    }

    @Test(dataProvider = "prefixes")
    public void testPrefixInjected(String prefix, String expectedMethod) throws Exception {
        Assert.assertEquals(call(new PrefixInjectClientInterceptor(prefix)), expectedMethod + " none false false");
    }

    private static MethodDescriptor<String, String> method(String fullName) {
        return MethodDescriptor.newBuilder(STRING, STRING).setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(fullName).build();
    }

    /**
     * Opens a fresh channel for each call, sends one empty message, half-closes and waits up to
     * five seconds for the reply; the finally block shuts the channel down even when the wait
     * times out.
     */
    private String call(ClientInterceptor interceptor) throws Exception {
        ManagedChannel channel = InProcessChannelBuilder.forName(name).build();
        try {
            CompletableFuture<String> reply = new CompletableFuture<>();
            ClientCall<String, String> call = ClientInterceptors.intercept(channel, interceptor)
                    .newCall(method("test.Svc/Call"), CallOptions.DEFAULT);
            // Only onMessage completes the future, so a call that closes with an error makes get()
            // fail with a TimeoutException after five seconds.
            call.start(new ClientCall.Listener<>() {
                @Override
                public void onMessage(String message) {
                    reply.complete(message);
                }
            }, new Metadata());
            call.request(1);
            call.sendMessage("");
            call.halfClose();
            return reply.get(5, TimeUnit.SECONDS);
        } finally {
            channel.shutdownNow();
        }
    }
}
