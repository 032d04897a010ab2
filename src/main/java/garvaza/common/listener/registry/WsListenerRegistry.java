/*
 * Contract for a registry that maps listener interfaces to listeners. A listener is registered
 * either as an object or by class name, and is later fetched by interface. Registration can fail
 * on an invalid listener or a clash. Unregistering and lookup fail when nothing matches.
 */
package garvaza.common.listener.registry;

import garvaza.common.exception.InvalidWsListenerException;
import garvaza.common.exception.ListenerNotFoundException;
import garvaza.common.exception.OverlappingListenerException;

public interface WsListenerRegistry {

  public void registerWsListenerInstance(Object listenerInstance)
      throws InvalidWsListenerException, OverlappingListenerException;

  public void registerWsListenerByClassName(String listenerName)
      throws InvalidWsListenerException, OverlappingListenerException;

  public void unregisterWsListenerInstance(Object listenerInstance)
      throws InvalidWsListenerException, ListenerNotFoundException;

  public void unregisterWsListenerByClassName(String listenerName)
      throws InvalidWsListenerException, ListenerNotFoundException;

  /**
   * Returns the listener bound to the given interface, or throws ListenerNotFoundException when
   * none can be supplied.
   */
  public Object getWsListener(Class listenerInterface) throws ListenerNotFoundException;

}
