/*
 * Loader contract for EntityContentFile records, read singly by their own id or as a list for one
 * entity id. Each query comes in a pair: one form takes a JDBC Connection so the read can share a
 * caller's connection, and the other takes none. The nested Default class fetches the
 * implementation from the database persistence manager by TYPE.
 */
package blackboard.persist.content;

import blackboard.data.content.EntityContentFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.content.impl.EntityContentFileDbLoaderImpl}.
 */
public interface EntityContentFileDbLoader extends Loader
{
  public static final String TYPE = "EntityContentFileDbLoader";

  public EntityContentFile loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public EntityContentFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<EntityContentFile> loadByEntityId(Id entityId) throws KeyNotFoundException, PersistenceException;

  public List<EntityContentFile> loadByEntityId(Id entityId, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static EntityContentFileDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the object registered under TYPE does not implement
      // this interface.
      return (EntityContentFileDbLoader)pm.getLoader(TYPE);
    }
  }
}
