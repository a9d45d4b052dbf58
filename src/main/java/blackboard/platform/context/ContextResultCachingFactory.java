package blackboard.platform.context;

import blackboard.platform.log.LogServiceFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.lang.StringUtils;

/**
 * Decorator to {@link ContextResultCacheEnabled} that creates an implementation(s) of implemented interface(s) that have methods with result cached in
 * current context based on method, its instance the method is invoked on and its arguments.<br/>
 * For instance implementation {@code impl} for interface {@code intf} {@code realImplenetation = ContextResultCachingFactory.getInstance(impl)} is
 * {@code instanceof intf} and has all methods <b>cache-decorated</b>. {@code realImplenetation} can be used whatever {@code impl} can be used.
 */
public abstract class ContextResultCachingFactory
{
  /**
   * Private interface rather than java.util.concurrent.Callable, so call() can rethrow any
   * Throwable the target method threw.
   */
  private static interface Callable<E>
  {
    E call() throws Throwable;
  }

  /**
   * Create cache decorator instance
   * 
   * @param <T>
   *          type
   * @param implInstance
   *          to be used as delegate
   * @return delegate implementation which delegating method call to the given one and caches result
   */
  @SuppressWarnings("unchecked")
  public static <T> T getInstance(final Object implInstance)
  {
    // Only interfaces the implementation class declares directly are proxied; interfaces inherited
    // from superclasses are left out.
    return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), implInstance.getClass().getInterfaces(),new InvocationHandler()
    {
      // Read once when the proxy is created, so later changes to the log level do not affect this
      // proxy.
      private boolean _isDebugEnabled = LogServiceFactory.getInstance().isDebugEnabled();
      
      private void logDebug(String text)
      {
        LogServiceFactory.getInstance().logDebug(text);
      }
      
      public Object invoke(Object proxy,final Method method,final Object[] args) throws Throwable
      {
        if(method.isAnnotationPresent(ContextResultCacheEnabled.class))
        {
          ContextResultCacheEnabled annotation = method.getAnnotation(ContextResultCacheEnabled.class);
          String key = annotation.strategy().getKey(annotation.hint(),method,implInstance,args);          
          // Requires a current context; without one getContext throws UnsetContextException before
          // the target method is called.
          Callable<Object> invocationResult = (Callable<Object>) ContextManagerFactory.getInstance().getContext().getAttribute(key);
          
          // A cached null result is wrapped in a Callable, so a null return is still a cache hit
          // on later calls.
          if(invocationResult == null)
          {
            try
            {
              final Object returnResult = method.invoke(implInstance,args);
              invocationResult = new Callable<Object>()
              {
                public Object call() throws Throwable
                {
                  return returnResult;
                }
              };
            }
            catch (final InvocationTargetException e)
            {
              // Exceptions are cached too: later calls with the same key rethrow the same
              // exception object without invoking the method again.
              invocationResult = new Callable<Object>()
              {
                public Object call() throws Throwable
                {
                  throw e.getTargetException();
                }
              };
            }
            ContextManagerFactory.getInstance().getContext().setAttribute(key,invocationResult);
          }
          else if(_isDebugEnabled)
          {
            logDebug(StringUtils.join(new Object[]{"Method",method,"on the instance",implInstance,"is cached in context by string key",key},' '));
          }
          // Both a fresh result and a cached one go through call(), so the first caller and later
          // callers see the same return or throw.
          return invocationResult.call();
        }
        else
        {
          try
          {
            return method.invoke(implInstance,args);
          }
          catch (InvocationTargetException e)
          {
            // Unwraps the reflection wrapper so callers see the target's own exception, matching
            // the cached branch.
            throw e.getTargetException();
          }
        }
      }
    });
  }
}
