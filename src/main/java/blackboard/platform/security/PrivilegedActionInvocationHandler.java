package blackboard.platform.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs every method of an interface as a privileged action of the platform's own code, so that
 * code calling in (an extension, a report) needs no permissions of its own.
 */
public class PrivilegedActionInvocationHandler implements InvocationHandler
{
  private final Object _target;
  private final Class<? extends Exception> _passThrough;

  private PrivilegedActionInvocationHandler(Object target, Class<? extends Exception> passThrough)
  {
    _target = target;
    _passThrough = passThrough;
  }

  /**
   * @param passThrough the checked exception of the interface that callers get unchanged; any
   *          other checked exception is wrapped in a RuntimeException
   */
  @SuppressWarnings("unchecked")
  public static <T> T createProxy(T target, Class<T> interf, Class<? extends Exception> passThrough)
  {
    return (T) Proxy.newProxyInstance(interf.getClassLoader(), new Class[] { interf },
                                      new PrivilegedActionInvocationHandler(target, passThrough));
  }

  @Override
  public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable
  {
    try
    {
      // Runs in this handler's protection domain, so a permission check stops here and does not
      // reach the caller's frames.
      return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws Exception
        {
          try
          {
            return method.invoke(_target, args);
          }
          catch (InvocationTargetException e)
          {
            Throwable cause = e.getCause();
            if (cause instanceof Exception)
            {
              // doPrivileged wraps checked exceptions in PrivilegedActionException. Runtime
              // exceptions and errors pass through unchanged.
              throw (Exception) cause;
            }
            throw (Error) cause;
          }
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      Exception cause = e.getException();
      // Only the interface's declared checked exception reaches the caller as is. Another checked
      // exception would make the proxy throw UndeclaredThrowableException, so it is wrapped.
      if (_passThrough.isInstance(cause) || cause instanceof RuntimeException)
      {
        throw cause;
      }
      throw new RuntimeException(cause);
    }
  }
}
