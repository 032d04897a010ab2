/*
 * Exercises the listener registry obtained through WsListenerRegistryFactory: registering an
 * instance or a class name under the listener interface it implements, refusing overlaps, removal,
 * refusing invalid names, the system property fallback and a bad factory property. A registration
 * made through one getWsListenerRegistry result is seen through a later one, so the @After method
 * clears both system properties and removes any registration to keep the tests independent of each
 * other.
 */
package garvaza.common.listener.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import garvaza.common.exception.InvalidWsListenerException;
import garvaza.common.exception.ListenerNotFoundException;
import garvaza.common.exception.OverlappingListenerException;
import garvaza.common.exception.WsListenerRegistryException;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;

public class WsListenerRegistryTest {

    /**
     * A listener whose methods do nothing; it is public and static with a no-argument constructor,
     * and the class-name tests register it by its name.
     */
    public static class Listener implements SmsCallbackListener {
        public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfo) {
        }
        public void notifySmsReception(SmsMessageInfoBean messageInfo) {
        }
    }

    @After
    public void clear() throws Exception {
        // The factory property is cleared first; otherwise, after the missing-class test, the
        // lookup below would fail on the class that test named.
        System.clearProperty(WsListenerRegistryFactory.WS_LISTENER_REGISTRY_IMPL);
        System.clearProperty(SmsCallbackListener.class.getName());
        // ListenerNotFoundException here only means the test left nothing registered.
        try {
            WsListenerRegistryFactory.getWsListenerRegistry()
                    .unregisterWsListenerByClassName(SmsCallbackListener.class.getName());
        } catch (ListenerNotFoundException e) {
            // nothing registered
        }
    }

    @Test
    public void instanceIsFoundUnderItsInterfaceAndRegisteredOnce() throws Exception {
        WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
        Listener listener = new Listener();
        registry.registerWsListenerInstance(listener);
        assertSame(listener, WsListenerRegistryFactory.getWsListenerRegistry()
                .getWsListener(SmsCallbackListener.class));
        // While the instance is held, a class-name registration for the same interface is refused.
        try {
            registry.registerWsListenerByClassName(Listener.class.getName());
            fail("overlapping listener accepted");
        } catch (OverlappingListenerException e) {
            // expected
        }
        registry.unregisterWsListenerInstance(listener);
        try {
            registry.getWsListener(SmsCallbackListener.class);
            fail("unregistered listener found");
        } catch (ListenerNotFoundException e) {
            // expected
        }
    }

    @Test
    public void subclassOfAListenerIsFoundUnderTheInheritedInterface() throws Exception {
        WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
        // The anonymous subclass implements SmsCallbackListener only through Listener, so this
        // checks that an inherited interface is found.
        Listener listener = new Listener() { };
        registry.registerWsListenerInstance(listener);
        assertSame(listener, registry.getWsListener(SmsCallbackListener.class));
    }

    @Test
    public void classNameGivesAFreshInstancePerLookup() throws Exception {
        WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
        // Registered by name, the registry creates a new Listener for every lookup, so the two
        // lookups below return distinct objects.
        registry.registerWsListenerByClassName(Listener.class.getName());
        Object first = registry.getWsListener(SmsCallbackListener.class);
        assertTrue(first instanceof Listener);
        assertNotSame(first, registry.getWsListener(SmsCallbackListener.class));
    }

    @Test
    public void invalidListenersAreRefused() throws Exception {
        WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
        // Three names that must be refused: an interface, a name with no class behind it, and a
        // class that is not an SmsCallbackListener.
        String[] names = {SmsCallbackListener.class.getName(), "no.such.Listener", String.class.getName()};
        for (String name : names) {
            try {
                registry.registerWsListenerByClassName(name);
                fail(name + " accepted");
            } catch (InvalidWsListenerException e) {
                // expected
            }
        }
        try {
            // Nothing is registered at this point, so removing an unknown instance must raise
            // rather than be ignored.
            registry.unregisterWsListenerInstance(new Listener());
            fail("missing listener unregistered");
        } catch (ListenerNotFoundException e) {
            // expected
        }
    }

    @Test
    public void systemPropertyNamesTheListenerWhenNoneIsRegistered() throws Exception {
        // The property's key is the interface's full name and its value the implementing class;
        // with no registration in this test the lookup falls back to it.
        System.setProperty(SmsCallbackListener.class.getName(), Listener.class.getName());
        assertTrue(WsListenerRegistryFactory.getWsListenerRegistry()
                .getWsListener(SmsCallbackListener.class) instanceof Listener);
    }

    @Test
    public void factoryPropertyNamingAMissingClassFails() {
        // The expected message below is the exact text the factory gives for a registry class it
        // cannot load.
        System.setProperty(WsListenerRegistryFactory.WS_LISTENER_REGISTRY_IMPL, "no.such.Registry");
        try {
            WsListenerRegistryFactory.getWsListenerRegistry();
            fail("missing registry class accepted");
        } catch (WsListenerRegistryException e) {
            assertEquals("no.such.Registry class not found", e.getMessage());
        }
    }

}
