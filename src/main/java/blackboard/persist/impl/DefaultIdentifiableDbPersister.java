package blackboard.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;

/**
 * A persister of the objects of one map: insert or update, and delete by id (mapping {@code id}).
 */
public abstract class DefaultIdentifiableDbPersister<T> extends NewBaseDbPersister<T>
{
  private final DbObjectMap _map;

  /**
   * @param useInsertProcedure whether new objects are inserted through the table's {@code _cr} procedure
   */
  protected DefaultIdentifiableDbPersister( DbObjectMap map, boolean useInsertProcedure )
  {
    super( useInsertProcedure );
    _map = map;
  }

  public void persist( T target ) throws ValidationException, PersistenceException
  {
    // Passes a null connection, leaving the choice of connection to doPersist.
    persist( target, null );
  }

  public void persist( T target, Connection con ) throws ValidationException, PersistenceException
  {
    // The same map serves both insert and update; doPersist decides which one happens.
    doPersist( _map, target, con );
  }

  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    deleteById( id, null );
  }

  public void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    // Deletes through the map's id mapping. The signature lets KeyNotFoundException through, so
    // callers must handle it.
    runQuery( new DeleteQuery( _map, id ), con );
  }
}
