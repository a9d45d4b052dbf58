package blackboard.persist;

import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Hands out the persister bound to a type name in the default database persistence manager.
 *
 * @param <T> the persister interface
 */
public final class DbPersisterFactory<T extends Persister>
{
  private final Class<T> _persisterClass;
  private final String _type;

  private DbPersisterFactory( Class<T> persisterClass, String type )
  {
    _persisterClass = persisterClass;
    _type = type;
  }

  public static <T extends Persister> DbPersisterFactory<T> newInstance( Class<T> persisterClass, String type )
  {
    return new DbPersisterFactory<T>( persisterClass, type );
  }

  /**
   * The persister bound to this factory's type.
   *
   * @throws PersistenceException when no persister can be had for the type
   */
  public T getInstance() throws PersistenceException
  {
    // The persister is looked up on every call and never cached here. A persister of another class
    // makes the cast throw ClassCastException; a null persister comes back as null.
    return _persisterClass.cast( PersistenceServiceFactory.getInstance().getDbPersistenceManager().getPersister( _type ) );
  }
}
