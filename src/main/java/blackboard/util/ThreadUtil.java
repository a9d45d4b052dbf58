package blackboard.util;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.BbServiceManager;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.BbSecurityManager;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Thread related utilities.
 */
public class ThreadUtil
{
  // cached registry setting; read once under the class lock
  private static Optional<Boolean> CALL_CODE_SAFELY = Optional.empty();
  private static boolean INSIDE_GET_CALL_CODE_SAFELY = false;

  /**
   * Returns true (safe call) without caching whenever the setting cannot be read yet, so the
   * registry lookup is retried on later calls.
   */
  private static boolean getCallCodeSafely()
  {
    // Double-checked read; the cached value is only written inside the class lock.
    if(!CALL_CODE_SAFELY.isPresent())
    {
      synchronized(ThreadUtil.class)
      {
        // The registry lookup can call back into this method; the flag stops the recursion by
        // answering true.
        if(INSIDE_GET_CALL_CODE_SAFELY)
        {
          LogServiceFactory.getInstance().logDebug("Returning true in recursive call", new Exception());
          return true;
        }

        try
        {
          INSIDE_GET_CALL_CODE_SAFELY = true;

          // if we're in initializing, don't try to do a registry lookup
          if(BbServiceManager.getState() == BbServiceManager.State.INITIALIZING)
          {
            // net-effect is we'll always use a safe call until startup is complete
            LogServiceFactory.getInstance().logDebug("Returning true as state == initializing", new Exception()); // NOPMD
            return true;
          }
          else
          {
            CALL_CODE_SAFELY = Optional.of(SystemRegistryUtil.getBoolean("blackboard.util.ThreadUtil.useSafeCall", false));
          }
        }
        catch(RuntimeBbServiceException rbe) // NOPMD
        {
          // this can happen if we get this call during a cluster reset where initialization has not yet
          // completed but BbServiceManager is already set to Running state (yes, a bit of a chicken & egg type issue)
          LogServiceFactory.getInstance().logDebug("Returning true re RuntimeBbServiceException", rbe);
          return true;
        }
        catch(Throwable th) // NOPMD
        {
          // Thread death is passed on before any other Throwable is logged.
          ExceptionUtil.checkForThreadDeath(th);
          // be safe in case this blows up somehow
          LogServiceFactory.getInstance().logError("Returning true re Throwable", th);
          return true;
        }
        finally
        {
          // Cleared on every exit, including the early returns, so the next call can try the
          // lookup again.
          INSIDE_GET_CALL_CODE_SAFELY = false;
        }
      }      
    }

    return CALL_CODE_SAFELY.get();
  }

  private ThreadUtil()
  {
    // blank
  }

  /**
   * Sets the context classloader & restores it when the callback is complete. Use when the contextClassLoader is not the same as the current
   * classloader. This allows the callback to execute with the contextClassLoader set, and restores the original context class loader after execution.
   *
   * @param <T> the return of this call. It <b>may</b> return null.
   * @param callback the callback to execute
   * @param classLoader the classloader to use
   * @throws Exception may throw a RuntimeException
   */
  public static <T> T callWithContextClassLoader(final Callable<T> callback, final ClassLoader classLoader) throws Exception
  {
    return callWithContextClassLoader(callback, classLoader, BbSecurityManager.getContextClassLoader());
  }

  /**
   * Sets the context classloader & restores it when the callback is complete. Use when the contextClassLoader is not the same as the current
   * classloader. This allows the callback to execute with the contextClassLoader set, and restores the original context class loader after execution.
   *
   * @param <T> the return of this call. It <b>may</b> return null.
   * @param callback the callback to execute
   * @param classLoader the classloader to use
   * @param finalLoader the final classloader to set / reset
   * @throws Exception may throw a RuntimeException
   */
  public static <T> T callWithContextClassLoader(final Callable<T> callback, final ClassLoader classLoader, final ClassLoader finalLoader) throws Exception
  {
    // When safe calls are on, the callback runs without doPrivileged, under the caller's own
    // permissions.
    if(getCallCodeSafely())
    {
      try
      {
        BbSecurityManager.setContextClassLoader(classLoader);
        return callback.call();
      }
      finally
      {
        BbSecurityManager.restoreContextClassLoader(finalLoader);
      }
    }
    else
    {
      try
      {
        // run the callback as a privileged action
        return AccessController.doPrivileged(new PrivilegedExceptionAction<T>()
        {
          @Override
          public T run() throws Exception
          {
            try
            {
              BbSecurityManager.setContextClassLoader(classLoader);
              return callback.call();
            }
            finally
            {
              BbSecurityManager.restoreContextClassLoader(finalLoader);
            }
          }
        });
      }
      catch(PrivilegedActionException e)
      {
        // The checked exception thrown by the callback is unwrapped so callers see the same
        // exception on both paths.
        throw e.getException();
      }
    }
  }
}
