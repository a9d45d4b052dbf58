package blackboard.db.logging.log4j;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An extension of {@link DailyRollingFileAppender} which executes its subAppend() method in a
 * privileged block, allowing security policies to grant the library's code permission to write
 * files.
 */
public class PrivilegedRollingFileAppender extends DailyRollingFileAppender
{
  @Override
  protected void subAppend( final LoggingEvent event )
  {
    // Runs the parent's write with this class's own permissions, so a policy granting this code
    // file access is enough even when callers up the stack lack it.
    AccessController.doPrivileged( new PrivilegedAction<Object>()
    {
      @Override
      public Object run()
      {
        // Qualified super call, because a plain super inside the anonymous class would refer to
        // Object, not the appender.
        PrivilegedRollingFileAppender.super.subAppend( event );
        return null;
      }
    } );
  }
}
