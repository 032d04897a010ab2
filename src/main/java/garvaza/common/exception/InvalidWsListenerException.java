/*
 * Checked exception the registry throws for a null listener, an unknown or interface class name,
 * or no annotated interface.
 */
package garvaza.common.exception;

public class InvalidWsListenerException extends Exception {

  private static final long serialVersionUID = 324001234L;

  public InvalidWsListenerException() {
  }

  public InvalidWsListenerException(String msg) {
    super(msg);
  }

  public InvalidWsListenerException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
