/*
 * Persister contract for NavigationApplication: save, and delete by Id. Each operation comes with
 * and without a JDBC Connection.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link NavigationApplication} rows.
 */
public interface NavigationApplicationDbPersister extends Persister
{
  /**
   * Name under which DbPersisterFactory finds the persister; it must match the registered name.
   */
  public static final String TYPE = "NavigationApplicationDbPersister";

  /**
   * Shared factory field; callers use it rather than looking up TYPE themselves.
   */
  public static final DbPersisterFactory<NavigationApplicationDbPersister> Default = DbPersisterFactory.newInstance(NavigationApplicationDbPersister.class, TYPE);

  public void persist(NavigationApplication obj) throws ValidationException, PersistenceException;

  /**
   * Connection form of persist, for writes on a connection the caller already holds.
   */
  public void persist(NavigationApplication obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of deleteById.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
