package blackboard.platform.reporting.impl;

import blackboard.platform.reporting.ReportingException;
import blackboard.util.ExceptionUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Allows us to do privileged reporting actions
 *
 * @param <T> any sort of reporting service
 */
public final class PrivilegedReportingActionInvocationHandler<T> implements InvocationHandler
{
  /**
   * Held as the target of every reflective call; only the wrapped implementation sees the calls,
   * never the proxy.
   */
  private final transient T _impl;

  /**
   * Constructor that wraps all reporting implementations with a privileged action invocation handler
   * @param impl reporting service implementation
   */
  public PrivilegedReportingActionInvocationHandler(T impl)
  {
    _impl = impl;
  }

  /**
   * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
   * 
   * @param proxy object from which the method is invoked
   * @param method method being invoked
   * @param args arguments to the method
   * @return result of the method invocation
   * @throws Throwable
   */
  public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable
  {
    PrivilegedAction<Object> action = new PrivilegedAction<Object>()
    {
      public Object run()
      {
        Object ret = null;
        try
        {
          // Any exception from the target, including InvocationTargetException, surfaces as a
          // ReportingException built from its root cause, so callers never see reflection
          // wrappers.
          ret = method.invoke(_impl, args);
        }
        catch (Exception e)
        {
          throw new ReportingException(ExceptionUtil.getRootCause(e));
        }
        return ret;
      }
    };

    // The target call runs with this class's own permissions rather than those of the calling
    // code.
    return AccessController.doPrivileged(action);
  }
}
