/*
 * Creates a registry of the class named by the system property whose key is
 * WS_LISTENER_REGISTRY_IMPL, using its no-argument constructor. When that property is unset, it
 * falls back to a new WsListenerRegistryImpl. Each call returns a new object, yet default
 * registries all share one static map of listeners.
 */
package garvaza.common.listener.registry;

import garvaza.common.exception.WsListenerRegistryException;
import garvaza.common.listener.registry.implementation.WsListenerRegistryImpl;

public class WsListenerRegistryFactory {

  public static final String WS_LISTENER_REGISTRY_IMPL =
      "garvaza.common.listener.registry.implementation";

  public static WsListenerRegistry getWsListenerRegistry()
      throws WsListenerRegistryException {

    String wsListenerRegistryImpl = null;

    try {

      wsListenerRegistryImpl = System.getProperty(WS_LISTENER_REGISTRY_IMPL);

      // When the property is unset, getProperty returns null, and Class.forName(null) throws a
      // NullPointerException, which selects the default below.
      return
          (WsListenerRegistry)Class.forName(wsListenerRegistryImpl).newInstance();

    } catch (NullPointerException ex) {

      return new WsListenerRegistryImpl();

    } catch (IllegalArgumentException ex) {

      return new WsListenerRegistryImpl();


    } catch (ClassNotFoundException ex) {

      // The message names the property value that failed, and the original exception is kept as
      // the cause.
      throw new WsListenerRegistryException(wsListenerRegistryImpl +
              " class not found", ex);

    } catch (IllegalAccessException ex) {

      throw new WsListenerRegistryException(WsListenerRegistryFactory.class.getName() +
              " does not have access to instantiate " + wsListenerRegistryImpl, ex);

    } catch (InstantiationException ex) {

       throw new WsListenerRegistryException(WsListenerRegistryFactory.class.getName() +
              " could not instantiate " + wsListenerRegistryImpl, ex);

    }

  }

}
