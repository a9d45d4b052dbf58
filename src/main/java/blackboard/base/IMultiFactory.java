package blackboard.base;

import blackboard.platform.api.PublicAPI;

import java.util.Collection;

/**
 * The Interface IMultiFactory.
 *
 * @param <T> the T
 */
@PublicAPI
public interface IMultiFactory<T> extends IFactory<T>
{

  /**
   * Returns all instances of T.
   */
  public Collection<T> getInstances();
}
