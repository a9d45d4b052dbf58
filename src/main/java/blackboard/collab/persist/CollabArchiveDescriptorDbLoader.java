/*
 * Declares the lookups for session archives: by archive id, by session id, and by session id
 * narrowed by a search field and phrase. Each lookup has a variant that takes a JDBC Connection.
 * Default.getInstance gets the implementation by asking the platform's database persistence
 * manager for the loader registered under TYPE.
 */
package blackboard.collab.persist;

import blackboard.base.BbList;
import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.persist.impl.SearchCriteria;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the archives of collaboration sessions.
 */
public interface CollabArchiveDescriptorDbLoader extends Loader
{
  public CollabArchiveDescriptor loadById(Id archiveId) throws KeyNotFoundException, PersistenceException;
  public CollabArchiveDescriptor loadById(Id archiveId, Connection con) throws KeyNotFoundException, PersistenceException;
  public List<CollabArchiveDescriptor> loadBySessionId(Id sessionId) throws KeyNotFoundException, PersistenceException;
  public List<CollabArchiveDescriptor> loadBySessionId(Id sessionId, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * searchBy picks which of the two SearchCriteria fields, title or create date, searchPhrase is
   * matched against.
   */
  public BbList<CollabArchiveDescriptor> loadBySessionIdAndSearchCriteria(Id sessionId, SearchCriteria searchBy, String searchPhrase) throws KeyNotFoundException, PersistenceException;
  public BbList<CollabArchiveDescriptor> loadBySessionIdAndSearchCriteria(Id sessionId, SearchCriteria searchBy, String searchPhrase, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final String TYPE = "CollabArchiveDescriptorDbLoader";

  public static final class Default
  {
    public static CollabArchiveDescriptorDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if TYPE is registered to a loader that does not
      // implement this interface.
      return (CollabArchiveDescriptorDbLoader) pm.getLoader( TYPE );
    }
  }
}
