/*
 * Persister contract for PaletteItem: save and delete by Id, each with and without a Connection,
 * plus a reposition method that takes no Connection.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.PaletteItem;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link PaletteItem} rows.
 */
public interface PaletteItemDbPersister extends Persister
{
  /**
   * Name under which DbPersisterFactory finds the persister; it must match the registered name.
   */
  public static final String TYPE = "PaletteItemDbPersister";

  /**
   * Shared factory field; callers reach the persister through it.
   */
  public static final DbPersisterFactory<PaletteItemDbPersister> Default = DbPersisterFactory.newInstance(PaletteItemDbPersister.class, TYPE);

  public void persist(PaletteItem obj) throws ValidationException, PersistenceException;

  /**
   * Connection form of persist, for a write on a connection the caller already holds.
   */
  public void persist(PaletteItem obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of deleteById; it declares KeyNotFoundException like the one-argument form.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Moves one palette item to the given position.
   */
  public void repositionPaletteItem(Id itemId, int position) throws PersistenceException;
}
