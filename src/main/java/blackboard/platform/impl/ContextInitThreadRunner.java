package blackboard.platform.impl;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.system.event.SystemLifecycleEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Causes any threads that are launched during webapp initialization to wait until the
 * webapp-initialized event (readyForRequests) before actually starting those threads.
 */
@PublicAPI(visibility=Visibility.Method)
public class ContextInitThreadRunner implements SystemLifecycleEventHandler
{
  /**
   * Threads queued until readyForRequests. Both this list and DEFERRING are guarded by this list's
   * monitor.
   */
  private static List<Thread> DEFERRED_THREADS = new ArrayList<Thread>();

  /**
   * Starts true and is set false once; after that, threads start immediately.
   */
  private static boolean DEFERRING = true;

  /**
   * {@inheritDoc}
   */
  @Override
  public void readyForRequests()
  {
    synchronized(DEFERRED_THREADS)
    {
      // The flag is cleared under the same lock as the drain, so a concurrent startThread is
      // either queued before the drain or starts the thread itself. No thread is lost or started
      // twice.
      DEFERRING = false;
      DEFERRED_THREADS.forEach(thread -> thread.start());
      // Clearing the list drops the started threads, so a second readyForRequests has nothing to
      // start.
      DEFERRED_THREADS.clear();
    }
  }

  /**
   * The thread being passed in must wait for the web application to be ready for incoming requests
   * before it starts; until then it is queued and started from readyForRequests.
   */
  @PublicAPI
  public static void startThread(Thread thread)
  {
    synchronized(DEFERRED_THREADS)
    {
      if (DEFERRING)
      {
        DEFERRED_THREADS.add(thread);
      }
      else
      {
        thread.start();
      }
    }
  }

  /**
   * Marks the thread as a daemon and starts it the same way as startThread.
   */
  @PublicAPI
  public static void startDaemonThread(Thread thread)
  {
    // The daemon flag must be set before start; Thread.setDaemon throws
    // IllegalThreadStateException on a thread that is already running.
    thread.setDaemon(true);
    startThread(thread);
  }
}
