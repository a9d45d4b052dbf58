package blackboard.platform.extension;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when an instance of an extension cannot be created.
 */
@PublicAPI
public class ExtensionInstantiationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, as a RuntimeException, so methods can throw it without declaring it.
   */
  public ExtensionInstantiationException( String msg )
  {
    super( msg );
  }

  public ExtensionInstantiationException( Throwable cause )
  {
    super( cause );
  }
}
