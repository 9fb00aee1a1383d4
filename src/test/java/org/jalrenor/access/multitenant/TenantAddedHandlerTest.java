/*
 * Tests for TenantAddedHandler. On construction it registers with MultiTenantService under the
 * TENANT_ADDED name, and when notified of a new tenant id it builds that tenant's context and sets
 * it as the current one. The handler and its mocks are created once for the whole class.
 */
package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.springframework.context.ApplicationEventPublisher;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class TenantAddedHandlerTest {

    @Mock
    private MultiTenantService multiTenantService;
    @Mock
    private ApplicationEventPublisher publisher;
    private TenantAddedHandler tenantAddedHandler;


    /**
     * Runs once per class, so the mocks keep their recorded calls across tests. The times(1)
     * checks hold because the constructor and notifyOnTenantAdded each run only once.
     */
    @BeforeClass
    public void beforeClass() {
        MockitoAnnotations.openMocks(this);
        tenantAddedHandler = new TenantAddedHandler(multiTenantService, publisher);
    }

    @Test
    public void testRegisterOnInit() {
        verify(multiTenantService, times(1)).listenToTenantAdded(eq(TenantAddedHandler.TENANT_ADDED), any(Consumer.class));
    }

    @Test
    public void testBuildTenantContext() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        TenantContext tenantContext = TenantContext.builder()
                .tenantUsername("tenant1Username")
                .tenantId("tenant1")
                .tenantJpdUrl("http://a.com")
                .tenantSchema("tenant1")
                .tenantMasterKey("aaa")
                .tenantJoinKey("bbb")
                .build();
        when(multiTenantService.buildTenantContextById("tenant1")).thenReturn(tenantContext);

        // The method is looked up by name with a String parameter, and setAccessible lets the test
        // invoke it even if it is not public.
        Method notifyOnTenantAdded = tenantAddedHandler.getClass().getDeclaredMethod("notifyOnTenantAdded", String.class);
        notifyOnTenantAdded.setAccessible(true);
        notifyOnTenantAdded.invoke(tenantAddedHandler, "tenant1");

        // Notification must build the context for the given id and then install that same
        // instance.
        verify(multiTenantService, times(1)).buildTenantContextById("tenant1");
        verify(multiTenantService, times(1)).setTenantContext(tenantContext);
    }
}
