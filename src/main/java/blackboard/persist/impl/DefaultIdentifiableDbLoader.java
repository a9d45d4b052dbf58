/*
 * Loads single objects of one fixed map by primary key. The map given at construction is kept for
 * the loader's lifetime, and each loadById call builds a fresh SimpleSelectQuery over it, filtered
 * on mapping "id", and hands it to the inherited loadObject with the caller's connection or null.
 */
package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;

/**
 * A loader of the objects of one map by their id (mapping {@code id}).
 */
public abstract class DefaultIdentifiableDbLoader<T> extends NewBaseDbLoader<T>
{
  private final DbObjectMap _map;

  protected DefaultIdentifiableDbLoader( DbObjectMap map )
  {
    _map = map;
  }

  protected DbObjectMap getDbObjectMap()
  {
    return _map;
  }

  public T loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    return loadById( id, null );
  }

  public T loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( _map );
    query.addWhere( "id", id );
    return loadObject( query, con );
  }
}
