/*
 * Adds loading of every object of the loader's map. loadAll builds a SimpleSelectQuery over
 * getDbObjectMap() with no where clause and passes it to the inherited loadList, with the caller's
 * connection or null.
 */
package blackboard.persist.impl;

import blackboard.persist.LoadAllIdentifiableDbLoader;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.util.List;

/**
 * A loader of the objects of one map by id and all at once.
 */
public abstract class DefaultLoadAllIdentifiableDbLoader<T> extends DefaultIdentifiableDbLoader<T>
  implements LoadAllIdentifiableDbLoader<T>
{
  protected DefaultLoadAllIdentifiableDbLoader( DbObjectMap map )
  {
    super( map );
  }

  public List<T> loadAll() throws PersistenceException
  {
    return loadAll( null );
  }

  public List<T> loadAll( Connection con ) throws PersistenceException
  {
    return loadList( new SimpleSelectQuery( getDbObjectMap() ), con );
  }
}
