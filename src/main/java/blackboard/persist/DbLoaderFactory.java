package blackboard.persist;

import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Hands out the loader bound to a type name in the default database persistence manager.
 *
 * @param <T> the loader interface
 */
public final class DbLoaderFactory<T extends Loader>
{
  private final Class<T> _loaderClass;
  private final String _type;

  private DbLoaderFactory( Class<T> loaderClass, String type )
  {
    _loaderClass = loaderClass;
    _type = type;
  }

  public static <T extends Loader> DbLoaderFactory<T> newInstance( Class<T> loaderClass, String type )
  {
    return new DbLoaderFactory<T>( loaderClass, type );
  }

  /**
   * The loader bound to this factory's type.
   *
   * @throws PersistenceException when no loader can be had for the type
   */
  public T getInstance() throws PersistenceException
  {
    // The loader is looked up on every call and never cached here. A loader of another class makes
    // the cast throw ClassCastException; a null loader is returned as null.
    return _loaderClass.cast( PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader( _type ) );
  }
}
