package blackboard.util.singleton;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.io.File;
import java.io.IOException;

/**
 * Runs singleton operations under file locks in <code>&lt;shared content&gt;/locks</code>, which all
 * application servers share. An operation whose lock is held elsewhere is skipped, a serial one
 * waits for it; a one-time operation leaves a <code>.done</code> file and is not run again.
 */
public class SingletonManager
{
  /**
   * Lock and done files for all operations share one directory under the shared content directory.
   */
  private static final String LOCK_DIR = "locks";

  public static Singleton getInstance( String uniqueId )
  {
    return new Singleton( lockFile( uniqueId, ".lock" ) );
  }

  public static void execute( SingletonOperation op )
  {
    // The done file is checked before any lock is taken, so a finished one-time operation returns
    // at once.
    File done = lockFile( op.getLockId(), ".done" );
    if ( op instanceof OneTimeSingletonOperation && done.exists() )
    {
      return;
    }
    Singleton lock = getInstance( op.getLockId() );
    try
    {
      // A serial operation retries with a new lock attempt after each busy-wait interval until it
      // is granted; any other operation tries only once.
      while ( !lock.isLockGranted() && op instanceof SerialSingletonOperation )
      {
        Thread.sleep( ( (SerialSingletonOperation) op ).getBusyWaitInterval() );
        lock = getInstance( op.getLockId() );
      }
      // Only a non-serial operation gets here without the lock, and it is skipped.
      if ( !lock.isLockGranted() )
      {
        return;
      }
      op.execute();
      if ( op instanceof OneTimeSingletonOperation )
      {
        // Written only after execute returns normally, so a one-time operation that failed runs
        // again next time.
        done.createNewFile();
      }
    }
    catch ( Throwable t )
    {
      ExceptionUtil.checkForThreadDeath( t );
      // Failures that get past the check are logged, not passed to the caller.
      LogServiceFactory.getInstance().logError( "Singleton operation " + op.getLockId() + " failed", t );
    }
    finally
    {
      lock.close();
    }
  }

  private static File lockFile( String uniqueId, String suffix )
  {
    File dir = new File( ConfigurationServiceFactory.getInstance().getSharedContentDir(), LOCK_DIR );
    // Any character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
    // e.g. "a/b c" gives "a_b_c.lock". Ids that differ only in such characters share one lock.
    return new File( dir, uniqueId.replaceAll( "[^A-Za-z0-9._-]", "_" ) + suffix );
  }
}
