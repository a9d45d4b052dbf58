package blackboard.base;

import blackboard.db.TransactionInterfaceFactory;

/**
 * Simple class to create a {@link IFactory} that is always returning the same
 * object.
 * 
 * Note: you probably don't want to use this if you're going to be manipulating
 * the object this class returns.
 * 
 * 
 * @param <T>
 */
public class SingletonFactory<T>
  implements IFactory<T>
{
  private final T _singletonInstance;
  private ThreadLocal<T> _threadInstance;

  @SuppressWarnings("unchecked")
  public static <S> IFactory<S> getFactory(String className)
  {
    try
    {
      // A missing class surfaces as an unchecked RuntimeException wrapping ClassNotFoundException.
      Class<S> implClazz = (Class<S>) Class.forName(className);
      return getFactory(implClazz);
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public static <S> IFactory<S> getFactory(Class<? extends S> implClazz)
  {
    try
    {
      // Needs an accessible no-argument constructor; the instance is made once here and shared by
      // every getInstance() call.
      S instance = (S) implClazz.newInstance();
      return getFactory(instance);
    }
    catch (InstantiationException | IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static <S> IFactory<S> getFactory(S instance)
  {
    return new SingletonFactory<S>(instance);
  }

  /**
   * Get by using the Database Transaction Interface Style Wrapper. This will wrap interfClazz
   * and ensure that the underpinning connections are getting committed, rolled back etc.
   * 
   * @param interfClazz Factory Interface to return
   * @param instance instance of factory Interface to be returned.
   * @return IFactory instance of Factory to create Factory Interface
   */
  public static <S> IFactory<S> getTransactionWrappedFactory(Class<S> interfClazz, S instance)
  {
    S wrappedInstance = TransactionInterfaceFactory.getInstance(interfClazz, instance);
    return SingletonFactory.<S> getFactory(wrappedInstance);
  }

  private SingletonFactory(T instance)
  {
    _singletonInstance = instance;
  }

  @Override
  public T getInstance()
  {
    // _threadInstance is never assigned in this class, so this always falls back to the shared
    // instance.
    T threadInstance = (null == _threadInstance) ? null : _threadInstance.get();
    if (null == threadInstance)
      return _singletonInstance;
    return threadInstance;
  }
}
