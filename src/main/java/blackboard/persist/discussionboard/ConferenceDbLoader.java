/*
 * Declares the public loader contract for discussion board conferences and for related forum,
 * dashboard and membership data. Most lookups come in pairs, one of which also takes a JDBC
 * Connection from the caller. Callers obtain an implementation through Default.getInstance, which
 * asks the database persistence manager for the loader registered as TYPE.
 */
package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumStatus;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

@PublicAPI
public abstract interface ConferenceDbLoader extends Loader
{
  /**
   * Same string that Default passes to getLoader, so it must match the name under which the
   * implementation is registered.
   */
  public static final String TYPE = "ConferenceDbLoader";

  public abstract Conference loadById(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract Conference loadById(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract Conference loadByCourseId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract Conference loadByCourseId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract Conference loadByForumId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract Conference loadByForumId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a BbList of conferences for a course, where loadByCourseId returns a single one.
   */
  public abstract BbList<Conference> loadAllByCourseId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<Conference> loadAllByCourseId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract Conference loadByGroupId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract Conference loadByGroupId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Has no Connection overload, unlike the group-membership lookup further down.
   */
  public abstract List<CourseMembership> loadUserMembershipsByGroupIdAndUserFilter(Id paramId, String paramString)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<Conference> loadSystemConferences()
    throws PersistenceException;

  public abstract List<Conference> loadSystemConferences(Connection paramConnection)
    throws PersistenceException;

  /**
   * Fullest system-conference overload, taking a flag, a DbObjectMap and a Connection together.
   */
  public abstract List<Conference> loadSystemConferences(boolean paramBoolean, DbObjectMap paramDbObjectMap, Connection paramConnection)
    throws PersistenceException;

  /**
   * Takes a list of ids and a DbObjectMap; the second overload adds a Connection.
   */
  public abstract List<Conference> loadSystemConferencesByIds(List<Id> paramList, DbObjectMap paramDbObjectMap)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<Conference> loadSystemConferencesByIds(List<Id> paramList, DbObjectMap paramDbObjectMap, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<Forum> loadForumNumberByCourseIdDash(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<Forum> loadForumNumberByCourseIdDash(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<CourseMembership> loadUserMembershipsByGroupId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<CourseMembership> loadUserMembershipsByGroupId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<Conference> loadConferenceWithStatusByCourseId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<Conference> loadConferenceWithStatusByCourseId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<Forum> loadDashboardDetails(Id paramId1, Id paramId2)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<Forum> loadDashboardDetails(Id paramId1, Id paramId2, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * The two dashboard-detail loaders return a single ForumStatus and declare only
   * PersistenceException, with no Connection overload.
   */
  public abstract ForumStatus loadForumDashboardDetails(Id paramId1, Id paramId2)
    throws PersistenceException;

  public abstract ForumStatus loadMessageDashboardDetails(Id paramId1, Id paramId2)
    throws PersistenceException;

  /**
   * Holds the static accessor for the registered loader.
   */
  public static final class Default
  {
    public static ConferenceDbLoader getInstance()
      throws PersistenceException
    {
      // Each call goes through the persistence service factory, and the result is cast, so a
      // registered object of another type fails with ClassCastException.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ConferenceDbLoader)pm.getLoader("ConferenceDbLoader");
    }
  }
}
