package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * Interface that indicates that an object can go from being not immutable to immutable.
 *
 */
@PublicAPI
public interface Immutable
{
  /**
   * Makes this object immutable. Once an object has been set complete it cannot be used again, new instances must be created.
   */
  void setComplete();

}
