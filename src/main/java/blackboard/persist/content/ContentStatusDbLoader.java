/*
 * Declares the loader of content status records, looked up by content item or by course, either
 * one optionally narrowed to one user. Each lookup has a form that runs on a given Connection, and
 * Default.getInstance fetches the implementation bound to TYPE from the database persistence
 * manager and casts it.
 */
package blackboard.persist.content;

import blackboard.data.content.ContentStatus;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.content.impl.ContentStatusDbLoaderImpl}.
 */
public interface ContentStatusDbLoader extends Loader
{
  public static final String TYPE = "ContentStatusDbLoader";

  public List<ContentStatus> loadByContentId(Id contentId) throws PersistenceException;

  public List<ContentStatus> loadByContentId(Id contentId, Connection con) throws PersistenceException;

  /**
   * The only lookup that returns a single ContentStatus rather than a list; it declares no
   * KeyNotFoundException, so what a missing record yields is up to the implementation.
   */
  public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId) throws PersistenceException;

  public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId, Connection con) throws PersistenceException;

  public List<ContentStatus> loadByCourseId(Id courseId) throws PersistenceException;

  public List<ContentStatus> loadByCourseId(Id courseId, Connection con) throws PersistenceException;

  public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId) throws PersistenceException;

  public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static ContentStatusDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ContentStatusDbLoader)pm.getLoader(TYPE);
    }
  }
}
