package blackboard.platform.vxi.service;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when a virtual installation or virtual host cannot be found or handled.
 */
@PublicAPI
public class VirtualSystemException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Message only; use the other constructor when a cause exists so it stays in the stack trace.
   */
  public VirtualSystemException( String msg )
  {
    super( msg );
  }

  public VirtualSystemException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
