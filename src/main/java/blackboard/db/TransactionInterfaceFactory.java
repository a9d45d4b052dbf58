package blackboard.db;

import blackboard.persist.PersistenceException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Handle starting and committing transactions without the users needing to know about them.  This class automatically starts a transaction
 * before any of the interface's methods annotated with @Transaction get invoked, and handles automatically committing or rolling back the
 * transaction.
 */
public class TransactionInterfaceFactory
{
  /**
   * Create a new proxy instance for a particular interface, wrapping a specific "reference" instance (anything that already implements the
   * interface).  Every method in the interface which has the @Transaction annotation will begin a database transaction before the method
   * implementation is called and end the transaction before returning back to the interface user.
   *
   * @param interf The interface to proxy.
   * @param obj    The object that implements interf, which will be the actual implementation being run for the proxy object.
   */
  public static final <T> T getInstance(final Class<T> interf, final Object obj)
  {
    //noinspection unchecked
    return (T)Proxy.newProxyInstance(obj.getClass().getClassLoader(), new Class[]{interf}, new TransactionHandler(obj));
  }

  private static final class TransactionHandler implements InvocationHandler
  {
    private final Object _target;

    public TransactionHandler(final Object o)
    {
      _target = o;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
    {
      // Only methods of the proxied interface carry the annotation that counts here; an annotation
      // on the target's implementing method is not seen.
      final Transaction tx = method.getAnnotation(Transaction.class);
      // Methods without the annotation run directly on the target with no transaction around them.
      if (tx == null)
      {
        try
        {
          return method.invoke(_target, args);
        }
        catch (InvocationTargetException err)
        {
          // Unwraps the reflection wrapper so callers see the exception the target threw, not
          // InvocationTargetException.
          throw err.getCause();
        }
      }

      // A one-element array lets the anonymous transaction hand its result back, since it can only
      // capture effectively final locals.
      final Object[] returnValue = new Object[1];
      DatabaseTransaction tx2 = new DatabaseTransaction(method.getName())
      {
        @Override
        public void run(final Connection con) throws PersistenceException
        {
          try
          {
            returnValue[0] = method.invoke(_target, args);
          }
          catch (InvocationTargetException err)
          {
            // The target's own exception is carried as the cause so it can be unwrapped again once
            // the transaction has ended.
            throw new PersistenceException(err.getCause());
          }
          catch (Exception err)
          {
            // Reflection failures such as access or argument errors are wrapped the same way, so
            // the transaction sees a failure.
            throw new PersistenceException(err);
          }
        }
      };

      try
      {
        ConnectionManager.getDefaultInstance().performTransaction(tx2);
      }
      catch (PersistenceException err)
      {
        // Rethrow the original exception only if the interface method may legally throw it;
        // otherwise the PersistenceException itself escapes.
        Throwable nested = err.getCause();
        if (nested != null && methodCanThrowException(method, nested))
        {
          throw nested;
        }
        else
        {
          throw err;
        }
      }

      // Reached only after performTransaction returns normally; a method returning void yields
      // null here.
      return returnValue[0];
    }

    /**
     * True for unchecked exceptions and for any exception whose class is assignable to a type in
     * the method's throws clause.
     */
    private boolean methodCanThrowException(final Method method, final Throwable nested)
    {
      // Unchecked exceptions can always pass through a proxy without being wrapped as undeclared.
      if (nested instanceof RuntimeException) return true;
      Class<?>[] exceptionTypes = method.getExceptionTypes();
      if (null == exceptionTypes) return false;

      Class<?> nestedClass = nested.getClass();
      for (Class<?> exceptionType : exceptionTypes)
      {
        if (exceptionType.isAssignableFrom(nestedClass))
        {
          return true;
        }
      }

      return false;
    }

  }
}
