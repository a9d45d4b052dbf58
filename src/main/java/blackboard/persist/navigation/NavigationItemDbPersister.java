/*
 * Persister contract for NavigationItem: save, and delete by Id. Each operation comes with and
 * without a JDBC Connection.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link NavigationItem} rows.
 */
public interface NavigationItemDbPersister extends Persister
{
  /**
   * Name under which DbPersisterFactory finds the persister; it must match the registered name.
   */
  public static final String TYPE = "NavigationItemDbPersister";

  /**
   * Shared factory field through which callers reach the persister.
   */
  public static final DbPersisterFactory<NavigationItemDbPersister> Default = DbPersisterFactory.newInstance(NavigationItemDbPersister.class, TYPE);

  public void persist(NavigationItem obj) throws ValidationException, PersistenceException;

  /**
   * Connection form of persist, for a write on a connection the caller already holds.
   */
  public void persist(NavigationItem obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of deleteById.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
