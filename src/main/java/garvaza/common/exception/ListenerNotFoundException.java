/*
 * Checked exception the registry throws when a listener is missing on unregister or lookup, or
 * cannot be instantiated.
 */
package garvaza.common.exception;

public class ListenerNotFoundException extends Exception {

  private static final long serialVersionUID = -2342348912L;

  public ListenerNotFoundException() {
  }

  public ListenerNotFoundException(String msg) {
    super(msg);
  }

  public ListenerNotFoundException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
