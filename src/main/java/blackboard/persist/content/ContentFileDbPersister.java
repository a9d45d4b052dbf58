/*
 * Declares the persister of files attached to content items. It saves one file and deletes files
 * by their own id or by the id of their content item. Each operation has a form that runs on a
 * given Connection, and Default.getInstance fetches the implementation bound to TYPE from the
 * database persistence manager and casts it.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.ContentFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.content.impl.ContentFileDbPersisterImpl}.
 */
public interface ContentFileDbPersister extends Persister
{
  public static final String TYPE = "ContentFileDbPersister";

  public void persist(ContentFile target) throws ValidationException, PersistenceException;

  public void persist(ContentFile target, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * unregisterResourceLinks chooses whether resource links are unregistered as the file is
   * deleted; the shorter deleteById forms leave that choice to the implementation.
   */
  public void deleteById(Id id, boolean unregisterResourceLinks, Connection con) throws KeyNotFoundException, PersistenceException;

  public void deleteByContentIdWithoutUnregisteringResourceLinks(Id contentId) throws KeyNotFoundException, PersistenceException;

  public void deleteByContentIdWithoutUnregisteringResourceLinks(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static ContentFileDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ContentFileDbPersister)pm.getPersister(TYPE);
    }
  }
}
