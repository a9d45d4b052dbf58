/*
 * Declares the loader of course content items. It covers single items by id or table-of-contents
 * id, lists, parent paths, children and items per course, plus checks of what a user may see given
 * availability. Most methods come in pairs, one without a Connection and one that runs on a given
 * Connection. Further boolean flags choose depth, weight, or whether partly available items count.
 * Default.getInstance fetches the bound implementation from the database persistence manager by
 * the TYPE key and casts it, so the loader registered there must implement this interface.
 */
package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.Content;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Contract of {@link blackboard.persist.content.impl.ContentDbLoaderImpl}.
 */
public interface ContentDbLoader extends Loader
{
  /**
   * The key Default.getInstance passes to the persistence manager; the registered implementation
   * must sit under this same string.
   */
  public static final String TYPE = "ContentDbLoader";

  public Content loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public Content loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public Content loadById(Id id, Connection con, boolean bDeep, boolean bHeavy) throws KeyNotFoundException,PersistenceException;

  /**
   * Returns a plain boolean and declares no checked exception, unlike the load methods; the
   * one-argument form names no user, so which user it checks is left to the implementation.
   */
  public boolean userCanSeeByContentIdAndAvailability(Id contentId);

  public boolean userCanSeeByContentIdAndAvailability(Id contentId, Id userId);

  public Content loadByIdAndAvailability(Id id) throws KeyNotFoundException, PersistenceException;

  public Content loadByIdAndAvailability(Id id, boolean includePartial) throws KeyNotFoundException, PersistenceException;

  public Content loadByIdAndAvailability(Id id, Connection con, boolean bDeep, boolean bHeavy, boolean iCareAboutActualAvailability) throws KeyNotFoundException,PersistenceException;

  public Content loadByIdAndAvailability(Id id, Connection con, boolean bDeep, boolean bHeavy, boolean iCareAboutActualAvailability, boolean includePartial) throws KeyNotFoundException, PersistenceException;

  public Content loadByIdWithNoARRule(Id contentId) throws PersistenceException;

  public BbList<Content> loadListById(Id id) throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadListById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadListById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException,PersistenceException;

  public Content loadByTocId(Id tocId) throws KeyNotFoundException, PersistenceException;

  public Content loadByTocId(Id tocId, Connection con) throws KeyNotFoundException, PersistenceException;

  public Content loadByTocId(Id tocId, Connection con, boolean bDeep) throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadContentPath(Id id) throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadContentPath(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike loadContentPath, this also takes a user, returns a plain List and declares no
   * KeyNotFoundException.
   */
  public List<Content> loadPathAndStatus(Id contentId, Id userId, Connection con) throws PersistenceException;

  public BbList<Content> loadChildren(Id id) throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadChildren(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public BbList<Content> loadChildren(Id id, boolean heavy, Connection con) throws PersistenceException;

  public List<Content> loadReviewableByCourseId(Id id) throws PersistenceException;

  public List<Content> loadReviewableByCourseId(Id id, Connection con) throws PersistenceException;

  public List<Content> loadByCourseIdAndTitle(Id courseId, String title) throws PersistenceException;

  public List<Content> loadByCourseIdAndTitle(Id courseId, String title, Connection con) throws PersistenceException;

  public List<Content> loadByCourseIdAndContentHandlerAndLinkedRef(Id courseId, String linkRef, String contentHandler, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<Content> loadAvailableContentsByCourseId(Id courseId, Id userId, boolean heavy, boolean includingPartialAvailableContents ) throws KeyNotFoundException, PersistenceException;

  public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy) throws KeyNotFoundException,PersistenceException;

  public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy, boolean loadPartiallyVisibleContents, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<Content> loadMapView(Id userId, Id courseId, Connection con) throws PersistenceException;

  public List<Content> loadMapView(Id courseId, Connection con) throws PersistenceException;

  /**
   * Answers for many users in one call, as a map keyed by User with a Boolean for whether each can
   * see the item.
   */
  public Map<User, Boolean> usersCanSeeByContentIdAndAvailability(Id contentId, List<User> users) throws PersistenceException;

  /**
   * Declares no checked exception, so by Java's rules any storage failure can only reach the
   * caller unchecked.
   */
  public boolean doesAnyContentHaveGrades(Id rootContentId);

  public List<Id> getIdsOfGroupContentsNotAssignedToUser(Id courseId, Id courseUserId);

  /**
   * Holds only the static lookup and no state: each call goes back to the persistence service
   * factory, so nothing here caches the loader.
   */
  public static final class Default
  {
    public static ContentDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the loader registered under TYPE does not implement
      // ContentDbLoader.
      return (ContentDbLoader)pm.getLoader(TYPE);
    }
  }
}
