/*
 * Loader contract for Link records, each typed on one side by a Link.ReferrerType and on the other
 * by a Link.ReferredToType. Lookups go by link id, by course, by referrer id and type, by
 * referred-to id and type, or by a list of link ids, and most come both with and without a JDBC
 * Connection. Further methods list referrer ids, filter course links by label and test single
 * links. Default.getInstance fetches the implementation from the database persistence manager
 * under TYPE.
 */
package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.Link;
import blackboard.data.content.Link.ReferredToType;
import blackboard.data.content.Link.ReferrerType;
import blackboard.data.course.Course;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.content.impl.LinkDbLoaderImpl}.
 */
public interface LinkDbLoader extends Loader
{
  public static final String TYPE = "LinkDbLoader";

  public Link loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public Link loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public BbList<Link> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public BbList<Link> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a single Link and declares KeyNotFoundException, while the forum variant below
   * declares only PersistenceException.
   */
  public Link loadByReferrerIdAndType(Id id, ReferrerType eReferrerType) throws KeyNotFoundException, PersistenceException;

  public Link loadForumLinkByReferrerIdAndType(Id id, ReferrerType eReferrerType) throws PersistenceException;

  public Link loadByReferrerIdAndType(Id id, ReferrerType eReferrerType, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The course-wide queries also declare ConnectionNotAvailableException and SQLException, so
   * callers must handle raw JDBC failures as well as PersistenceException.
   */
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, ReferrerType eReferrerType) throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, ReferrerType eReferrerType, Connection con) throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Takes a list of link ids along with the course id; this overload uses the caller's Connection
   * and the next one does not.
   */
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId, Connection con) throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId) throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Referred-to lookups return a BbList of links, unlike the referrer lookup, which returns a
   * single Link.
   */
  public BbList<Link> loadByReferredToIdAndType(Id id, ReferredToType eReferredToType) throws KeyNotFoundException, PersistenceException;

  public BbList<Link> loadByReferredToIdAndType(Id id, ReferredToType eReferredToType, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, ReferredToType eReferredToType) throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, ReferredToType eReferredToType, Connection con) throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Takes a course content id and returns Ids instead of Link objects.
   */
  public List<Id> loadExistingReferrerIds(Id courseContentId) throws PersistenceException;

  public List<Link> loadCourseLinksByCourseIdAndReferredToIdTypeLabel(Id courseId, Id referredToId, ReferredToType referredToType, String label) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes a Link that is already loaded and answers with a boolean; only PersistenceException is
   * declared.
   */
  public boolean isIndirect(Link link) throws PersistenceException;

  public Link getFirstForumLinkIfUltra(Course course, Id forumId) throws PersistenceException;

  public static final class Default
  {
    public static LinkDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (LinkDbLoader)pm.getLoader(TYPE);
    }
  }
}
