/*
 * Signals a failed connection request; the two-argument constructor keeps the underlying failure
 * as its nested cause.
 */
package blackboard.db;

import blackboard.base.NestedException;

/**
 * Thrown when no database connection can be had.
 */
public class ConnectionNotAvailableException extends NestedException
{
  private static final long serialVersionUID = -2751035432719283643L;

  public ConnectionNotAvailableException( String msg )
  {
    super( msg );
  }

  public ConnectionNotAvailableException( String msg, Throwable nestedException )
  {
    super( msg, nestedException );
  }
}
