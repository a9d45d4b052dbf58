package blackboard.base;

import blackboard.platform.api.PublicAPI;

/**
 * The Interface IFactory.
 *
 * @param <T> the T
 */
@PublicAPI
public interface IFactory<T>
{

  /**
   * Returns an instance of T.
   */
  public T getInstance();
}
