package blackboard.platform.security;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Creates proxies for interfaces that check the entitlements declared with
 * {@link CheckEntitlements} before delegating to the underlying implementation.
 */
public class SecureInterfaceFactory
{
  /**
   * Handler that runs the entitlement check before forwarding each call on the proxy to the
   * wrapped object.
   */
  private static final class SecurityHandler
    implements InvocationHandler
  {
    private final Object _target;

    public SecurityHandler(Object target)
    {
      _target = target;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
    {
      // The annotation is read from the interface method the proxy was called through, so it must
      // be declared on the interface, not only on the implementation.
      CheckEntitlements check = method.getAnnotation(CheckEntitlements.class);

      if(check != null)
      {
        boolean userHasEntitlement = false;

        // any() means holding one listed entitlement is enough; otherwise every listed entitlement
        // is required.
        if(check.any())
        {
          userHasEntitlement = SecurityUtil.userHasAnyEntitlements(check.value());
        }
        else
        {
          userHasEntitlement = SecurityUtil.userHasAllEntitlements(check.value());
        }

        if(!userHasEntitlement)
        {
          BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
              "common");
          throw new AccessException(bundle.getString("common.accessdenied.text"), Arrays.toString(check.value()));
        }
      }

      try
      {
        // Methods without the annotation reach this call with no check.
        return method.invoke(_target, args);
      }
      catch (InvocationTargetException err)
      {
        // Unwraps the reflection wrapper so callers see the exception the target threw, as with a
        // direct call.
        throw err.getCause();
      }
    }
  }

  /**
   * Constructs a new instance of the requested interface. The underlying
   * implementation must implement the requested interface.
   *
   * @param interf The interface that should be created.
   * @param obj The underlying implementation.
   * @return A new instance of T
   */
  @SuppressWarnings("unchecked")
  public static final <T> T getInstance(Class<T> interf, Object obj)
  {
    // The proxy implements only interf, so casting it to the implementation class fails. The class
    // loader of obj must be able to see interf.
    return (T) Proxy.newProxyInstance(obj.getClass().getClassLoader(),
        new Class[] { interf }, new SecurityHandler(obj));
  }
}
