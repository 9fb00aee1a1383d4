/*
 * Launches an external router binary for integration tests and blocks until its Traefik API
 * reports the Access route. startRouter picks a random home directory under target/itests and gets
 * gRPC, external and Traefik API ports from TestUtils. It then builds a RouterProcess
 * configuration with the join key, the optional master key and the platform-specific executable,
 * starts the process and polls Traefik through waitForRouterToLoad. The process and the gRPC port
 * live in fields, so the URL getters and stop only give useful results after startRouter has run.
 */
package org.jalrenor.access.common;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.common.platform.test.helpers.RouterProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterLoader {
    private static final Logger log = LoggerFactory.getLogger(RouterLoader.class);

    /**
     * Not final; startRouter reads it through the protected getJoinKey, which a subclass can
     * override.
     */
    private String joinKey;
    private final String masterKey;

    /**
     * Null until startRouter creates it; stop checks for null, getRouterBaseUrl does not.
     */
    private RouterProcess routerProcess;
    /**
     * Stays zero until startRouter assigns a port.
     */
    private int routerGrpcPort;

    private Random random = new Random();

    public RouterLoader(String joinKey, String masterKey) {
        this.joinKey = joinKey;
        this.masterKey = masterKey;
    }

    public void startRouter(String accessURL, int internalPort) throws Exception {
        log.info("Starting external Router process.");
        // nextLong may be negative, so a name like .router-for-itests_-4211 is possible; the
        // random suffix gives each run its own router home.
        String randomRouterDirPrefix = ".router-for-itests_" + random.nextLong();
        String routerHomePath = new File("target/itests", randomRouterDirPrefix).getAbsolutePath();

        // Each port request gets a label made of the class name, the internal port and the role,
        // so loaders with different internal ports use different labels.
        routerGrpcPort = TestUtils.getFreePort(getClass().getSimpleName() + internalPort + "router", 7);

        RouterProcess.RouterProcessConfig.RouterProcessConfigBuilder routerProcessConfigBuilder = RouterProcess.RouterProcessConfig.builder()
                .home(routerHomePath)
                .grpcPort(routerGrpcPort)
                .internalPort(internalPort)
                .externalPort(TestUtils.getFreePort(getClass().getSimpleName() + internalPort + "routerexternal", 38))
                .traefikApiPort(TestUtils.getFreePort(getClass().getSimpleName() + internalPort + "traefik", 35))
                .accessUrl(accessURL)
                .joinKey(getJoinKey())
                .executablePath(getExecutablePath())
                .localHealthCheckInterval(1000)
                .topologyExternalRefreshInterval(1000);

        RouterProcess.RouterProcessConfig routerConfig = routerProcessConfigBuilder.build();
        // Applied after build and only when present; with a null master key the built
        // configuration stays as the builder produced it.
        if (masterKey != null) {
            routerConfig.setMasterKey(masterKey);
        }
        routerProcess = new RouterProcess(routerConfig);
        routerProcess.start();

        waitForRouterToLoad(routerProcess.getTraefikApiPort());
    }

    public void stop() {
        // The guard makes stop a no-op when startRouter never ran or failed before the process was
        // created.
        if (routerProcess != null) {
            routerProcess.stop();
        }
    }

    // Polls the Traefik API until the Access backend route shows up, or gives up after 30 seconds
    private void waitForRouterToLoad(int traefikApiPort) throws InterruptedException, IOException {
        HttpBuilder clientBuilder = new HttpBuilder().hostFromUrl("http://localhost:" + traefikApiPort);
        log.info("Waiting for Access <> Router registration");

        try (CloseableHttpClient traefikClient = clientBuilder.build()) {
            // The deadline is thirty seconds from now; the loop also exits as soon as the route is
            // seen.
            long timeout = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);

            boolean registeredServer = false;

            while (System.currentTimeMillis() < timeout && !registeredServer) {
                // Each attempt opens and closes its own response, so the connection is released
                // before the next poll.
                try (CloseableHttpResponse res = traefikClient.execute(new HttpGet("/api"))) {
                    int statusCode = res.getStatusLine().getStatusCode();
                    String reply = EntityUtils.toString(res.getEntity());

                    // Registration counts only when the body names a backend starting with jfac_
                    // and has a path rule for the com.jalrenor.access prefix; the doubled
                    // backslashes match regex dots as they appear escaped in JSON. The status code
                    // is only logged, never checked.
                    if (reply.contains("\"backend\":\"jfac_") &&
                            reply.contains("{\"rule\":\"Path: /{part0:com\\\\.jalrenor\\\\.access\\\\..*}\"}}")) {
                        log.info("Traefik api answered api with status {}", statusCode);
                        registeredServer = true;
                    }
                } catch (IOException e) {
                    // Connection failures, such as while Traefik is still starting, are logged and
                    // retried instead of ending the wait.
                    log.info("Traefik api failed with message {}", e.getMessage());
                }

                // Skipping the sleep after a match lets the loop condition exit at once.
                if (!registeredServer) {
                    TimeUnit.MILLISECONDS.sleep(200);
                }
            }

            // On timeout the method only logs and returns normally, so startRouter completes
            // without an exception.
            if (!registeredServer) {
                log.error("Giving Up waiting for successful api");
            }
            log.info("Finished waiting for access server to register itself");
        }
    }

    public String getRouterBaseUrl() {
        // Called before startRouter this throws NullPointerException, because routerProcess is
        // still null.
        return routerProcess.getRouterUrl();
    }

    public String getRouterGrpcBaseUrl() {
        // Host and port with no scheme, e.g. localhost:50051 for port 50051.
        return "localhost:" + getRouterGrpcPort();
    }

    public int getRouterGrpcPort() {
        return routerGrpcPort;
    }

    protected String getJoinKey() {
        return joinKey;
    }

    protected String getMasterKey() {
        return masterKey;
    }

    protected String getExecutablePath() {
        String binSuffix;

        // Only amd64 binaries are looked up; any OS other than macOS, Linux or Windows fails here.
        if (SystemUtils.IS_OS_MAC_OSX) {
            binSuffix = "darwin-amd64";
        } else if (SystemUtils.IS_OS_LINUX) {
            binSuffix = "linux-amd64";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            binSuffix = "windows-amd64.exe";
        } else {
            throw new IllegalStateException("couldn't find a proper router bin for OS: " + SystemUtils.OS_NAME);
        }
        // Candidates are tried in order relative to the working directory: first the server
        // application module's build output, then this module's own target directory. The first
        // one that exists wins; if neither exists, orElseThrow raises NoSuchElementException. On
        // Linux the second candidate is target/test-resources/router/bin/jf-router-linux-amd64.
        final File file = Stream
                .of("../../server/application/target/test-resources/router/bin/jf-router-" + binSuffix,
                        "target/test-resources/router/bin/jf-router-" + binSuffix)
                .map(File::new)
                .filter(File::exists)
                .findFirst()
                .orElseThrow();

        log.info("using router bin at:'{}'", file.getAbsoluteFile());

        return file.getAbsolutePath();
    }
}
