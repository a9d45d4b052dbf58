package blackboard.persist;

import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Instantiates all types of access objects for accessing the database.
 * 
 */
public final class DbAccessFactory
{
  /**
   * Holds an instance of a type.
   * 
   * @param <X>
   *          the type of the instance held by this object.
   */
  public static final class InstanceHolder<X>
  {
    /**
     * Contains the instance held for the associated type.
     */
    private X _instance;

    /**
     * Constructs an instance of this object with the specified instance.
     * 
     * @param instance
     *          the instance held for the associated type.
     */
    private InstanceHolder(X instance)
    {
      _instance = instance;
    }

    /**
     * Returns the instance held for the associated type.
     * 
     * @return the instance of the associated type.
     */
    public final X getInstance()
    {
      return _instance;
    }
  }

  /**
   * Creates an instance of a loader of the specified implementation class. The loader take on the default names registered with the system.
   * 
   * @param implClass
   *          the implementation class of the loader
   * @return an instance of a new loader of the specified class.
   * @throws PersistenceRuntimeException
   *           when there are any problems creating the instance.
   */
  public static <X extends Loader, Y extends X> InstanceHolder<X> newLoaderInstance(Class<Y> implClass)
  {
    X x;
    try
    {
      // A Class.newInstance failure, such as a missing no-arg constructor or access error, is
      // wrapped unchecked. Exceptions thrown by the constructor itself are not wrapped here.
      x = implClass.newInstance();
    }
    catch (InstantiationException | IllegalAccessException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    // Initialisation must happen before the instance is handed out or registered, so that callers
    // never see an uninitialised loader.
    x.init(pm, pm.getContainer().getAppVersion());

    return new InstanceHolder<X>(x);
  }

  /**
   * Creates an instance of a loader with the specified type name of the loader and the implementation class. The loader take on the default names registered
   * with the system.
   * 
   * @param typeName
   *          the type of the loader
   * @param implClass
   *          the implementation class of the loader
   * @return an instance of a loader with the specified type name manager of the specified class.
   * @throws PersistenceRuntimeException
   *           when there are any problems creating the instance.
   */
  public static <X extends Loader, Y extends X> InstanceHolder<X> newLoaderInstance(String typeName, Class<Y> implClass)
  {
    InstanceHolder<X> ix = newLoaderInstance(implClass);

    // Registering replaces the system loader for typeName process-wide, not only for the returned
    // holder.
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().registerOverrideLoader(typeName, ix.getInstance());

    return ix;
  }

  /**
   * Creates an instance of a persister of the specified implementation class. The persister take on the default names registered with the system.
   * 
   * @param implClass
   *          the implementation class of the persister
   * @return an instance of a new persister of the specified class.
   * @throws PersistenceRuntimeException
   *           when there are any problems creating the instance.
   */
  public static <X extends Persister, Y extends X> InstanceHolder<X> newPersisterInstance(Class<Y> implClass)
  {
    X x;
    try
    {
      x = implClass.newInstance();
    }
    catch (InstantiationException | IllegalAccessException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    // Persisters receive the same initialisation as loaders, using the default container's
    // AppVersion.
    x.init(pm, pm.getContainer().getAppVersion());

    return new InstanceHolder<X>(x);
  }

  /**
   * Creates an instance of a persister with the specified type name of the persister and the implementation class.
   * 
   * @param typeName
   *          the type of the persister
   * @param implClass
   *          the implementation class of the persister
   * @return an instance of a persister with the specified type name manager of the specified class.
   * @throws PersistenceRuntimeException
   *           when there are any problems creating the instance.
   */
  public static <X extends Persister, Y extends X> InstanceHolder<X> newPersisterInstance(String typeName, Class<Y> implClass)
  {
    InstanceHolder<X> ix = newPersisterInstance(implClass);

    // Registering replaces the system persister for typeName process-wide.
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().registerOverridePersister(typeName, ix.getInstance());

    return ix;
  }

}
