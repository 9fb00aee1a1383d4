package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class MultiTenantServiceTest {

    private MultiTenantService multiTenantService;
    private TenantContext tenantContext;
    private AutoCloseable mockitoCloseable;

    @Mock
    private MultiTenantConfiguration multiTenantConfiguration;
    @Mock
    private TenantContextService tenantContextService;
    @Mock
    private TenantRegistryService tenantRegistryService;

    @BeforeMethod
    public void setUp() {
        // Mocks are recreated before each method so that stubs and invocation counts do not leak
        // between tests. The handle is closed in afterMethod.
        mockitoCloseable = MockitoAnnotations.openMocks(this);
        multiTenantService = new MultiTenantService(multiTenantConfiguration, tenantContextService, tenantRegistryService);
        // Only tenantId "tenant1" is asserted by the tests. The other fields just make the context
        // complete.
        tenantContext = TenantContext.builder()
                .tenantUsername("tenant1Username")
                .tenantId("tenant1")
                .tenantJpdUrl("http://a.com")
                .tenantSchema("tenant1")
                .tenantMasterKey("aaa")
                .tenantJoinKey("bbb").build();
        // Enabled is the default for every test. Tests for the disabled path override it after
        // setUp.
        Mockito.when(multiTenantConfiguration.getEnabled()).thenReturn(true);
    }

    @AfterMethod
    public void afterMethod() throws Exception {
        mockitoCloseable.close();
    }


    @Test
    public void testIsEnabled() {
        AssertJUnit.assertTrue(multiTenantService.isEnabled());
        Mockito.when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        AssertJUnit.assertFalse(multiTenantService.isEnabled());
    }

    @Test
    public void testGetId() throws TenantRegistryException {
        Mockito.when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        AssertJUnit.assertEquals(Optional.of("tenant1"), multiTenantService.getId());
    }

    @Test
    public void testGetIdWhenMultiTenantIsDisabled() throws TenantRegistryException {
        Mockito.when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        // With the feature off, getId answers empty without reading the tenant context.
        AssertJUnit.assertEquals(Optional.empty(), multiTenantService.getId());
    }

    @Test
    public void testGetCellId() {
        Mockito.when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        AssertJUnit.assertEquals(multiTenantService.getCellId(), "cell1");
    }

    @Test
    public void testGetAllTenantIds() throws TenantRegistryException {
        Mockito.when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        Mockito.when(tenantRegistryService.getAllTenantIds()).thenReturn(Set.of("tenant1"));
        AssertJUnit.assertEquals(Set.of("tenant1"), multiTenantService.getAllTenantIds());
    }

    @Test
    public void testGetAllTenantIdsThrowsException() throws TenantRegistryException {
        Mockito.when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        Mockito.when(tenantRegistryService.getAllTenantIds()).thenThrow(new TenantRegistryException("error"));
        // The checked TenantRegistryException must reach callers as an unchecked
        // IllegalStateException.
        Assert.assertThrows(IllegalStateException.class, () -> multiTenantService.getAllTenantIds());
    }

    @Test
    public void testGetOptionalTenantContext() {
        Mockito.when(tenantContextService.getOptionalTenantContext()).thenReturn(Optional.of(tenantContext));
        Optional<TenantContext> optionalTenantContext = multiTenantService.getOptionalTenantContext();
        AssertJUnit.assertTrue(optionalTenantContext.isPresent());
        AssertJUnit.assertEquals(tenantContext, optionalTenantContext.get());
    }

    @Test
    public void testClearTenantContext() {
        multiTenantService.clearTenantContext();
        // The clear is delegated exactly once, with no further calls counted.
        Mockito.verify(tenantContextService, Mockito.times(1)).clearTenantContext();
    }

    @Test
    public void testSetTenantContext() {
        multiTenantService.setTenantContext(tenantContext);
        Mockito.verify(tenantContextService, Mockito.times(1)).setTenantContext(tenantContext);
    }

    @Test
    public void testDoForEachTenant() throws TenantRegistryException {
        Set<String> tenants = Set.of("tenant1", "tenant2", "tenant3");
        Mockito.when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        // Repeats the setUp default, so this test does not depend on it.
        Mockito.when(multiTenantConfiguration.getEnabled()).thenReturn(true);
        Mockito.when(tenantRegistryService.getTenantContext("tenant1")).thenReturn(tenantContext);
        Mockito.when(tenantRegistryService.getTenantContext("tenant2")).thenReturn(tenantContext);
        Mockito.when(tenantRegistryService.getTenantContext("tenant3")).thenReturn(tenantContext);
        Mockito.when(tenantRegistryService.getAllTenantIds()).thenReturn(tenants);
        multiTenantService.doForEachTenant(() -> {});

        // One registry lookup per id in the set, so duplicates in the registry result would not be
        // counted here.
        Mockito.verify(tenantRegistryService, Mockito.times(3)).getTenantContext(ArgumentMatchers.anyString());
        // All three tenant ids resolve to the same context object, so the count is one set per
        // tenant.
        Mockito.verify(tenantContextService, Mockito.times(3)).setTenantContext(tenantContext);
    }

    @Test
    public void testGetValueByKey() throws TenantRegistryException {
        String expected = "test value";
        String key = "test key";
        Mockito.when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        Mockito.when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        // The arguments are built by calling the stubs set just above, so the expectation is keyed
        // on ("test key", "cell1", "tenant1"). The service must pass these exact values or the
        // stub returns Mockito's default.
        Mockito.when(tenantRegistryService.getTenantValueByKey(key, multiTenantConfiguration.getCellId(), tenantContextService.getTenantContext().getTenantId())).thenReturn(Optional.of(expected));
        AssertJUnit.assertEquals(multiTenantService.getValueByKey(key).get(), expected);

        // multiTenantService is a real object, not a mock, so this works only because isEnabled()
        // calls multiTenantConfiguration.getEnabled(). That makes getEnabled() the last mock call
        // Mockito records, and the stub lands on it. If isEnabled() stops reading the
        // configuration, this line fails at runtime.
        Mockito.when(multiTenantService.isEnabled()).thenReturn(false);
        AssertJUnit.assertFalse(multiTenantService.getValueByKey(key).isPresent());
    }

    @Test
    public void testGetValueByPrefix() throws TenantRegistryException {
        Map<String, String> expectedMap = Map.of(
                "key1", "value1",
                "key2", "value2"
        );
        String prefix = "test";
        Mockito.when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        Mockito.when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        // Keyed on ("test", "cell1", "tenant1") through the stubs above. Any other argument
        // returns Mockito's default instead of expectedMap.
        Mockito.when(tenantRegistryService.getTenantKeyValueByPrefix(prefix, multiTenantConfiguration.getCellId(), tenantContextService.getTenantContext().getTenantId())).thenReturn(expectedMap);
        AssertJUnit.assertEquals(multiTenantService.getValuesByPrefix(prefix), expectedMap);

        // Same mechanism as in testGetValueByKey: this stubs multiTenantConfiguration.getEnabled()
        // through the real isEnabled() call.
        Mockito.when(multiTenantService.isEnabled()).thenReturn(false);
        // When disabled, the prefix lookup returns null rather than an empty map, unlike
        // getValueByKey, which returns an empty Optional.
        AssertJUnit.assertNull(multiTenantService.getValuesByPrefix(prefix));
    }

    @Test
    public void testDoForEachTenantWhenMtDisabled() throws TenantRegistryException {
        Mockito.when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        multiTenantService.doForEachTenant(() -> {});
        // With the feature off, the action must not run against any tenant, so the registry is
        // never queried.
        Mockito.verify(tenantRegistryService, Mockito.never()).getAllTenantIds();
    }

    @Test
    public void testGetTenantId() throws TenantRegistryException {
        Mockito.when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        Mockito.when(multiTenantConfiguration.getEnabled()).thenReturn(true);
        Mockito.when(tenantContextService.getTenantContext()).thenReturn(tenantContext);
        String tenantId = multiTenantService.getTenantId();

        // The id comes from the current thread's context in a single lookup, not from the
        // registry.
        Mockito.verify(tenantContextService, Mockito.times(1)).getTenantContext();
        AssertJUnit.assertEquals(tenantContext.getTenantId(), tenantId);
    }

    @Test
    public void testGetTenantIdWhenMtDisabled() throws TenantRegistryException {
        Mockito.when(multiTenantConfiguration.getEnabled()).thenReturn(false);
        String tenantId = multiTenantService.getTenantId();

        Mockito.verify(tenantRegistryService, Mockito.never()).getTenantContext(ArgumentMatchers.anyString());
        // In single-tenant mode the id is the fixed "single_tenant", and the registry is never
        // consulted.
        AssertJUnit.assertEquals("single_tenant", tenantId);
    }

    @Test
    public void testGetTenantCertificate() {
        Mockito.when(multiTenantConfiguration.getCellId()).thenReturn("cell1");
        Mockito.when(tenantContextService.getOptionalTenantContext()).thenReturn(Optional.of(tenantContext));
        // Certificates are looked up by cell and by the tenant id taken from the optional context.
        // A missing context is not exercised here.
        Mockito.when(tenantRegistryService.getTenantCertificates("cell1", tenantContext.getTenantId())).thenReturn(Map.of("access.keys.private", "private.crt"));
        Map<String, String> certs = multiTenantService.getTenantCertificates();
        AssertJUnit.assertEquals(1, certs.size());
        AssertJUnit.assertEquals("private.crt", certs.get("access.keys.private"));
    }
}
