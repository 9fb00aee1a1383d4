/*
 * Checks that registry changes to one tenant reach the publisher as events, in order, each with
 * the right tenant context. The tenant is first put with the three database keys, then put again
 * with a trusted CA key added, then removed. TenantEventsHandler and
 * TrustedCertificateChangedHandler turn these registry callbacks into events through a publisher
 * that records them. The test expects one added, one trusted certificate changed and one removed
 * event.
 */
package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationEventPublisher;
import org.testng.Assert;
import org.testng.annotations.Test;

public class TenantEventsTest {

    @Test
    public void testRegistryChangesArePublished() {
        MultiTenantConfiguration configuration = new MultiTenantConfiguration();
        configuration.setEnabled(true);
        TenantRegistryService registry = new TenantRegistryService();
        MultiTenantServiceImpl service = new MultiTenantServiceImpl(configuration, new TenantContextService(), registry);
        List<Object> events = new ArrayList<>();
        List<String> contextIds = new ArrayList<>();
        // The publisher notes the thread's tenant context id at publish time, then clears it so
        // that no context is carried over to the next event it records.
        ApplicationEventPublisher publisher = event -> {
            events.add(event);
            contextIds.add(service.getOptionalTenantContext().map(TenantContext::getId).orElse(null));
            service.clearTenantContext();
        };
        new TenantEventsHandler(service, publisher);
        new TrustedCertificateChangedHandler(publisher, service);
        Map<String, String> db = Map.of("access.database.url", "u", "access.database.username", "n",
                "access.database.password", "p");

        registry.putTenant(TenantContext.builder().tenantId("t1").additionalProperties(db).build());
        // The second put keeps the same database values and only adds access.trusted.ca, so the
        // test expects a trusted certificate event from it rather than a second added event.
        Map<String, String> trusted = new HashMap<>(db);
        trusted.put("access.trusted.ca", "cert");
        registry.putTenant(TenantContext.builder().tenantId("t1").additionalProperties(trusted).build());
        registry.removeTenant("t1");

        Assert.assertEquals(events.size(), 3);
        Assert.assertTrue(events.get(0) instanceof TenantAddedEvent);
        Assert.assertTrue(events.get(1) instanceof TrustedCertificateChangedEvent);
        Assert.assertEquals(events.get(2), new TenantRemovedEvent("t1"));
        // The null for the third event shows that the removal is published with no tenant context
        // set.
        Assert.assertEquals(contextIds, Arrays.asList("t1", "t1", null));
    }
}
