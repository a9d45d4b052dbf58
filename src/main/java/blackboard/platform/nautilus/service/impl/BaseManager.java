package blackboard.platform.nautilus.service.impl;

import blackboard.platform.intl.BundleManagerFactory;

import java.sql.SQLException;

/**
 * What the notification managers share: localized messages and logging to the nautilus log.
 */
public abstract class BaseManager
{
  /**
   * Looks msgKey up in the nautilus bundle again on every call.
   */
  protected static String getLocalizedString( String msgKey )
  {
    return BundleManagerFactory.getInstance().getBundle( "nautilus" ).getString( msgKey );
  }

  /**
   * @param constraintName the unique constraint expected, or null for any
   * @return true if e was caused by inserting a row that a unique key already has
   */
  protected static boolean isUniqueKeyViolation( Exception e, String constraintName )
  {
    // Walks the whole cause chain, so a SQLException wrapped inside other exceptions is still
    // found.
    for ( Throwable t = e; t != null; t = t.getCause() )
    {
      // SQLState 23505 is the SQL standard code for a unique violation; the first SQLException
      // with that state decides the result.
      if ( t instanceof SQLException && "23505".equals( ( (SQLException) t ).getSQLState() ) )
      {
        // The name is matched case-sensitively as a substring of the driver's message;
        // String.valueOf keeps a null message from throwing.
        return constraintName == null || String.valueOf( t.getMessage() ).contains( constraintName );
      }
    }
    return false;
  }

  protected static void logError( String message )
  {
    NautilusToolbox.logError( message, null );
  }

  protected static void logError( String message, Throwable e )
  {
    NautilusToolbox.logError( message, e );
  }

  protected static void logWarning( String message )
  {
    NautilusToolbox.logWarning( message, null );
  }

  protected static void logWarning( String message, Throwable e )
  {
    NautilusToolbox.logWarning( message, e );
  }
}
