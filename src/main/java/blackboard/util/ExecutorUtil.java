package blackboard.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stops the executors of the program in one way: queued work gets a short while to finish, then
 * the executor is stopped.
 */
public class ExecutorUtil
{
  private static final long SHUTDOWN_WAIT_SECONDS = 10;

  /**
   * Called by the service manager once the services have started. Executors are created by their
   * owners, so there is nothing shared to prepare.
   */
  public static void init()
  {
  }

  public static void shutdown( ExecutorService executor )
  {
    if ( executor == null )
    {
      return;
    }
    // Refuses new tasks while queued and running tasks go on.
    executor.shutdown();
    try
    {
      if ( !executor.awaitTermination( SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS ) )
      {
        // Still busy after ten seconds: interrupt the workers and drop tasks not yet started.
        executor.shutdownNow();
      }
    }
    catch ( InterruptedException e )
    {
      executor.shutdownNow();
      // Restore the interrupt flag so the caller still sees the interruption.
      Thread.currentThread().interrupt();
    }
  }
}
