/*
 * Keeps one static map from each @WsListener interface name to either a listener object or a
 * class-name String. Register and unregister calls first find the annotated interfaces through
 * getWsListenerInterfaces, then check every one before changing the map, so a call that throws
 * leaves the map as it was. getWsListener returns a stored object as it is, or builds a new
 * instance from a stored class name or from a system property named after the interface.
 */
package garvaza.common.listener.registry.implementation;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import garvaza.common.WsListener;
import garvaza.common.exception.InvalidWsListenerException;
import garvaza.common.exception.ListenerNotFoundException;
import garvaza.common.exception.OverlappingListenerException;
import garvaza.common.listener.registry.WsListenerRegistry;

/*
 * The implementation of the WsListenerRegistry.
 */
public class WsListenerRegistryImpl implements WsListenerRegistry {

  /**
   * The map is static, so every WsListenerRegistryImpl, including each one the factory returns,
   * sees the same registrations. Keys are fully qualified names from Class.getName().
   */
  private static Map<String, Object> wsListeners;

  /**
   * The map is created on first use, and every other method reaches it only through here.
   */
  private Map<String, Object> getListenerMap() {

    if (wsListeners == null) {

      wsListeners = new HashMap<String, Object>();

    }

    return wsListeners;

  }

  public void registerWsListenerInstance(Object listenerInstance)
      throws InvalidWsListenerException, OverlappingListenerException {


    if (listenerInstance == null) {

      throw new InvalidWsListenerException("Listener was null");

    }

    Class listenerClass = listenerInstance.getClass();

    List<Class> listenerInterfaces = getWsListenerInterfaces(listenerClass);

    if (listenerInterfaces.size() == 0) {

      throw new InvalidWsListenerException("Listener did not implement any interfaces " +
          "with the @WsListener annotation");
    }

    // Every interface is checked before any is added. For example, if a class implements annotated
    // L and M and only M is taken, the call throws and L stays unregistered too.
    for (int i = 0; i < listenerInterfaces.size(); i++) {

      Class currInterface = listenerInterfaces.get(i);

      if (getListenerMap().containsKey(currInterface.getName())) {

        throw new OverlappingListenerException("A " + currInterface.getName() +
            " listener has already been registered, unregister it and try again");

      }

    }

    // Each annotated interface maps to this same object, so getWsListener returns it for any of
    // them. Duplicates in the list just put the same value twice.
    for (int i = 0; i < listenerInterfaces.size(); i++) {

      getListenerMap().put(listenerInterfaces.get(i).getName(),
          listenerInstance);

    }

  }

  /**
   * Stores the class name rather than an object, and getWsListener builds a new instance from it
   * on each lookup.
   */
  public void registerWsListenerByClassName(String listenerName)
      throws InvalidWsListenerException, OverlappingListenerException {

    if (listenerName == null) {

      throw new InvalidWsListenerException("Listener name was null");

    }

    Class listenerClass = null;

    try {

      listenerClass = Class.forName(listenerName);

    } catch (ClassNotFoundException cnfe) {

      throw new InvalidWsListenerException("Listener class not found: " + listenerName);

    }

    // An annotated interface would pass getWsListenerInterfaces because the type itself counts, so
    // it is turned away here, where no instance could later be made from it.
    if (listenerClass.isInterface()) {

      throw new InvalidWsListenerException("Can't register an interface: " +
          listenerClass.getName());
    }

    List<Class> listenerInterfaces = getWsListenerInterfaces(listenerClass);

    if (listenerInterfaces.size() == 0) {

      throw new InvalidWsListenerException("Listener did not implement any interfaces " +
          "with the @WsListener annotation");
    }

    for (int i = 0; i < listenerInterfaces.size(); i++) {

      Class currInterface = listenerInterfaces.get(i);

      if (getListenerMap().containsKey(currInterface.getName())) {

        throw new OverlappingListenerException("A " + currInterface.getName() +
            " listener has already been registered, unregister it and try again");

      }

    }

    for (int i = 0; i < listenerInterfaces.size(); i++) {

      getListenerMap().put(listenerInterfaces.get(i).getName(),
          listenerName);

    }

  }

  /**
   * Removal goes by interface name only, and the stored value is not compared with
   * listenerInstance. Whatever is registered under those interfaces is removed, even a class name
   * or another object.
   */
  public void unregisterWsListenerInstance(Object listenerInstance)
    throws InvalidWsListenerException, ListenerNotFoundException {

    if (listenerInstance == null) {

      throw new InvalidWsListenerException("Listener was null");

    }

    Class listenerClass = listenerInstance.getClass();

    List<Class> listenerInterfaces = getWsListenerInterfaces(listenerClass);

    if (listenerInterfaces.size() == 0) {

      throw new InvalidWsListenerException("Listener did not implement any interfaces " +
          "with the WsListener annotation");
    }

    // All interfaces must be present before any is removed, so one missing interface leaves the
    // whole map unchanged.
    for (int i = 0; i < listenerInterfaces.size(); i++) {

      Class currInterface = listenerInterfaces.get(i);

      if (!getListenerMap().containsKey(currInterface.getName())) {

        throw new ListenerNotFoundException("No " + currInterface.getName() +
            " listener has been registered");

      }

    }

    for (int i = 0; i < listenerInterfaces.size(); i++) {

       Class currInterface = listenerInterfaces.get(i);

      getListenerMap().remove(currInterface.getName());

    }

  }

  /**
   * The class is loaded only to find its annotated interfaces. Unlike registration by name, an
   * interface name is accepted here, and an annotated interface then counts itself.
   */
  public void unregisterWsListenerByClassName(String listenerName)
      throws InvalidWsListenerException, ListenerNotFoundException {

    if (listenerName == null) {

      throw new InvalidWsListenerException("Listener name was null");

    }

    Class listenerClass = null;

    try {

      listenerClass = Class.forName(listenerName);

    } catch (ClassNotFoundException cnfe) {

      throw new InvalidWsListenerException("Listener class not found: " + listenerName);

    }

    List<Class> listenerInterfaces = getWsListenerInterfaces(listenerClass);

    if (listenerInterfaces.size() == 0) {

      throw new InvalidWsListenerException("Listener did not implement any interfaces " +
          "with the WsListener annotation");

    }

    for (int i = 0; i < listenerInterfaces.size(); i++) {

      Class currInterface = listenerInterfaces.get(i);

      if (!getListenerMap().containsKey(currInterface.getName())) {

        throw new ListenerNotFoundException("No " + currInterface.getName() +
            " listener has been registered");

      }

    }

    for (int i = 0; i < listenerInterfaces.size(); i++) {

      Class currInterface = listenerInterfaces.get(i);

      getListenerMap().remove(currInterface.getName());

    }

  }

  /*
   * Collects the type itself and every interface it implements that
   * carries the @WsListener annotation. Class.getInterfaces() only
   * returns direct interfaces, so the interfaces they extend are
   * walked as well.
   */
  protected List<Class> getWsListenerInterfaces(Class c) {

    // One interface can appear more than once when it is reached along several paths, for example
    // when both c and its superclass implement it. Callers repeat put and remove on it, which
    // leaves the map the same.
    List<Class> listenerInterfaces = new LinkedList();

    Annotation[] annotations = c.getAnnotations();

    for (int j = 0; j < annotations.length; j++) {

      // c itself is included when annotated. Interfaces implemented by a superclass of c are
      // visited as well.
      if (annotations[j].annotationType() == WsListener.class) {

        listenerInterfaces.add(c);
        break;
      }

    }

     /*
      * Iterative depth-first walk: one interface array and one
      * position per inheritance level.
      */

    int maxLevels = 5;
    // Slots 0 to 4: slot 0 holds the direct interfaces of c and of its superclasses, and slot 4
    // holds the fourth level of superinterfaces.
    int level = 0;
    // interfaces[level] is the array walked at that depth and i[level] is the next position in it.
    // Each array starts empty until it is filled.
    Class interfaces[][] = new Class[maxLevels][0];
    int i[] = new int[maxLevels];

    List<Class> directInterfaces = new LinkedList();
    // For an interface c, getSuperclass() is null, so only its own direct superinterfaces go into
    // slot 0.
    for (Class s = c; s != null; s = s.getSuperclass()) {
      directInterfaces.addAll(Arrays.asList(s.getInterfaces()));
    }
    interfaces[level] = directInterfaces.toArray(new Class[0]);
    i[0] = 0;

    // Worked example: class A implements L, L extends M, and both are annotated. Slot 0 is [L]: L
    // is added, i[0] becomes 1, and slot 1 becomes [M]. M is added, and i[1] becomes 1 with no
    // parents. Both slots are then used up, level reaches -1 and the result is [L, M].
    while (level >= 0) {

      // Dropping back a level resumes the parent array at the position it was already advanced to.
      if (i[level] >= interfaces[level].length) {

        level--;
        continue;

      }

      Class currInterface = interfaces[level][i[level]];

      annotations = currInterface.getAnnotations();

      for (int j = 0; j < annotations.length; j++) {

        if (annotations[j].annotationType() == WsListener.class) {

          listenerInterfaces.add(currInterface);
          break;
        }

      }

      // The position advances before descending, so on return the walk moves to the next sibling
      // instead of visiting this interface again.
      i[level]++;

      Class parentInterfaces[] = currInterface.getInterfaces();

      // Only interfaces that have superinterfaces open a new level, because getInterfaces returns
      // an empty array when there are none.
      if (parentInterfaces != null && parentInterfaces.length > 0) {

        level++;
        interfaces[level] = parentInterfaces;
        i[level] = 0;

      }

    }

    return listenerInterfaces;

  }

  /**
   * A map entry takes precedence over the system property, which is read only when the map has no
   * key for the interface.
   */
  public Object getWsListener(Class listenerInterface) throws ListenerNotFoundException {

    // listenerInterface must not be null, since getName() is called on it before anything else.
    if (!getListenerMap().containsKey(listenerInterface.getName()) &&
        System.getProperty(listenerInterface.getName()) == null) {

      throw new ListenerNotFoundException("Implementation for: " +
        listenerInterface.getName() + " is not registered");

    }

    // Both register methods reject null, so a stored value is never null. A null here means there
    // is no map entry and the property is set.
    Object listener = getListenerMap().get(listenerInterface.getName());

    if (listener == null) {

      listener = System.getProperty(listenerInterface.getName());

    }

    // A class name, whether registered by name or read from the property, yields a new instance on
    // every call through the no-argument constructor. A registered object is returned as the same
    // instance each time.
    if(listener instanceof String) {

      try {

        listener = Class.forName((String)listener).newInstance();

      } catch (InstantiationException ex) {

        throw new ListenerNotFoundException("Instantiation exception, " +
          "could not instantiate class: " + listener, ex);

      } catch (IllegalAccessException ex) {

        throw new ListenerNotFoundException("Illegal access exception, " +
          "could not instantiate class: " + listener, ex);

      } catch (ClassNotFoundException cnfe) {

        throw new ListenerNotFoundException("Internal error, " +
          "class not found: " + listener, cnfe);

      }

    }

    return listener;

  }

}
