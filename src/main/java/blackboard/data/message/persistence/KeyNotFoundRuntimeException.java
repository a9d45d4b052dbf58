/*
 * Unchecked persistence exception that also carries the key whose lookup failed.
 */
package blackboard.data.message.persistence;

import blackboard.persist.PersistenceRuntimeException;

public class KeyNotFoundRuntimeException extends PersistenceRuntimeException  {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Set once by the constructor and read through getKey.
   */
  private String _key;

  public KeyNotFoundRuntimeException(final String key, final String message, final Throwable cause) {
    super(message, cause);
    _key = key;
  }

  public String getKey() {
    return _key;
  }
}
