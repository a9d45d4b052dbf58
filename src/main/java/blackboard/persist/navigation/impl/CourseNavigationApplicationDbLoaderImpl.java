/*
 * Loads course navigation applications, the rows of the course_application table, and uses the
 * NavigationCache singleton for single-object lookups. A lookup by id, or by course and
 * application, reads the cache first; on a miss it queries the database and puts the result into
 * the cache. List loaders and loadByCourseIdAndInternalHandle always go to the database. Each
 * public method has an overload without a Connection that passes null. The three "available"
 * loaders share one private query, which picks an enabled_mask bit from the service level.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.SimpleCourseNavigationApplication;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.CachingLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.navigation.CourseNavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Implementation of CourseNavigationApplicationDbLoader.
 */
public class CourseNavigationApplicationDbLoaderImpl extends NewBaseDbLoader<CourseNavigationApplication> implements CourseNavigationApplicationDbLoader, CachingLoader
{
  /**
   * Implements CachingLoader by flushing all course nav app entries from the NavigationCache
   * singleton, which the persister also writes to and flushes.
   */
  public void refreshCache()
  {
    NavigationCache.getInstance().flushAllCourseNavApps();
  }

  /**
   * Cache name reported to CachingLoader; it matches the table name that
   * CourseNavigationApplicationDbMap maps.
   */
  public String getCacheFileName()
  {
    return "course_application";
  }

  /**
   * Loads the course nav app by id, checking the cache first.
   * @param id
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public final CourseNavigationApplication loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passes a null connection, leaving the choice of connection to the base loader's loadObject.
    return loadById(id, null);
  }

  public final CourseNavigationApplication loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // try to bring from the cache..
    CourseNavigationApplication coursenavapp = null;

    // The cache is keyed by the id's external string form, the same form the persister uses when
    // it flushes by id. Any exception from the cache is rethrown as PersistenceException, so a
    // cache failure stops the load instead of falling back to the database.
    try
    {
      coursenavapp = NavigationCache.getInstance().getCourseNavAppById(id.toExternalString());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to retrieve nav app from cache.", e);          
    }  

    // On a cache hit the database is never queried.
    if(coursenavapp != null)
    {
      return coursenavapp;
    }

    // On a miss the query filters on the "id" property, which the db map binds to pk1.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationApplicationDbMap.MAP);
    query.addWhere("id", id);

    // pull from the loader
    coursenavapp = super.loadObject(query, con);

    // attempt to put it in the cache..
    try
    {
      // The freshly loaded object goes back into the cache so the next call for this id is a hit.
      // Here the flag is true, while the persister passes false after a save.
      NavigationCache.getInstance().putCourseNavAppInCache(coursenavapp, true);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to put nav app in cache.", e);      
    }

    return coursenavapp;
  }

  /**
   * Loads all course nav apps of the given course.
   * @param courseId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public final List<CourseNavigationApplication> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  public final List<CourseNavigationApplication> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Filters on "CourseId" (crsmain_pk1). Unlike the single-object loaders, this list neither
    // reads nor fills the cache.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationApplicationDbMap.MAP);
    query.addWhere("CourseId", courseId);

    // pull from the loader
    List<CourseNavigationApplication> coursenavapps = super.loadList(query, con);

    return coursenavapps;
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbLoader#loadByCourseIdAndApplication(blackboard.persist.Id, java.lang.String)
   */
  public CourseNavigationApplication loadByCourseIdAndApplication(Id courseId, String application) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndApplication(courseId, application, null);
  }
  
  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbLoader#loadByCourseIdAndApplication(blackboard.persist.Id, java.lang.String, java.sql.Connection)
   */
  public CourseNavigationApplication loadByCourseIdAndApplication(Id courseId, String application, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // try to bring from the cache..
    CourseNavigationApplication coursenavapp = null;

    try
    {
      // This cache lookup uses a two-part key: the course id's external string plus the
      // application name.
      coursenavapp = NavigationCache.getInstance().getCourseNavAppByCourseIdAndApp(courseId.toExternalString(), application);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to retrieve nav app from cache.", e);          
    }  

    // Same cache-first path as loadById: a hit returns at once, and only a miss reaches the
    // database.
    if(coursenavapp != null)
    {
      return coursenavapp;
    }

    // On a miss, both columns must match, so at most the one row for this course and application
    // is expected.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationApplicationDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("Application", application);

    // pull from the loader
    coursenavapp = super.loadObject(query, con);

    // attempt to put it in the cache..
    try
    {
      // Caches the row loaded by course and application with the same true flag used by loadById.
      NavigationCache.getInstance().putCourseNavAppInCache(coursenavapp, true);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to put nav app in cache.", e);      
    }
 
    return coursenavapp;
  }
  
  /**
   * Loads the available course nav apps of the given course or organization for the given service level.
   * @param id
   * @param serviceLevel
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public final List<CourseNavigationApplication> loadAvailableByIdAndServiceLevel(Id id, Course.ServiceLevel serviceLevel) throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByIdAndServiceLevel(id, serviceLevel, null);
  }

  public final List<CourseNavigationApplication> loadAvailableByIdAndServiceLevel(Id id, Course.ServiceLevel serviceLevel, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Builds the shared join query; the service level passed here decides which enabled_mask bit
    // is tested.
    LoadAvailableByServiceLevelIdQuery query = new LoadAvailableByServiceLevelIdQuery(id, serviceLevel);

    // pull from the loader
    List<CourseNavigationApplication> coursenavapps = super.loadList(query, con);

    return coursenavapps;
  }

  /**
   * SQL query for the course nav apps that are available to one course or organization id. It is
   * rebuilt and bound for each call in prepareStatement, and it holds only the id and the service
   * level given to its constructor.
   */
  private static class LoadAvailableByServiceLevelIdQuery extends UnmarshallSelectQuery
  {
    Id _id = null;
    Course.ServiceLevel _serviceLevel = null;

    public LoadAvailableByServiceLevelIdQuery(Id id, Course.ServiceLevel serviceLevel)
    {
      _id = id;
      _serviceLevel = serviceLevel;
    }

    // unmarshal the course_application columns selected under the "ca" alias
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(CourseNavigationApplicationDbMap.MAP, "ca");
    }

    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // Only the course_application columns under alias ca are selected, matching the "ca" alias
      // the unmarshaller reads.
      sql.append("SELECT ").append(CourseNavigationApplicationDbMap.MAP.getSelectColumnListSql("ca"));
      // The navigation application table, aliased ap, drives the query; its enabled_mask decides
      // availability.
      sql.append(" FROM ").append(NavigationApplicationDbMap.MAP.getTableName()).append(" ap");
      sql.append(" LEFT OUTER JOIN ").append(CourseNavigationApplicationDbMap.MAP.getTableName());
      sql.append(" ca ON (");
      sql.append("         ap.application = ca.application  ");
      // The joins are written as outer joins, but the WHERE clause compares ni.application and
      // filters on ca columns. That discards rows where either join found nothing, so a result
      // needs both a navigation item and a course_application row for this id.
      sql.append(" ) LEFT JOIN ").append(NavigationItemDbMap.MAP.getTableName());
      sql.append(" ni on (ni.application = ap.application) ");
      sql.append(" WHERE ap.application = ni.application");
      // Keeps only applications whose navigation item is a course entry. The literal comes from
      // the enum's field name.
      sql.append(" AND ni.component_type = '").append(NavigationItem.ComponentType.COURSE_ENTRY.toFieldName()).append("'");
      // The 'content' application is always left out of the available list.
      sql.append(" AND ca.application <> 'content'");
      // Bitwise AND is built through the database type's functions because its SQL form differs
      // between database vendors.
      DbTypeFunctions functions = super.getBbDatabase().getType().getFunctions();
      // Parameter 1 is the mask bit; a result greater than 0 means that bit is set in
      // ap.enabled_mask.
      sql.append(" AND  ").append(functions.bitAnd("ap.enabled_mask", "?")).append(" > 0 ");
      sql.append(" AND ca.crsmain_pk1 = ?");
      // A null enable_ind counts as enabled, as does 'Y'.
      sql.append(" AND  (ca.enable_ind = 'Y'  or ca.enable_ind is null) "); 
      sql.append(" ORDER BY CA.LABEL ");

      // Checks that the id is set before the statement is prepared or bound.
      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // enabled_mask bit: 2 for full courses, 4 otherwise
      if(Course.ServiceLevel.FULL.equals(_serviceLevel))
      {
        // Example: an application whose enabled_mask is 6 (2 + 4) is available at both levels, 6
        // AND 2 = 2 and 6 AND 4 = 4. A mask of 2 matches only FULL, since 2 AND 4 = 0.
        DbUtil.setInteger(stmt, 1, 2);
      }
      else
      {
        DbUtil.setInteger(stmt, 1, 4);
      }

      // Parameter 2 binds crsmain_pk1 to the id's numeric key. The cast requires the id to be a
      // PkId.
      DbUtil.setLong(stmt, 2, ((PkId) _id).getKey());

      return stmt;
    }
  }

  /**
   * Loads the available course nav apps of the given course.
   * @param courseId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public final List<CourseNavigationApplication> loadAvailableByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByCourseId(courseId, null);
  }

  public final List<CourseNavigationApplication> loadAvailableByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // A course always uses FULL, which selects mask bit 2.
    LoadAvailableByServiceLevelIdQuery query = new LoadAvailableByServiceLevelIdQuery(courseId, Course.ServiceLevel.FULL);

    // pull from the loader
    List<CourseNavigationApplication> coursenavapps = super.loadList(query, con);

    return coursenavapps;
  }

  /**
   * Loads the available course nav apps of the given organization.
   * @param organizationId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public final List<CourseNavigationApplication> loadAvailableByOrganizationId(Id organizationId) throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByOrganizationId(organizationId, null);
  }

  /**
   * Loads the available course nav apps of the given organization.
   * @param organizationId
   * @param con
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public final List<CourseNavigationApplication> loadAvailableByOrganizationId(Id organizationId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // An organization uses COMMUNITY; any level other than FULL selects mask bit 4.
    LoadAvailableByServiceLevelIdQuery query = new LoadAvailableByServiceLevelIdQuery(organizationId, Course.ServiceLevel.COMMUNITY);

    // pull from the loader
    List<CourseNavigationApplication> coursenavapps = super.loadList(query, con);

    return coursenavapps;
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbLoader#getSimpleCourseNavigationApplicationByTypeAndFilter(blackboard.persist.Id,
   * NavigationApplicationDbLoader.Type,
   * NavigationApplicationDbLoader.Filter)
   */
  public List<SimpleCourseNavigationApplication> getSimpleCourseNavigationApplicationByTypeAndFilter(Id courseId,
                                                                                                    NavigationApplicationDbLoader.Type type,
                                                                                                    NavigationApplicationDbLoader.Filter filter)
    throws PersistenceException
  {
    return getSimpleCourseNavigationApplicationByTypeAndFilter(courseId, type, filter, null);
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbLoader#getSimpleCourseNavigationApplicationByTypeAndFilter(blackboard.persist.Id,
   * NavigationApplicationDbLoader.Type, NavigationApplicationDbLoader.Filter, java.sql.Connection)
   */
  public List<SimpleCourseNavigationApplication> getSimpleCourseNavigationApplicationByTypeAndFilter(Id courseId,
                                                                                                    NavigationApplicationDbLoader.Type type,
                                                                                                    NavigationApplicationDbLoader.Filter filter,
                                                                                                    Connection con)
    throws PersistenceException
  {
    // The SQL comes from CourseNavigationApplicationLoadQuery. QueryLoader runs it with this
    // loader and returns SimpleCourseNavigationApplication objects, not full
    // CourseNavigationApplication objects.
    CourseNavigationApplicationLoadQuery query = new CourseNavigationApplicationLoadQuery(courseId, type, filter);
    QueryLoader<SimpleCourseNavigationApplication> ql = new QueryLoader<SimpleCourseNavigationApplication>();
    return ql.loadList(this, query, con);
  }

  /**
   * Get the list of course nav apps for the course menu per the given type and filter,
   * excluding hidden items.
   * @param courseId
   * @param type
   * @param filter
   * @param excludeInUseItems
   * @return
   */
  public List<SimpleCourseNavigationApplication> getSimpleCourseNavAppByTypeAndFilterForCourseMenu(Id courseId,
                                                                               NavigationApplicationDbLoader.Type type,
                                                                               NavigationApplicationDbLoader.Filter filter,
                                                                               boolean excludeInUseItems) throws PersistenceException
  {
    return getSimpleCourseNavAppByTypeAndFilterForCourseMenu(courseId, type, filter, excludeInUseItems, null);
  }

  /**
   * Get the list of course nav apps for the course menu per the given type and filter,
   * excluding hidden items.
   * @param courseId
   * @param type
   * @param filter
   * @param excludeInUseItems
   * @param con
   * @return
   */
  public List<SimpleCourseNavigationApplication> getSimpleCourseNavAppByTypeAndFilterForCourseMenu(Id courseId,
                                                                               NavigationApplicationDbLoader.Type type,
                                                                               NavigationApplicationDbLoader.Filter filter,
                                                                               boolean excludeInUseItems,
                                                                               Connection con) throws PersistenceException
  {
    // Same query class as the type-and-filter loader, but built with the five-argument
    // constructor: an extra true plus excludeInUseItems.
    CourseNavigationApplicationLoadQuery query = new CourseNavigationApplicationLoadQuery(courseId, type, filter, true, excludeInUseItems);
    QueryLoader<SimpleCourseNavigationApplication> ql = new QueryLoader<SimpleCourseNavigationApplication>();
    return ql.loadList(this, query, con);
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbLoader#loadByCourseIdAndInternalHandle(blackboard.persist.Id, java.lang.String)
   */
  public CourseNavigationApplication loadByCourseIdAndInternalHandle(Id courseId, String internalHandle) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndInternalHandle(courseId, internalHandle, null);
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbLoader#loadByCourseIdAndInternalHandle(blackboard.persist.Id, java.lang.String, java.sql.Connection)
   */
  public CourseNavigationApplication loadByCourseIdAndInternalHandle(Id courseId, String internalHandle, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Join query with course_application under alias c and navigation items under alias n. The
    // single-object flag makes it yield one CourseNavigationApplication.
    SimpleJoinQuery query = new SimpleJoinQuery(CourseNavigationApplicationDbMap.MAP, "c");
    query.setSingleObject(true);
    // The inner join on Application means a course application with no matching navigation item is
    // never returned.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, NavigationItemDbMap.MAP, "n", "Application", "Application", false);

    Criteria c = query.getCriteria();
    c.add(c.createBuilder().equal("CourseId", courseId));
    c.add(c.createBuilder().equal("InternalHandle", internalHandle));

    // This lookup bypasses the cache entirely, both for reading and writing.
    return super.loadObject(query, con);
  }
}
