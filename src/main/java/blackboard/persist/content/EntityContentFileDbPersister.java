/*
 * Persister contract that saves EntityContentFile records and deletes them either one at a time by
 * id or all at once for an entity. Every operation has a form that takes a JDBC Connection, so
 * several writes can run on the caller's connection, and a form without one. Default.getInstance
 * gets the implementation from the database persistence manager by TYPE.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.EntityContentFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.content.impl.EntityContentFileDbPersisterImpl}.
 */
public interface EntityContentFileDbPersister extends Persister
{
  public static final String TYPE = "EntityContentFileDbPersister";

  public void persist(EntityContentFile target) throws ValidationException, PersistenceException;

  public void persist(EntityContentFile target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Takes the entity's id rather than a file record's id; deleteById below takes the record's own
   * id.
   */
  public void deleteByEntityId(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteByEntityId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static EntityContentFileDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (EntityContentFileDbPersister)pm.getPersister(TYPE);
    }
  }
}
