/*
 * Passes the template engine's log calls on to the platform log, prefixing each message with
 * "Velocity: ", and keeps only the error and warning levels.
 */
package blackboard.persist.impl.external;

import blackboard.platform.log.LogServiceFactory;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Sends the template engine's log messages (warnings and errors only) to the platform log.
 */
public class BbLogChute implements LogChute
{
  public void init( RuntimeServices rs )
  {
  }

  public void log( int level, String message )
  {
    log( level, message, null );
  }

  public void log( int level, String message, Throwable t )
  {
    if ( level == ERROR_ID )
    {
      LogServiceFactory.getInstance().logError( "Velocity: " + message, t );
    }
    else if ( level == WARN_ID )
    {
      LogServiceFactory.getInstance().logWarning( "Velocity: " + message, t );
    }
  }

  public boolean isLevelEnabled( int level )
  {
    // Velocity's level ids rise with severity, so only warning and error count as enabled; lower
    // levels are also dropped by log itself.
    return level >= WARN_ID;
  }
}
