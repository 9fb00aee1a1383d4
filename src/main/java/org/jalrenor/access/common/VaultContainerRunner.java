/*
 * Runs a Vault server in a Docker container for tests and prepares it for AppRole logins. The
 * container is a static field shared by every instance; it is seeded with two keys under
 * secret/testing and counts as ready once its health endpoint answers 200. startUp must run first:
 * it builds the endpoint from the mapped port, creates an admin template with the root token,
 * rewrites the default policy and enables AppRole auth. Only then can createAppRole issue
 * credentials, and tearDown stops the shared container.
 */
package org.jalrenor.access.common;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;

import org.apache.http.client.utils.URIBuilder;
import org.springframework.vault.authentication.TokenAuthentication;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.Policy;
import org.springframework.vault.support.VaultMount;
import org.testcontainers.containers.wait.strategy.Wait;
import org.testcontainers.utility.DockerImageName;
import org.testcontainers.vault.VaultContainer;

public class VaultContainerRunner {

    private static final int VAULT_UNSECURE_PORT = 8200;

    private static final DockerImageName VAULT_DOCKER_IMAGE = DockerImageName.parse("vault:1.12.2");
    private static final String VAULT_ADMIN_TOKEN = "123456";

    /**
     * Because the field is static, tearDown on any instance stops the container for all of them.
     */
    public static final VaultContainer<?> vaultContainer = new VaultContainer<>(VAULT_DOCKER_IMAGE)
            .withVaultToken(VAULT_ADMIN_TOKEN).withExposedPorts(VAULT_UNSECURE_PORT)
            .waitingFor(Wait.forHttp("/v1/sys/health").forStatusCode(200).forPort(VAULT_UNSECURE_PORT))
            .withSecretInVault("secret/testing", "top_secret=password1", "db_password=dbpassword1");

    @Getter
    private VaultEndpoint vaultUnsecureEndpoint;

    private VaultTemplate adminTemplate;

    /**
     * SneakyThrows lets the checked URISyntaxException from URIBuilder.build escape without a
     * throws clause.
     */
    @SneakyThrows
    public void startUp() {
        vaultContainer.start();

        // Docker publishes the container's port 8200 on a host port of its choosing, so the mapped
        // port can only be read after start.
        vaultUnsecureEndpoint = VaultEndpoint.from(new URIBuilder()
                .setHost(vaultContainer.getHost())
                .setPort(vaultContainer.getMappedPort(VAULT_UNSECURE_PORT))
                .setScheme("http")
                .build());
        adminTemplate = new VaultTemplate(getVaultUnsecureEndpoint(), new TokenAuthentication(VAULT_ADMIN_TOKEN));

        // Replaces the default policy so tokens carrying it can read anything under secret/ and
        // can read, create or update sys/capabilities-self.
        adminTemplate.opsForSys().createOrUpdatePolicy("default", Policy.of(
                Policy.Rule.builder().path("secret/*").capability(Policy.BuiltinCapabilities.READ).build(),
                Policy.Rule.builder().path("sys/capabilities-self")
                        .capabilities(Policy.BuiltinCapabilities.READ, Policy.BuiltinCapabilities.CREATE, Policy.BuiltinCapabilities.UPDATE).build()
        ));

        adminTemplate.opsForSys().authMount("approle", VaultMount.create("approle"));
    }

    public AppRoleResult createAppRole(String roleName) {
        // Needs startUp first, or adminTemplate is null. Writing with no body creates the role
        // with Vault's defaults, or updates it if it already exists.
        adminTemplate.write(String.format("auth/approle/role/%s", roleName));

        // Each call generates a new secret ID for the role.
        String secretID = (String) adminTemplate.write(String.format("auth/approle/role/%s/secret-id", roleName))
                .getData()
                .get("secret_id");

        String roleID = (String) adminTemplate.read(String.format("auth/approle/role/%s/role-id", roleName))
                .getRequiredData()
                .get("role_id");

        return new AppRoleResult(secretID, roleID);
    }

    public void tearDown() {
        vaultContainer.stop();
    }

    /**
     * Lombok Value makes the fields private and final and adds getters, equals, hashCode and an
     * all-args constructor taking secretId, then roleId.
     */
    @Value
    public static class AppRoleResult {
        String secretId;
        String roleId;
    }
}
