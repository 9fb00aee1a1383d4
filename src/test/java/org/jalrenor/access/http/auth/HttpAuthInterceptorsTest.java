/*
 * Runs a local HTTP server that records each request's Authorization header, then checks that the
 * preemptive access-auth interceptors for Apache HttpClient 4 and 5 send a Bearer token on the
 * very first request. The client-5 test also checks that TenantContextInterceptor takes the tenant
 * from a request header. Both tests share the recorded list, which is cleared before each one.
 */
package org.jalrenor.access.http.auth;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.jalrenor.access.http.auth.client5.PreemptiveAccessAuthInterceptor5;
import org.jalrenor.access.http.auth.client5.TenantContextInterceptor;
import org.jalrenor.access.multitenant.MultiTenantServiceImpl;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.jalrenor.access.common.rpc.Configuration.JF_TENANT_ID_KEY;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;

@Test
public class HttpAuthInterceptorsTest {
    /**
     * Written by the server's handler thread and read by the test thread, hence a concurrent list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String url;

    @BeforeClass
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null", so a request without a
            // token still shows up in the list.
            received.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass(alwaysRun = true)
    public void stopServer() {
        server.stop(0);
    }

    @BeforeMethod
    public void clearReceived() {
        received.clear();
    }

    public void client4SendsBearerOnFirstRequest() throws IOException {
        try (var client = org.apache.http.impl.client.HttpClients.custom()
                .addInterceptorFirst(new PreemptiveAccessAuthInterceptor() {
                    // A fixed token, so no token has to be issued and the header value is known in
                    // advance.
                    protected String getOrCreateToken() {
                        return "t4";
                    }
                }).build()) {
            client.execute(new org.apache.http.client.methods.HttpGet(url)).close();
        }
        assertEquals(received, List.of("Bearer t4"));
    }

    public void client5SendsBearerAndLoadsTenantFromHeader() throws IOException {
        MultiTenantConfiguration config = new MultiTenantConfiguration();
        config.setEnabled(true);
        TenantRegistryService registry = new TenantRegistryService();
        registry.putTenant(TenantContext.builder().tenantId("t1").build());
        // Multi-tenancy is enabled and the registry knows only tenant t1.
        MultiTenantServiceImpl tenants = new MultiTenantServiceImpl(config, new TenantContextService(), registry);
        try (CloseableHttpClient client = HttpClients.custom()
                .addRequestInterceptorFirst(new TenantContextInterceptor(tenants))
                .addRequestInterceptorLast(new PreemptiveAccessAuthInterceptor5() {
                    protected String getOrCreateToken() {
                        return "t5";
                    }
                }).build()) {
            // The tenant id travels in the header named by JF_TENANT_ID_KEY.
            HttpGet get = new HttpGet(url);
            get.setHeader(JF_TENANT_ID_KEY.name(), "t1");
            // The response handler reads the tenant inside execute(), where the test expects the
            // value the interceptor took from the header.
            assertEquals(client.execute(get, response -> tenants.getTenantId()), "t1");
            // A request without the tenant header fails on the client; since only one Bearer entry
            // is recorded below, it never reached the server.
            assertThrows(ClientProtocolException.class, () -> client.execute(new HttpGet(url), response -> null));
        }
        assertEquals(received, List.of("Bearer t5"));
    }
}
