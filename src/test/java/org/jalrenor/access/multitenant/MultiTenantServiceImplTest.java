/*
 * Unit tests for MultiTenantServiceImpl, built on three Mockito mocks. The configuration decides
 * whether multi-tenancy is on and which cell is used, the context service holds the current tenant
 * context, and the registry service looks tenants up. Each test stubs these mocks, calls one
 * service method, and checks either the returned value or which mock calls were made. Fresh mocks
 * and a fresh service are built before every test and released after it. Multi-tenancy is enabled
 * by default, so tests covering the single-tenant path restub getEnabled. Registry failures are
 * expected to surface as IllegalStateException.
 */
package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.testng.AssertJUnit.assertEquals;
import static org.testng.AssertJUnit.assertFalse;
import static org.testng.AssertJUnit.assertNull;
import static org.testng.AssertJUnit.assertTrue;

public class MultiTenantServiceImplTest {

    private MultiTenantServiceImpl multiTenantService;
    /**
     * Shared fixture for tenant1. Its additional properties hold two keys under the "test" prefix
     * and one certificate key, which the prefix and certificate tests rely on.
     */
    private TenantContext tenantContext;
    /**
     * Handle returned by openMocks, closed after each test so that stubs and recorded calls do not
     * carry over into the next test.
     */
    private AutoCloseable mockitoCloseable;

    @Mock
    private MultiTenantConfiguration multiTenantConfiguration;

    @Mock
    private TenantContextService tenantContextService;

    @Mock
    private TenantRegistryService tenantRegistryService;

    @BeforeMethod
    public void setUp() {
        // Must run before the constructor below, otherwise the service would be built with null
        // collaborators instead of the mocks.
        mockitoCloseable = MockitoAnnotations.openMocks(this);
        multiTenantService = new MultiTenantServiceImpl(multiTenantConfiguration, tenantContextService, tenantRegistryService);
        this.tenantContext = TenantContext.builder()
                .tenantUsername("tenant1Username")
                .tenantId("tenant1")
                .tenantJpdUrl("http://a.com")
                .tenantSchema("tenant1")
                .tenantMasterKey("aaa")
                .tenantJoinKey("bbb")
                .additionalProperties(Map.of("test.key1", "value1", "test.key2", "value2", "access.keys.private", "private.crt"))
                .build();
        // Default for every test. Tests that need the disabled path stub it again with false, and
        // the later stubbing wins.
        when(multiTenantConfiguration.getEnabled()).thenReturn(true);
    }

    @AfterMethod
    public void afterMethod() throws Exception {
        mockitoCloseable.close();
    }

    @Test
    public void testIsEnabled() {
        // The first check uses the default true from setUp, then the restub checks that the
        // service follows the flag rather than caching it.
        assertTrue(multiTenantService.isEnabled());
        when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        assertFalse(multiTenantService.isEnabled());
    }

    @Test
    public void testGetId() throws TenantRegistryException {
        when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        // The tenant id of the current context comes back wrapped in an Optional.
        assertEquals(Optional.of("tenant1"), multiTenantService.getId()) ;
    }

    @Test
    public void testGetIdWhenMultiTenantIsDisabled() throws TenantRegistryException {
        when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        // The context service is left unstubbed here, so a disabled service must answer empty
        // without needing a current context.
        assertEquals(Optional.empty(), multiTenantService.getId()) ;
    }

    @Test
    public void testGetCellId() {
        when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        assertEquals(multiTenantService.getCellId(), "cell1") ;
    }

    @Test
    public void testGetAllTenantIdsWhenMultiTenantIsDisabled() throws TenantRegistryException {
        when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        // In single-tenant mode the set holds only the placeholder id "single_tenant", and the
        // registry is not consulted.
        assertEquals(Set.of("single_tenant"), multiTenantService.getAllTenantIds()) ;
    }

    @Test
    public void testGetAllTenantIds() throws TenantRegistryException {
        when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        when(tenantRegistryService.getAllTenantIds()).thenReturn(Set.of("tenant1"));
        assertEquals(Set.of("tenant1"), multiTenantService.getAllTenantIds()) ;
    }

    @Test
    public void testGetAllTenantIdsThrowsException() throws TenantRegistryException {
        when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        // The checked TenantRegistryException from the registry must reach the caller as the
        // unchecked IllegalStateException asserted below.
        when(tenantRegistryService.getAllTenantIds()).thenThrow(new TenantRegistryException("error"));
        Assert.assertThrows(IllegalStateException.class, () -> multiTenantService.getAllTenantIds()) ;
    }

    @Test
    public void testGetOptionalTenantContext() {
        when(tenantContextService.getOptionalTenantContext()).thenReturn(Optional.of(tenantContext));
        Optional<TenantContext> optionalTenantContext = multiTenantService.getOptionalTenantContext();
        assertTrue(optionalTenantContext.isPresent());
        assertEquals(tenantContext, optionalTenantContext.get());
    }

    @Test
    public void testClearTenantContext() {
        multiTenantService.clearTenantContext();
        // Clearing is delegated and must happen exactly once per call.
        verify(tenantContextService, times(1)).clearTenantContext();
    }

    @Test
    public void testBuildTenantContextById() throws TenantRegistryException {
        when(tenantRegistryService.getTenantContext("tenant1")).thenReturn(tenantContext);
        TenantContext tenantContextFromService = multiTenantService.buildTenantContextById("tenant1");
        assertEquals(tenantContextFromService.getTenantId(), tenantContext.getTenantId());
    }

    @Test
    public void testBuildTenantContextByIdThrowsWhenMissingTenant() throws TenantRegistryException {
        when(tenantRegistryService.getTenantContext("tenant1")).thenThrow(new TenantRegistryException("error"));
        // Same wrapping rule as for the id set: a missing tenant in the registry becomes an
        // IllegalStateException.
        Assert.assertThrows(IllegalStateException.class, () -> multiTenantService.buildTenantContextById("tenant1"));
    }

    @Test
    public void testSetTenantContext() {
        multiTenantService.setTenantContext(tenantContext);
        verify(tenantContextService, times(1)).setTenantContext(tenantContext);
    }

    @Test
    public void testLoadContext() throws TenantRegistryException {
        when(tenantRegistryService.getTenantContext("tenant1")).thenReturn(tenantContext);
        multiTenantService.loadTenantContext("tenant1");
        // Loading combines two steps: fetch the context from the registry by id, then install it
        // as the current one through the context service.
        verify(tenantContextService, times(1)).setTenantContext(tenantContext);
    }

    @Test
    public void testLoadContextException() throws TenantRegistryException {
        when(tenantRegistryService.getTenantContext("tenant1")).thenThrow(new TenantRegistryException("error"));
        Assert.assertThrows(IllegalStateException.class, () -> multiTenantService.loadTenantContext("tenant1"));
    }

    @Test
    public void testDoForEachTenant() throws TenantRegistryException {
        Set<String> tenants = Set.of("tenant1", "tenant2", "tenant3");

        when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        when(multiTenantConfiguration.getEnabled()).thenReturn(true);
        // All three ids map to the same fixture, so setTenantContext(tenantContext) is counted
        // once per tenant, giving three calls in total.
        when(tenantRegistryService.getAllTenantContexts()).thenReturn(Map.of("tenant1", tenantContext,
                "tenant2", tenantContext, "tenant3", tenantContext));
        when(tenantRegistryService.getAllTenantIds()).thenReturn(tenants);

        multiTenantService.doForEachTenant(() -> {}, "test");

        // The contexts must be fetched in one registry call rather than once per tenant.
        verify(tenantRegistryService, times(1)).getAllTenantContexts();
        verify(tenantContextService, times(3)).setTenantContext(tenantContext);
    }

    @Test
    public void testGetValueByKey() throws TenantRegistryException {
        String expected = "value1";
        String key = "test.key1";

        when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        // With the context present, "test.key1" resolves to "value1" from the fixture's additional
        // properties.
        assertEquals(multiTenantService.getValueByKey(key).get(), expected);
        when(multiTenantService.isEnabled()).thenReturn(false);
        assertFalse(multiTenantService.getValueByKey(key).isPresent());
    }

    @Test
    public void testGetValueByKeyReturnsEmptyWhenNoContext() throws TenantRegistryException {
        when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        when(tenantContextService.getTenantContext()).thenThrow(new TenantRegistryException("Missing context"));

        // A registry failure while reading the current context yields an empty Optional instead of
        // propagating.
        assertEquals(multiTenantService.getValueByKey("key"), Optional.empty());
    }

    @Test
    public void testGetValueByKeyUnsafe() throws TenantRegistryException {
        String expected = "value1";
        String key = "test.key1";

        when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        assertEquals(multiTenantService.getValueByKeyUnsafe(key).get(), expected);
        when(multiTenantService.isEnabled()).thenReturn(false);
        assertFalse(multiTenantService.getValueByKey(key).isPresent());
    }

    @Test
    public void testGetValueByPrefix() throws TenantRegistryException {
        Map<String, String> expectedMap = Map.of("test.key1", "value1", "test.key2", "value2");
        String prefix = "test";

        when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        // Prefix "test" matches test.key1 and test.key2 but not access.keys.private, so the
        // expected map holds two of the three properties.
        assertEquals(multiTenantService.getValuesByPrefix(prefix), expectedMap);
        when(multiTenantService.isEnabled()).thenReturn(false);
        // When disabled, the result is null rather than an empty map.
        assertNull(multiTenantService.getValuesByPrefix(prefix));
    }

    @Test
    public void testDoForEachTenantWhenMtDisabled() throws TenantRegistryException {
        when(multiTenantConfiguration.getEnabled()).thenReturn(false);

        multiTenantService.doForEachTenant(() -> {}, "test");

        // When disabled, doForEachTenant must not query the registry for tenants.
        verify(tenantRegistryService, never()).getAllTenantContexts();
    }

    @Test
    public void testGetTenantId() throws TenantRegistryException {
        when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        when(multiTenantConfiguration.getEnabled()).thenReturn(true);
        when(this.tenantContextService.getTenantContext()).thenReturn(this.tenantContext);
        String tenantId = multiTenantService.getTenantId();
        // Exactly one context lookup is expected for each getTenantId call.
        verify(tenantContextService, times(1)).getTenantContext();
        assertEquals(this.tenantContext.getTenantId(),tenantId);
    }

    @Test
    public void testGetTenantIdWhenMtDisabled() throws TenantRegistryException {
        when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        String tenantId = multiTenantService.getTenantId();
        // In single-tenant mode the id is the fixed placeholder, and no registry lookup by id
        // takes place.
        verify(tenantRegistryService, never()).getTenantContext(anyString());
        assertEquals("single_tenant",tenantId);
    }

    @Test
    public void testGetTenantCertificateWhenSingleTenant() {
        when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        Map<String,String> certs = multiTenantService.getTenantCertificates();
        // Single-tenant mode gives an empty map, not null.
        assertTrue(certs.isEmpty());
    }

    @Test
    public void testGetTenantCertificate() throws TenantRegistryException {
        // The optional context is checked first, then the certificates are read from the context.
        when(tenantContextService.getOptionalTenantContext()).thenReturn(Optional.of(tenantContext));
        when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        Map<String,String> certs = multiTenantService.getTenantCertificates();
        // Of the fixture's three properties, only access.keys.private comes back, keyed by its
        // property name.
        assertEquals(1,certs.size());
        assertEquals("private.crt",certs.get("access.keys.private"));
    }

    @Test
    public void testGetTenantContextFromTenantTenantContextService() throws TenantRegistryException {
        when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        assertEquals(multiTenantService.getTenantContext(), tenantContext);

    }

    @Test
    public void testGetAllTenantContexts() throws TenantRegistryException {
        Map<String, TenantContext> tenantsContexts = Map.of("tenant1", tenantContext,
                "tenant2", tenantContext, "tenant3", tenantContext);
        when(tenantRegistryService.getAllTenantContexts()).thenReturn(tenantsContexts);

        // The registry's map is passed through unchanged.
        assertEquals(multiTenantService.getAllTenantContexts(), tenantsContexts);
    }

    @DataProvider(name = "provideListeners")
    public static Object[][] provideListeners() {
        // Each row pairs the enabled flag with how many listener registrations it should cause:
        // one when enabled, none when disabled.
        return new Object[][]{
                {true, 1},
                {false, 0},
        };
    }

    @Test(dataProvider = "provideListeners")
    public void testListenToChangesMTEnabled(boolean enabled, int expected) {
        when(multiTenantConfiguration.getEnabled()).thenReturn(enabled);

        multiTenantService.listenToTenantAdded("added", (tenant) -> {});

        // The any() matchers accept whatever the service passes beyond the name, so only the
        // number of registrations is checked.
        verify(tenantRegistryService, times(expected)).registerForTenantAdded(anyString(), any(), any());
    }

}
