/*
 * Checked exception the registry throws when an annotated interface being registered already has
 * an entry in its map.
 */
package garvaza.common.exception;

public class OverlappingListenerException extends Exception {

  private static final long serialVersionUID = -10934892344L;

  public OverlappingListenerException() {
  }

  public OverlappingListenerException(String msg) {
    super(msg);
  }

  public OverlappingListenerException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
