/*
 * Creates a dynamic proxy that implements only the given interface. For each call, the proxy reads
 * the PluginPermission annotation on the interface method and, if present, checks the matching
 * Permission through SecurityUtil. It then forwards the call to the target. Exceptions thrown by
 * the target reach the caller unwrapped.
 */
package blackboard.platform.security;

import blackboard.data.AttributePermission;
import blackboard.persist.PersistPermission;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Permission;

/**
 * Wraps an implementation in a proxy of its interface that checks each method's
 * {@link PluginPermission} before calling it.
 */
public class PermissionInterfaceFactory
{
  @SuppressWarnings("unchecked")
  public static <T> T wrap(Class<T> interf, final T target)
  {
    return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(), new Class[] { interf }, new InvocationHandler()
    {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
        // The annotation is read from the interface method the proxy receives, so annotations on
        // the implementation's methods are not seen; a method without one runs with no check.
        PluginPermission perm = method.getAnnotation(PluginPermission.class);
        if (perm != null)
        {
          // The check runs before the target is invoked, so a refused permission means the target
          // method is never entered.
          SecurityUtil.checkPermission(toPermission(perm));
        }
        try
        {
          return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
          // The target's own exception is rethrown instead of the reflection wrapper, so callers
          // see it as if they had called the target directly.
          throw e.getCause();
        }
      }
    });
  }

  private static Permission toPermission(PluginPermission perm)
  {
    // Type "persist" gives PersistPermission; every other type, including an empty one, gives
    // AttributePermission.
    if ("persist".equals(perm.type()))
    {
      return new PersistPermission(perm.name(), perm.actions());
    }
    return new AttributePermission(perm.name(), perm.actions());
  }
}
