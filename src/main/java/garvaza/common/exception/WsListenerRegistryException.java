/*
 * Checked exception WsListenerRegistryFactory throws when the configured registry class cannot be
 * found, accessed or instantiated.
 */
package garvaza.common.exception;

public class WsListenerRegistryException extends Exception {

  private static final long serialVersionUID = -9023489234123L;

  public WsListenerRegistryException() {
  }

  public WsListenerRegistryException(String msg) {
    super(msg);
  }

  public WsListenerRegistryException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
