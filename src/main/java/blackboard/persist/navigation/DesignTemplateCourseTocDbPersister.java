/*
 * Persister contract for DesignTemplateCourseToc: save, delete by Id, and move to a new position,
 * each with and without a JDBC Connection. It has no DbPersisterFactory field. Instead the nested
 * Default class asks the persistence manager for the persister by TYPE on every call.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.navigation.impl.DesignTemplateCourseTocDbPersisterImpl}.
 */
public interface DesignTemplateCourseTocDbPersister extends Persister
{
  /**
   * Key that Default passes to getPersister; it must equal the name the implementation is
   * registered under.
   */
  public static final String TYPE = "DesignTemplateCourseTocDbPersister";

  public void persist(DesignTemplateCourseToc target) throws ValidationException, PersistenceException;

  public void persist(DesignTemplateCourseToc target, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares KeyNotFoundException as well as PersistenceException; the Connection form below runs
   * the same move on a caller-held connection.
   */
  public void reposition(Id id, int newPosition) throws KeyNotFoundException, PersistenceException;

  public void reposition(Id id, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    /**
     * Looks up the persistence manager again on each call; the cast throws ClassCastException if
     * the object registered under TYPE does not implement this interface.
     */
    public static DesignTemplateCourseTocDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (DesignTemplateCourseTocDbPersister)pm.getPersister(TYPE);
    }
  }
}
