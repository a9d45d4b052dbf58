package blackboard.persist.user.observer;

import java.io.Serializable;

/**
 * A data transfer object that knows whether its subject is available.
 */
public interface AvailableDTO extends Serializable
{
  /**
   * Extends Serializable, so implementations must keep their fields serializable too.
   */
  public boolean isAvailable();
}
