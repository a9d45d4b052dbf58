package blackboard.persist.navigation;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.SimpleCourseNavigationApplication;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

public interface CourseNavigationApplicationDbLoader extends Loader
{
  public static final String TYPE = "CourseNavigationApplicationDbLoader";

  /**
   * Unlike the factory-based Default fields elsewhere in this package, this holder fetches the
   * loader directly from the persistence manager, which throws PersistenceException on failure.
   */
  public static final class Default
  {
    public static CourseNavigationApplicationDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looked up on each call rather than cached, so it always reflects the current persistence
      // manager's registered loader for TYPE.
      return (CourseNavigationApplicationDbLoader) pm.getLoader(TYPE);
    }
  }

  CourseNavigationApplication loadById(Id cnaId) throws KeyNotFoundException, PersistenceException;

  CourseNavigationApplication loadById(Id cnaId, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * @param id
   * @return a list of course nav app
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @see #loadAvailableByOrganizationId(Id)
   * @see #loadAvailableByCourseId(Id id, Connection c)
   * @see #loadAvailableByIdAndServiceLevel(Id, blackboard.data.course.Course.ServiceLevel)
   */
  List<CourseNavigationApplication> loadByCourseId(Id id) throws KeyNotFoundException, PersistenceException;

  List<CourseNavigationApplication> loadByCourseId(Id courseId, Connection conn) throws KeyNotFoundException, PersistenceException;

  CourseNavigationApplication loadByCourseIdAndApplication(Id courseId, String application) throws KeyNotFoundException,
      PersistenceException;

  CourseNavigationApplication loadByCourseIdAndApplication(Id courseId, String application, Connection conn)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param id
   * @param serviceLevel
   * @return list of navigation app with the serviceLevel visibility at community for community
   * and at course for course
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @see #loadByCourseId(Id id)
   * @see #loadAvailableByCourseId(Id id, Connection c)
   * @see #loadAvailableByOrganizationId(Id)
   */
  List<CourseNavigationApplication> loadAvailableByIdAndServiceLevel(Id id, Course.ServiceLevel serviceLevel) throws KeyNotFoundException,
      PersistenceException;

  /**
   * @param id
   * @param serviceLevel
   * @param conn
   * @return list of navigation app with the serviceLevel visibility at community for community
   * and at course for course
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @see #loadByCourseId(Id id)
   * @see #loadAvailableByIdAndServiceLevel(Id, blackboard.data.course.Course.ServiceLevel)
   * @see #loadAvailableByOrganizationId(Id)
   */
  List<CourseNavigationApplication> loadAvailableByIdAndServiceLevel(Id id, Course.ServiceLevel serviceLevel, Connection conn)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param id
   * @return List of available Navigation Applications for the course
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @see #loadByCourseId(Id id)
   * @see #loadAvailableByIdAndServiceLevel(Id, blackboard.data.course.Course.ServiceLevel)
   * @see #loadAvailableByOrganizationId(Id organizationId)
   */
  List<CourseNavigationApplication> loadAvailableByCourseId(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param id
   * @param conn
   * @return List of available Navigation Applications for the course
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @see #loadAvailableByOrganizationId(Id organizationId, Connection conn)
   * @see #loadAvailableByCourseId(blackboard.persist.Id)
   * @see #loadAvailableByIdAndServiceLevel(blackboard.persist.Id, blackboard.data.course.Course.ServiceLevel)
   */
  List<CourseNavigationApplication> loadAvailableByCourseId(Id id, Connection conn) throws KeyNotFoundException,
      PersistenceException;

  /**
   * @param id
   * @return List of available Navigation Applications for the Organization
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @see #loadByCourseId(Id id)
   * @see #loadAvailableByIdAndServiceLevel(Id, blackboard.data.course.Course.ServiceLevel)
   * @see #loadAvailableByCourseId(Id courseId)
   */
  List<CourseNavigationApplication> loadAvailableByOrganizationId(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param id
   * @param conn
   * @return List of available Navigation Applications for the Organization
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @see #loadAvailableByOrganizationId(blackboard.persist.Id)
   * @see #loadAvailableByCourseId(blackboard.persist.Id)
   * @see #loadAvailableByIdAndServiceLevel(blackboard.persist.Id, blackboard.data.course.Course.ServiceLevel)
   */
  List<CourseNavigationApplication> loadAvailableByOrganizationId(Id id, Connection conn) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Selects course applications for a menu context (Type) and an origin group (Filter); Filter.ALL
   * does not narrow by origin.
   */
  List<SimpleCourseNavigationApplication> getSimpleCourseNavigationApplicationByTypeAndFilter(Id courseId, NavigationApplicationDbLoader.Type type,
      NavigationApplicationDbLoader.Filter filter) throws PersistenceException;

  List<SimpleCourseNavigationApplication> getSimpleCourseNavigationApplicationByTypeAndFilter(Id courseId, NavigationApplicationDbLoader.Type type,
      NavigationApplicationDbLoader.Filter filter, Connection conn) throws PersistenceException;

  /**
   * Like the method above, but for building the course menu; includeLti decides whether LTI tools
   * are part of the result.
   */
  List<SimpleCourseNavigationApplication> getSimpleCourseNavAppByTypeAndFilterForCourseMenu(Id course, NavigationApplicationDbLoader.Type type,
      NavigationApplicationDbLoader.Filter filter, boolean includeLti) throws PersistenceException;

  List<SimpleCourseNavigationApplication> getSimpleCourseNavAppByTypeAndFilterForCourseMenu(Id course, NavigationApplicationDbLoader.Type type,
      NavigationApplicationDbLoader.Filter filter, boolean includeLti, Connection conn) throws PersistenceException;

  /**
   * Looks up one application by internal handle, which differs from the application name used by
   * loadByCourseIdAndApplication.
   */
  CourseNavigationApplication loadByCourseIdAndInternalHandle(Id courseId, String handle) throws KeyNotFoundException,
      PersistenceException;

  CourseNavigationApplication loadByCourseIdAndInternalHandle(Id courseId, String handle, Connection conn)
      throws KeyNotFoundException, PersistenceException;
}
