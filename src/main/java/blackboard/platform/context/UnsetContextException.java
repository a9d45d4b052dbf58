package blackboard.platform.context;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when the context of the current thread is asked for before one was set.
 */
@PublicAPI
public class UnsetContextException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so methods that throw it need not declare it.
   */
  public UnsetContextException( String msg )
  {
    super( msg );
  }
}
