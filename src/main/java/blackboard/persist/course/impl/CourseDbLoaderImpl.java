/*
 * Loads Course records from the course_main table, alone or joined with membership, role, user,
 * category, term, registry and data source tables. Single-course lookups are fronted by the shared
 * CourseCache. Each public method picks a query object, either a SimpleSelectQuery built from
 * CourseDbMap or one of the private nested query classes. It then hands that query to the
 * inherited loadObject or loadList, or to a QueryLoader. Heavy variants bypass the cache, join
 * button style and cartridge rows into nested objects, and then run fillInTheRest to attach
 * classification and registry. Light single-course loads read the cache first and store any course
 * they fetch from the database, so the cache and the row-status checks work together.
 */
package blackboard.persist.course.impl;

import blackboard.base.BbList;
import blackboard.base.FilteringIterator;
import blackboard.data.RowStatus;
import blackboard.data.ValidationException;
import blackboard.data.course.Classification;
import blackboard.data.course.Course;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.registry.Registry;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.persist.CachingLoader;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.ClassificationDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.persist.user.impl.UserDbMapLite;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.impl.CourseRoleDbMap;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements the course loader interface and CachingLoader. The cache hooks are refreshCache and
 * getCacheFileName. The light paths of loadById, loadByCourseId, loadByBatchUid and loadByUuid all
 * use CourseCache.getInstance(), so a course cached by one lookup path sits in the same cache the
 * other paths read. The nested query classes are static and keep no reference to the loader; each
 * one carries only the parameters it binds.
 */
public class CourseDbLoaderImpl extends NewBaseDbLoader<Course> implements CourseDbLoaderEx, CachingLoader
{
  /**
   * refreshes the cache
   */
  public void refreshCache() throws PersistenceException
  {
    // Drops every cached course at once. After this, each light single-course load misses the
    // cache, goes to the database, and puts its result back into the cache one course at a time.
    CourseCache courseCache = CourseCache.getInstance();
    courseCache.flushAllCourses();
  }

  /**
   * The returned name is the same table name that the hand-written SQL in this class uses for
   * courses, for example in loadAllCourseIds and LoadCourseAndInstructorListByServiceLevelQuery.
   */
  public String getCacheFileName() {
    return "course_main";
  }
  
  /**
   * Loads by id.
   *
   * @see CourseDbLoader#loadById(Id)
   */
  public final Course loadById(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    // The public loadById overloads form a chain that ends in the private four-argument loadById.
    // The defaults are a null connection, a light load and an enforced row status. The null
    // connection is passed unchanged down to the inherited loadObject.
    return loadById(id, (Connection)null);
  }

  /**
   * Loads by id.
   *
   * @see CourseDbLoader#loadById(Id, Connection)
   */
  public final Course loadById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, false);
  }

  /**
   * Loads by id with heavy option.
   *
   * @see CourseDbLoader#loadById(Id, Connection, boolean)
   */
  public final Course loadById(Id id, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, bHeavy, false);
  }

  /**
   * Loads by id, ignoring row status.
   *
   * @see CourseDbLoader#loadByIdIgnoreRowStatus(Id)
   */
  public final Course loadByIdIgnoreRowStatus(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, (Connection)null, false, true);
  }

  /**
   * Loads by id with heavy option, ignoring row status.
   *
   * @see CourseDbLoader#loadByIdIgnoreRowStatus(Id, Connection, boolean)
   */
  public final Course loadByIdIgnoreRowStatus(Id id, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, bHeavy, true);
  }

  /**
   * The numeric enabled row status. It is compared against the "RowStatus" bb attribute of cached
   * courses and bound as the RowStatus value in SimpleSelectQuery and Criteria filters. The
   * hand-written SQL in the nested queries filters on the literal row_status = 0 instead.
   */
  private static final int ROW_STATUS_ENABLED = RowStatus.Enabled.ordinal();

  /**
   * Loads by id with selectable row status.
   */
  private final Course loadById(Id id, Connection con, boolean bHeavy, boolean ignoreRowStatus)
      throws KeyNotFoundException, PersistenceException
  {
    // Heavy loads always go to the database
    if(bHeavy)
    {
      // The heavy path passes a null uuid, so HeavyLoadByIdQuery filters on pk1. Its result is
      // never read from or written to the cache. fillInTheRest then loads classification and
      // registry on the same connection the query used.
      HeavyLoadByIdQuery query = new HeavyLoadByIdQuery(id, (String) null, ignoreRowStatus);
      Course course = super.loadObject(query, con);
      return fillInTheRest(course, con);
    }
    // otherwise check if course is in the cache and if its available
    CourseCache courseCache = CourseCache.getInstance();
    Course course;
    try {
      // The cache is keyed here by the id's external string form. Any exception from the cache is
      // wrapped as a PersistenceException, so a cache failure ends the call instead of falling
      // back to the database.
      course = courseCache.getCourseById(id.toExternalString());
    }
    catch (Exception e) {
      throw new PersistenceException("Error retrieving Course from Cache.", e);
    }
    if (course != null) {
    	// a cached course with a disabled RowStatus is rejected unless ignoreRowStatus is true
        if (!ignoreRowStatus
                && course.getBbAttributes().getSafeInteger("RowStatus").intValue() != ROW_STATUS_ENABLED) {
            throw new KeyNotFoundException("Course " + id.toExternalString() + " has a disabled rowStatus");
        }
      return course;
    }
    // not cached, do simple query
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    // On a cache miss, the query matches the id and, unless ignoreRowStatus is set, the enabled
    // row status. A course loaded with ignoreRowStatus is still cached below. A later ordinary
    // load of that same disabled course therefore finds it in the cache and gets
    // KeyNotFoundException from the check above, not a database miss.
    query.addWhere("id", id);
    if(!ignoreRowStatus)
    {
      query.addWhere("RowStatus", ROW_STATUS_ENABLED);
    }
    // Only a non-null result is put into the cache, so a lookup that finds nothing leaves no cache
    // entry behind.
    course = super.loadObject(query, con);
    if (course != null) {
      // cache the loaded course
      courseCache.putCourseInCache(course);
    }
    return course;
  }

  /**
   * Load by course Id.
   *
   * @see CourseDbLoader#loadByCourseId(String)
   */
  public Course loadByCourseId(String courseId)
      throws KeyNotFoundException, PersistenceException
  {
    // Like loadById, the public loadByCourseId overloads default to a light load that enforces row
    // status. Every overload ends in the private four-argument loadByCourseId.
    return loadByCourseId(courseId, (Connection)null);
  }

  /**
   * Load by course Id.
   *
   * @see CourseDbLoader#loadByCourseId(String, Connection)
   */
  public Course loadByCourseId(String courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, con, false);
  }

  /**
   * Load by course Id.
   * @see CourseDbLoader#loadByCourseIdIgnoreRowStatus(java.lang.String)
   */
  public Course loadByCourseIdIgnoreRowStatus(String courseId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, (Connection)null, false, true);
  }

  /**
   * Load by course Id, ignoring row status.
   */
  public Course loadByCourseIdIgnoreRowStatus(String courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, con, false, true);
  }

  /**
   * Load by course Id.
   *
   * @see CourseDbLoader#loadByCourseId(String, Connection, boolean)
   */
  public Course loadByCourseId(String courseId, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, con, bHeavy, false);
  }

  /**
   * Load by course Id.
   */
  private Course loadByCourseId(String courseId, Connection con,
      boolean bHeavy, boolean ignoreRowStatus)
      throws KeyNotFoundException, PersistenceException
  {
    // Heavy loads always go to the database
    if (bHeavy)
    {
      // Heavy course-id lookups use HeavyLoadByCourseIdQuery, which matches on the lowercased id,
      // so "BIO-101" and "bio-101" find the same row. The cache is skipped in both directions.
      HeavyLoadByCourseIdQuery query = new HeavyLoadByCourseIdQuery(courseId, ignoreRowStatus);
      Course course = super.loadObject(query, con);
      return fillInTheRest(course, con);
    }
    // otherwise check if course is in the cache
    CourseCache courseCache = CourseCache.getInstance();
    Course course = null;
    try
    {
      // The cache is asked with the course id exactly as given. The database fallback below always
      // compares lowercased values, so any case-insensitivity on the cache side depends on
      // CourseCache itself.
      course = courseCache.getCourseByCourseId(courseId);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Error retrieving Course from Cache.", e);
    }
    // As in loadById, a cached course with a disabled RowStatus is rejected unless
    // ignoreRowStatus is true.
    if (course != null)
    {
      if (!ignoreRowStatus
          && course.getBbAttributes().getSafeInteger("RowStatus").intValue() != ROW_STATUS_ENABLED) {
        throw new KeyNotFoundException("Course " + courseId + " has a disabled rowStatus");
      }
      return course;
    }
    // The fallback uses LoadByCourseIdQuery instead of a SimpleSelectQuery so that the match runs
    // against the lower_course_id column with a lowercased argument.
    LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId, ignoreRowStatus);
   
    course = super.loadObject(query, con);
    if (course != null) {
      // cache the loaded course
      courseCache.putCourseInCache(course);
    }
    return course;
  }

  /**
   * Counts course_main rows whose lower_course_id equals the lowercased argument. It applies no
   * row-status condition, so disabled courses also count as existing ids. processRow adds the
   * single count(*) value as an Integer result.
   */
  private static class LoadCourseCountQuery extends SelectQuery
  {
    String _courseId = null;

    public LoadCourseCountQuery(String courseId)
    {
      _courseId = courseId;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      addResult(rst.getInt(1));
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT count(*) ");
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm");
      sql.append(" WHERE cm.lower_course_id = ?");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Lowercasing here pairs with the lower_course_id column to make the check case-insensitive,
      // so "Math101" and "MATH101" count as the same id. _courseId must be non-null, because it is
      // dereferenced here.
      stmt.setString(1, _courseId.toLowerCase());
      return stmt;
    }
  }
  
  public boolean doesCourseIdExist(String courseId) {
    return doesCourseIdExist(courseId, null);
  }

  /**
   * Returns true on a cache hit without touching the database. A cache exception is swallowed and
   * the count query is tried instead. An exception from the query path is also swallowed and falls
   * through to return false, so a failed count reads the same as an unused id.
   */
  public boolean doesCourseIdExist(String courseId, Connection con) {
    // first checks the cache
     CourseCache courseCache = CourseCache.getInstance();
     // if course id present in the cache then count(*) > 0 anyway
     try {
       Course course = courseCache.getCourseByCourseId(courseId);
       if(course != null) {
         return true;
       }
     } catch (Exception e) {
     }
     
     try {
       LoadCourseCountQuery q = null;
       try {
         q = new LoadCourseCountQuery(courseId);
         // QueryLoader.loadObject runs the count on a null connection. A null result is treated as
         // existing, and only a count of 0 reaches the final return false. For example, a count of
         // 2 returns true, while a count of 0 returns false.
         Integer count = new QueryLoader<Integer>().loadObject(this, q, null);
         if(count == null || count > 0) {
           return true;
         }
       } finally  {
         if(q != null) {
           // The count query is closed in the finally block, whether the count succeeds or throws.
           q.close();
         }
       }
     } catch (Exception e) {
     }
    return false;
  }

  /**
   * Loads by user Id, limited to maxCourses when positive.
   *
   * @see CourseDbLoader#loadByUserId(Id, int)
   */
  public final BbList<Course> loadByUserId(Id userId, int maxCourses)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, maxCourses, (Connection)null);
  }

  /**
   * Loads by user Id, limited to maxCourses when positive.
   *
   * @see CourseDbLoader#loadByUserId(Id, int, Connection)
   */
  public final BbList<Course> loadByUserId(Id userId, int maxCourses, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // A maxCourses above 0 turns on paging with page 1 of size maxCourses. For example, maxCourses
    // 10 returns at most the first 10 courses in title order, since this constructor leaves the
    // sort columns null. A value of 0 or below returns every match.
    LoadByUserIdQuery query = new LoadByUserIdQuery(userId);
    // set pagination info if maxCourses > 0
    if (maxCourses > 0) {
      query.setPageSize(maxCourses);
      query.setCurrentPage(1);
      query.setUsePaging(true);
    }
    return super.loadList(query, con);
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserId(Id)
   */
  public final BbList<Course> loadByUserId(Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, (Connection)null);
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserId(Id, Connection)
   */
  public final BbList<Course> loadByUserId(Id userId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, con, false);
  }

  /**
   * Utility method used to return the total number of courses a given user is enrolled in.
   *
   * @param userId User identifier
   * @param serviceLevel the service level of the courses to count
   * @return Total number of courses for the given user.
   * @throws PersistenceException
   */
  public final int countByUserId(Id userId, ServiceLevel serviceLevel)
      throws PersistenceException
  {
    int result = 0;

    // An empty sort list plus the given service level gives the same filters as
    // loadByUserIdAndSortColumns. No loadList call binds this query to a database, so init must
    // attach the default DatabaseContainer before getCountQuery is asked for the companion count
    // query. That query is run directly, outside any caller connection.
    LoadByUserIdQuery query = new LoadByUserIdQuery(userId, new LinkedList<String>(), serviceLevel);
    query.init(DatabaseContainer.getDefaultInstance().getBbDatabase(), DatabaseContainer.getDefaultInstance());
    SelectQuery countQuery = query.getCountQuery();
    countQuery.run();
    Integer queryResult = (Integer)countQuery.getResult();

    // A null count result leaves result at 0, so a user with no matching enrolled courses and an
    // empty result both yield 0.
    if (queryResult != null)
    {
      result = queryResult.intValue();
    }

    return result;
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserId(Id, Connection, boolean)
   */
  public final BbList<Course> loadByUserId(Id userId, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    if(bHeavy)
    {
      // Heavy list loads use HeavyLoadByUserIdQuery, which has no available_ind condition and no
      // paging, and then fill classification and registry for every course. The light branch uses
      // LoadByUserIdQuery, which also requires cu.available_ind = 'Y'.
      HeavyLoadByUserIdQuery query = new HeavyLoadByUserIdQuery(userId);
      BbList<Course> list = super.loadList(query, con);
      return fillInTheRest(list, con);
    }
    else
    {
      LoadByUserIdQuery query = new LoadByUserIdQuery(userId);
      return super.loadList(query, con);
    }

  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserIdAndSortColumns(Id, List, ServiceLevel, int maxCourses)
   */
  public final BbList<Course> loadByUserIdAndSortColumns(Id userId, List<String> sortColumns,
      ServiceLevel serviceLevel, int maxCourses)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndSortColumns(userId, sortColumns, serviceLevel, maxCourses, (Connection) null);
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserIdAndSortColumns(Id, List, ServiceLevel, int maxCourses, Connection)
   */
  public final BbList<Course> loadByUserIdAndSortColumns(Id userId, List<String> sortColumns,
      ServiceLevel serviceLevel,
      int maxCourses,
      Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    LoadByUserIdQuery query = null;
    // Same query class as countByUserId, but with the caller's sort columns. A null or empty sort
    // list falls back to Title ordering in buildOrderByClause. Paging works as in loadByUserId:
    // maxCourses above 0 takes page 1 of that size.
    query = new LoadByUserIdQuery(userId, sortColumns, serviceLevel);

    if (maxCourses > 0)
    {
      query.setCurrentPage(1);
      query.setPageSize(maxCourses);
      query.setUsePaging(true);
    }

    return super.loadList(query, con);

  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserIdAndSortColumns(Id, List, ServiceLevel)
   */
  public final BbList<Course> loadByUserIdAndSortColumns(Id userId, List<String> sortColumns,
      ServiceLevel serviceLevel)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndSortColumns(userId, sortColumns, serviceLevel, (Connection)null);
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserIdAndSortColumns(Id, List, ServiceLevel, Connection)
   */
  public final BbList<Course> loadByUserIdAndSortColumns(Id userId, List<String> sortColumns,
      ServiceLevel serviceLevel,
      Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    LoadByUserIdQuery query = new LoadByUserIdQuery(userId, sortColumns, serviceLevel);
    return super.loadList(query, con);
  }

  /**
   * Loads by user Id and Direct Enrollments.
   *
   * @see CourseDbLoader#loadByUserIdAndDirectEnrollments(Id)
   */
  public final BbList<Course> loadByUserIdAndDirectEnrollments(Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndDirectEnrollments(userId, (Connection)null);
  }

  /**
   * Loads by user Id and Direct Enrollments.
   *
   * @see CourseDbLoader#loadByUserIdAndDirectEnrollments(Id, Connection)
   */
  public final BbList<Course> loadByUserIdAndDirectEnrollments(Id userId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndDirectEnrollments(userId, false, true, con);
  }

  /**
   * Loads by user Id and Direct Enrollments.
   *
   * @see CourseDbLoader#loadByUserIdAndDirectEnrollments(Id, boolean, boolean, Connection)
   */
  public final BbList<Course> loadByUserIdAndDirectEnrollments(Id userId, boolean remapChildNames,
      boolean includeUnavailable, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Starts from the user's available enrolled courses and one membership list for the same user.
    // The filters built from that membership list are then applied to each course as
    // FilteringIterator is drained.
    List<Course> courses = loadByUserId(userId, (Connection)null);

    FilteringIterator<Course> fi = new FilteringIterator<Course>(courses.iterator());

    List<CourseMembership> membershipList = CourseMembershipDbLoader.Default.getInstance().loadByUserId(userId);
    fi.addFilter(Course.createDirectEnrollmentFilter(membershipList));
    // The name-change filter is added only when remapChildNames is true. The availability filter
    // is added only when includeUnavailable is false. The two-argument overload passes false and
    // true, so by default names are left alone and unavailable courses are kept.
    if (remapChildNames)
    {
      fi.addFilter(Course.createChangeCourseNameFilter(membershipList));
    }

    if (!includeUnavailable)
    {
      fi.addFilter(Course.createAvailabilityFilter(true));
    }

    BbList<Course> outCourses = new BbList<Course>();
    // Draining the iterator copies into a new BbList only the courses that the filters let
    // through.
    while (fi.hasNext())
    {
      outCourses.add(fi.next());
    }
    return outCourses;
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByServiceLevelAndRoles(Id, Course.ServiceLevel, List<CourseMembership.Role>)
   */
  public final BbList<Course> loadByServiceLevelAndRoles(Id userId, ServiceLevel serviceLevel,
      List<Role> roles)
      throws KeyNotFoundException, PersistenceException
  {
    // Runs on a null connection. The role list becomes an IN list with one placeholder per role,
    // bound alongside the service level.
    LoadByServiceLevelAndRoles query = new LoadByServiceLevelAndRoles(userId, serviceLevel, roles);
    return super.loadList(query, null);
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserIdAndCourseMembershipRole(Id, CourseMembership.Role)
   */
  public final BbList<Course> loadByUserIdAndCourseMembershipRole(Id userId, Role role)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndCourseMembershipRole(userId, role, (Connection)null);
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserIdAndCourseMembershipRole(Id, CourseMembership.Role, Connection)
   */
  public final BbList<Course> loadByUserIdAndCourseMembershipRole(Id userId, Role role, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndCourseMembershipRole(userId, role, con, false);
  }

  /**
   * Loads by user Id.
   *
   * @see CourseDbLoader#loadByUserIdAndCourseMembershipRole(Id, CourseMembership.Role, Connection, boolean)
   */
  public final BbList<Course> loadByUserIdAndCourseMembershipRole(Id userId, Role role, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    if(bHeavy)
    {
      // The heavy role-based load adds button style and cartridge joins and then fills
      // classification and registry for each course. Both branches match cu.role against
      // role.getIdentifier() and order by course name.
      HeavyLoadByUserIdAndCourseMembershipRoleQuery query = new HeavyLoadByUserIdAndCourseMembershipRoleQuery(userId, role);
      BbList<Course> list = super.loadList(query, con);
      return fillInTheRest(list, con);
    }
    else
    {
      LoadByUserIdAndCourseMembershipRoleQuery query = new LoadByUserIdAndCourseMembershipRoleQuery(userId, role);
      return super.loadList(query, con);
    }
  }

  /**
   * Loads by user Id for learners.
   *
   * @see CourseDbLoader#loadByUserIdForLearners(Id)
   */
  public final BbList<Course> loadByUserIdForLearners(Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdForLearners(userId, (Connection)null);
  }

  /**
   * Loads by user Id for learners.
   *
   * @see CourseDbLoader#loadByUserIdForLearners(Id, Connection)
   */
  public final BbList<Course> loadByUserIdForLearners(Id userId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdForLearners(userId, con, false);
  }

  /**
   * Loads by user Id for learners.
   *
   * @see CourseDbLoader#loadByUserIdForLearners(Id, Connection, boolean)
   */
  public final BbList<Course> loadByUserIdForLearners(Id userId, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    if(bHeavy)
    {
      // Both branches build HeavyLoadByUserIdForLearnersQuery with its button style and cartridge
      // joins. bHeavy decides only whether fillInTheRest attaches classification and registry
      // afterwards.
      HeavyLoadByUserIdForLearnersQuery query = new HeavyLoadByUserIdForLearnersQuery(userId);
      BbList<Course> list = super.loadList(query, con);
      return fillInTheRest(list, con);
    }
    else
    {
      HeavyLoadByUserIdForLearnersQuery query = new HeavyLoadByUserIdForLearnersQuery(userId);
      return super.loadList(query, con);
    }
  }

  /**
   * Load by batch uid.
   *
   * @see CourseDbLoader#loadByBatchUid(String)
   */
  public Course loadByBatchUid(String batchUid)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUid(batchUid, (Connection)null);
  }

  /**
   * Load by batch uid.
   *
   * @see CourseDbLoader#loadByBatchUid(String, Connection)
   */
  public Course loadByBatchUid(String batchUid, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUid(batchUid, con, false);
  }

  /**
   * Load by batch uid.
   *
   * @see CourseDbLoader#loadByBatchUid(String, Connection, boolean)
   */
  public Course loadByBatchUid(String batchUid, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    if(bHeavy)
    {
      // The heavy batch-uid query is the only batch-uid path that adds row_status = 0. It bypasses
      // the cache and then fills classification and registry.
      HeavyLoadByBatchUidQuery query = new HeavyLoadByBatchUidQuery(batchUid);
      Course course = super.loadObject(query, con);
      return fillInTheRest(course, con);
    }
    // otherwise check if course is in the cache
    CourseCache courseCache = CourseCache.getInstance();
    Course course = null;
    try {
      course = courseCache.getCourseByBatchUid(batchUid);
    }
    catch (Exception e) {
      throw new PersistenceException("Error retrieving Course from Cache.", e);
    }
    // Unlike the id and course-id lookups, a cached course is returned here without checking its
    // RowStatus. The SimpleSelectQuery fallback filters only on BatchUid, so a light load can
    // return a disabled course.
    if (course != null) {
      return course;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    query.addWhere("BatchUid", batchUid);
    course = super.loadObject(query, con);
    if (course != null) {
      // cache the loaded course
      courseCache.putCourseInCache(course);
    }
    return course;
  }

  /**
   * Load by data source batch uid. This method can return more that one course.
   *
   * @see CourseDbLoader#loadByDataSourceBatchUid(String)
   */
  public BbList<Course> loadByDataSourceBatchUid(String dsBatchUid)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByDataSourceBatchUid(dsBatchUid, (Connection)null);
  }

  /**
   * Load by data source batch uid. This method can return more that one course.
   *
   * @see CourseDbLoader#loadByDataSourceBatchUid(String, Connection)
   */
  public BbList<Course> loadByDataSourceBatchUid(String dsBatchUid, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Joins data_source on data_src_pk1 and matches that source's batch uid, so one call returns
    // every course from the same data source. No row-status condition is applied.
    LoadByDataSourceBatchUidQuery query = new LoadByDataSourceBatchUidQuery(dsBatchUid);
    return super.loadList(query, con);
  }

  /**
   * Loads all enabled courses.
   *
   * @see CourseDbLoader#loadAllCourses()
   */
  public BbList<Course> loadAllCourses()
      throws KeyNotFoundException, PersistenceException
  {
    return loadAllCourses((Connection)null);
  }

  /**
   * Loads all enabled courses.
   *
   * @see CourseDbLoader#loadAllCourses(Connection)
   */
  public BbList<Course> loadAllCourses(Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Enabled courses only, with no ordering and no paging.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    query.addWhere("RowStatus", ROW_STATUS_ENABLED);
    return super.loadList(query, con);
  }
  /**
   * Loads all course ids.
   *
   * @see CourseDbLoader#loadAllCourseIds()
   */
  public List<Id> loadAllCourseIds()
      throws KeyNotFoundException, PersistenceException
  {
    // Raw JDBC over every pk1 in course_main. Unlike loadAllCourses, it has no row-status filter,
    // so disabled courses' ids are included.
    String querySql = " SELECT cm.pk1 FROM course_main cm ";
    JdbcQueryHelper query = null;
    List<Id> results = new ArrayList<Id>();
    try
    {
      query = new JdbcQueryHelper(querySql);
      while (query.next())
      {
        results.add(query.getId(1, Course.DATA_TYPE));
      }
    }
    catch (Exception e)
    {
      // Any failure is logged and the ids read so far are returned. A caller can therefore get a
      // partial or empty list instead of an exception.
      LogServiceFactory.getInstance().logError("Failed to retrieve course id ", e);
      return results;
    }
    finally
    {
      if (query != null)
      {
        query.close();
      }
    }
    return results;
  }

  /**
   * Loads all enabled courses by service level.
   *
   * @see CourseDbLoader#loadAllByServiceLevel(ServiceLevel)
   */
  public BbList<Course> loadAllByServiceLevel(ServiceLevel sLevel)
      throws KeyNotFoundException, PersistenceException
  {
    return loadAllByServiceLevel(sLevel, (Connection)null);
  }

  /**
   * Loads all enabled courses by service level.
   *
   * @see CourseDbLoader#loadAllByServiceLevel(ServiceLevel, Connection)
   */
  public BbList<Course> loadAllByServiceLevel(ServiceLevel sLevel, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    // Both the service level and the enabled row status must match. The service level enum is
    // converted to its column value by CourseDbMap's mapping.
    query.addWhere("ServiceLevelType", sLevel);
    query.addWhere("RowStatus", ROW_STATUS_ENABLED);
    return super.loadList(query, con);
  }

  /**
   * Loads enabled courses by service level.
   *
   * @see CourseDbLoader#loadByUserIdAndServiceLevel(Id, ServiceLevel)
   */
  public BbList<Course> loadByUserIdAndServiceLevel(Id userId, ServiceLevel sLevel)
      throws KeyNotFoundException, PersistenceException
  {
    // Overloads without considerAvailability default it to true, which adds cu.available_ind = 'Y'
    // to the membership filter.
    return loadByUserIdAndServiceLevel(userId, sLevel, true);    
  }


  /**
   * Loads enabled courses by service level.
   *
   * @see CourseDbLoader#loadByUserIdAndServiceLevel(Id, ServiceLevel, boolean)
   */
  public BbList<Course> loadByUserIdAndServiceLevel(Id userId, ServiceLevel sLevel, boolean considerAvailability)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndServiceLevel(userId, sLevel, (Connection)null, considerAvailability);
  }

  /**
   * Loads enabled courses by service level.
   *
   * @see CourseDbLoader#loadByUserIdAndServiceLevel(Id, ServiceLevel, Connection)
   */
  public BbList<Course> loadByUserIdAndServiceLevel(Id userId, ServiceLevel sLevel, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndServiceLevel(userId, sLevel, con, true);
  }
  /**
   * Loads enabled courses by service level.
   *
   * @see CourseDbLoader#loadByUserIdAndServiceLevel(Id, ServiceLevel, Connection, boolean)
   */
  public BbList<Course> loadByUserIdAndServiceLevel(Id userId, ServiceLevel sLevel, Connection con, boolean considerAvailability)
      throws KeyNotFoundException, PersistenceException
  {
    LoadByUserIdAndServiceLevelQuery query =
        new LoadByUserIdAndServiceLevelQuery(userId, sLevel, considerAvailability);

    return super.loadList(query, con);
  }

   /**
   * Loads all the courses for given user, ordering by course last access date
   *
   * @see CourseDbLoader#loadByUserIdAndServiceLevelOrderbyLastAccessDate(Id, Course.ServiceLevel, boolean, int)
   */
  public List<Course> loadByUserIdAndServiceLevelOrderbyLastAccessDate(Id userId, ServiceLevel sLevel,
                                                                       boolean loadUnavailableCourses, int maxDisplay)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndServiceLevelOrderbyLastAccessDate(
        userId, sLevel, loadUnavailableCourses, maxDisplay, (Connection)null);
  }

   /**
   * Loads all the courses for given user, ordering by course last access date
   *
   * @see CourseDbLoader#loadByUserIdAndServiceLevelOrderbyLastAccessDate(Id, Course.ServiceLevel, boolean, int, Connection)
   */
  public List<Course> loadByUserIdAndServiceLevelOrderbyLastAccessDate(Id userId, ServiceLevel sLevel,
                                                                       boolean loadUnavailableCourses,
                                                                       int maxDisplay, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    LoadByUserIdAndServiceLevelOrderbyLastAccessDateQuery query =
        new LoadByUserIdAndServiceLevelOrderbyLastAccessDateQuery(userId, sLevel, loadUnavailableCourses);
    // A maxDisplay above 0 turns paging on with that page size, ordered by cu.last_access_date
    // descending. Only the page size is set here; the current page is left at the query's default.
    // A value of 0 or below returns all matches.
    if (maxDisplay > 0)
    {
      query.setUsePaging(true);
      query.setPageSize(maxDisplay);
    }

    return super.loadList(query, con);
  }

  /**
   * Loads system course.
   *
   * @see CourseDbLoader#loadSystemCourse()
   */
  public Course loadSystemCourse()
      throws KeyNotFoundException, PersistenceException
  {
    return loadSystemCourse((Connection)null);
  }

  /**
   * Loads system course.
   *
   * @see CourseDbLoader#loadSystemCourse(Connection)
   */
  public Course loadSystemCourse(Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Looks up the course whose id is "SYSTEM" regardless of row status, so a disabled system
    // course is still found instead of raising KeyNotFoundException.
    Course system = loadByCourseIdIgnoreRowStatus("SYSTEM", con);

    // We need to make sure that the system course is available.
    if (!system.getIsAvailable() ||
        (system.getBbAttributes().getInteger("RowStatus").intValue() != 0))
    {
      // When the system course is unavailable or its row status is not 0, both values are reset
      // and the course is persisted. A ValidationException is only logged, and the course with its
      // in-memory changes is still returned. Other PersistenceExceptions from persist propagate to
      // the caller.
      system.setIsAvailable(true);
      system.getBbAttributes().setInteger("RowStatus", ROW_STATUS_ENABLED);
      try
      {
        CourseDbPersister.Default.getInstance().persist(system);
      }
      catch (ValidationException e)
      {
        LogServiceFactory.getInstance().logError("Failed to make system course available", e);
      }
    }


    return system;
  }

  public BbList<Course> loadCourseAndInstructorListByServiceLevel(ServiceLevel sLevel)
      throws KeyNotFoundException, PersistenceException
  {
    return loadCourseAndInstructorListByServiceLevel(sLevel, (Connection) null);
  }

  /**
   * Loads all courses and their instructors by service level
   * @return List of BbList Courses  with the instructor list attached in the  bbattr.
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  public BbList<Course> loadCourseAndInstructorListByServiceLevel(ServiceLevel sLevel, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Each course is returned once, with the users joined through instructor roles appended to its
    // "Instructors" bb attribute. The order is by course name.
    LoadCourseAndInstructorListByServiceLevelQuery query = new LoadCourseAndInstructorListByServiceLevelQuery(sLevel);
    return super.loadList(query, con);
  }

  
  private Course fillInTheRest(Course course, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    Classification clf = null;
    Registry registry = null;
    // The classification is loaded only when the course has a set classification id; otherwise
    // null is stored. The registry is always loaded by course id. Both loaders are looked up by
    // name through getLoader and run on the caller's connection.
    if(course.getClassificationId().isSet())
    {
      ClassificationDbLoader clLoader =
        (ClassificationDbLoader)getLoader("ClassificationDbLoader");
      clf = clLoader.loadById(course.getClassificationId(),con);
    }
    CourseRegistryEntryDbLoader rLoader =
      (CourseRegistryEntryDbLoader)getLoader("CourseRegistryEntryDbLoader");
    registry = rLoader.loadRegistryByCourseId(course.getId(), con);
    course.setClassification(clf);
    course.setRegistry(registry);
    return course;
  }
  
  private BbList<Course> fillInTheRest(BbList<Course> list, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    // Fills every course in place and returns the same list instance it was given.
    Iterator<Course> i = list.iterator();
    while (i.hasNext())
    {
      Course course = i.next();
      fillInTheRest(course, con);
    }
    
    return list;
  }
  
  
  /**
   * This method is used to load the Course List by search term & search Type, filterBy
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  public List<Course> loadBySearchAndFilterCriteria(ServiceLevel serviceLevel, SearchCriteria searchBy, FilterCriteria filterBy, String searchPhrase, Id userId)
          throws KeyNotFoundException, PersistenceException
  {
    // Runs on a null connection. Each argument may be null to skip its condition, except
    // serviceLevel, which prepareStatement dereferences.
    LoadBySearchCritQuery query = new LoadBySearchCritQuery(serviceLevel, searchBy,filterBy,
                                                             searchPhrase, userId);
    return super.loadList(query, null);
  }

  public static enum SearchCriteria {
      COURSE_ID,
      INSTRUCTOR,
      TITLE;
  };

  public static enum FilterCriteria
  {
    CREATED_IN_LAST_MONTH,
    CREATED_IN_LAST_DAY;
  }

  /**
   * Searches courses of one service level. The search can be limited to courses where the given
   * user has an active, available membership whose role carries the course.content.CREATE
   * entitlement. It can also match on course id, instructor user id or title, and keep only
   * recently created courses. The query returns one row per course-member join. processRow folds
   * these rows into one Course per id and collects instructors in its "Instructors" attribute.
   */
  private static class LoadBySearchCritQuery
          extends SelectQuery
  {
    // Table aliases that are used in multiple spots in the query
    private static final String COURSE_MAIN_ALIAS = "cm";
    private static final String USERS_ALIAS = "u";
    private static final String COURSE_USERS_ALIAS = "cu";
    private static final String COURSE_ROLES  = "cr";

    /**
     * Only these five course mappings are selected, so the courses returned carry just id, course
     * id, title, service level and created date.
     */
    private final FilteredDbObjectMap _courseMap = new FilteredDbObjectMap(CourseDbMap.MAP,
      new String[]{"id", "CourseId", "Title", "ServiceLevelType", "createdDate"});
    private final DbObjectMap _userMap = UserDbMapLite.MAP;
    private DbBbObjectMapUnmarshaller _courseUnmarshaller;
    private DbBbObjectMapUnmarshaller _userUnmarshaller;
    private DbBbObjectMapUnmarshaller _roleUnmarshaller;
    final private Map<Id, Course> _courses = new HashMap<Id, Course>();
    /**
     * getSql sets this flag for INSTRUCTOR and TITLE, so prepareStatement binds the phrase with
     * setNString. COURSE_ID leaves it false and binds with setString.
     */
    boolean bMultibyte = false;

    private final Course.ServiceLevel _serviceLevel;
    private final FilterCriteria _filterBy;
    private final SearchCriteria _searchBy;
    private String _searchPhrase;
    private final Id _userId;

    /**
     * Computed in getSql while the filter clause is appended, and read in prepareStatement. The
     * clause therefore has to be built before the date is bound.
     */
    private Date _filterDate;

    public LoadBySearchCritQuery(ServiceLevel serviceLevel, SearchCriteria searchBy, FilterCriteria filterBy,
                                   String searchPhrase, Id userId)
    {
      _serviceLevel = serviceLevel;
      _filterBy = filterBy;
      _searchBy = searchBy;
      // The phrase is lowercased once here with LocalizationUtil. getSql later wraps it in %
      // wildcards, so "Bio" is bound as "%bio%".
      _searchPhrase = LocalizationUtil.toLowerCase(searchPhrase);
      _userId = userId;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ");
      sql.append(_courseMap.getSelectColumnListSql(COURSE_MAIN_ALIAS));
      sql.append(", ");
      sql.append(_userMap.getSelectColumnListSql(USERS_ALIAS));
      sql.append(", ");
      sql.append(CourseRoleDbMap.MAP.getSelectColumnListSql(COURSE_ROLES));
      sql.append(" FROM ");
      sql.append(_courseMap.getTableName());
      sql.append(" " + COURSE_MAIN_ALIAS + " LEFT JOIN ");
      sql.append(CourseMembershipDbMap.MAP.getTableName());
      sql.append(" " + COURSE_USERS_ALIAS + " ON " + COURSE_MAIN_ALIAS + ".pk1 = " + COURSE_USERS_ALIAS +".crsmain_pk1 LEFT JOIN ");
      sql.append(CourseRoleDbMap.MAP.getTableName());
      sql.append(" " + COURSE_ROLES + " ON " + COURSE_USERS_ALIAS + ".role = " + COURSE_ROLES + ".course_role LEFT JOIN ");
      sql.append(_userMap.getTableName());
      sql.append(" " + USERS_ALIAS + " ON " + USERS_ALIAS + ".pk1 = " + COURSE_USERS_ALIAS +".users_pk1");
      sql.append(" WHERE ").append(COURSE_MAIN_ALIAS).append(".service_level = ?");
      // These WHERE conditions on the u and cu columns keep only rows where an active, available
      // membership and an active user were joined. Courses with no such membership therefore drop
      // out, even though the joins are LEFT JOINs.
      sql.append(" AND ").append(USERS_ALIAS).append(".row_status = 0 ");
      sql.append(" AND ").append(COURSE_USERS_ALIAS).append(".row_status = 0 ");
      sql.append("  AND ").append(COURSE_USERS_ALIAS).append(".available_ind= 'Y' ");
      sql.append(" AND ").append(COURSE_MAIN_ALIAS).append(".row_status = 0 ");
      if ( _userId != null && !_userId.equals(Id.UNSET_ID))
      {
        // The subquery restricts results to courses where the user has an active, available
        // membership in a role whose entitlement row is course.content.CREATE. It adds one
        // placeholder right after the service level.
        sql.append(" AND ").append(COURSE_MAIN_ALIAS).append(".pk1 IN ( SELECT crsmain_pk1 FROM ");
        sql.append(CourseMembershipDbMap.MAP.getTableName());
        sql.append(" " + COURSE_USERS_ALIAS + "2 WHERE " + COURSE_USERS_ALIAS + "2.users_pk1 = ? ");
        sql.append(" AND " + COURSE_USERS_ALIAS + "2.available_ind= 'Y' ");
        sql.append(" AND " + COURSE_USERS_ALIAS + "2.row_status = 0 ");
        sql.append(" AND " + COURSE_USERS_ALIAS + "2.role in (select cr.course_role from course_roles cr, course_roles_entitlement cre where cr.course_role = cre.course_role and cre.entitlement_uid='course.content.CREATE') )");
      }
      if ( _searchBy != null )
      {
        switch( _searchBy )
        {
          case INSTRUCTOR:
            bMultibyte = true;
            sql.append(" AND lower(").append(USERS_ALIAS).append(".user_id) LIKE ?");
            // Wrapping replaces _searchPhrase itself. Because prepareStatement calls getSql before
            // binding, the value bound is the wrapped phrase.
            _searchPhrase = "%" + _searchPhrase + "%";
            break;

          case TITLE:
            bMultibyte = true;
            sql.append(" AND lower(").append(COURSE_MAIN_ALIAS).append(".course_name) LIKE ?");
            _searchPhrase = "%" + _searchPhrase + "%";
            break;
          case COURSE_ID:
            sql.append(" AND ").append(COURSE_MAIN_ALIAS).append(".lower_course_id LIKE ?");
            // COURSE_ID matches against the lower_course_id column and lowercases the phrase again
            // with the default locale before wrapping it.
            _searchPhrase = "%" + _searchPhrase.toLowerCase() + "%";
            break;
        }
      }
      if ( _filterBy != null )
      {
        switch(_filterBy )
        {
          case CREATED_IN_LAST_MONTH:
             // The cutoff is one calendar month before the current time, and CREATED_IN_LAST_DAY
             // below is one day before it. Both append the same dtcreated >= ? condition and
             // differ only in the cutoff.
             Calendar cal = Calendar.getInstance();
             cal.add(Calendar.MONTH, -1);
             _filterDate = new Date(cal.getTime().getTime());
             sql.append( " AND " + COURSE_MAIN_ALIAS + ".dtcreated >= ?");
             break;
           case CREATED_IN_LAST_DAY:
            Calendar cal1 = Calendar.getInstance();
            cal1.add(Calendar.DATE, -1);
            _filterDate = new Date(cal1.getTime().getTime());
            sql.append( " AND "+ COURSE_MAIN_ALIAS +".dtcreated >= ?");
            break;
        }
      }
     
      // Orders by the unqualified course_id column, which only course_main supplies among the
      // joined tables here.
      sql.append(" ORDER BY course_id");

      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con)
            throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getSql());
      int position = 1;

      // Any service level other than COMMUNITY binds "F".
      String strSvcLevel = "F";
      if(_serviceLevel.compareTo(Course.ServiceLevel.COMMUNITY) == 0)
        strSvcLevel = "C";     
      // Bindings must follow the placeholder order built by getSql: service level, then user id,
      // then search phrase, then filter date. Each optional one advances position only when its
      // clause was added.
      stmt.setString(position++, strSvcLevel);
      // getSql adds the user subquery when the id is non-null and not Id.UNSET_ID, while the
      // binding here tests isSet(). These two tests must stay in agreement, or the placeholders
      // and the bindings drift apart.
      if ( _userId != null && _userId.isSet() )
        Bb5Util.setId(stmt, position++, _userId);
      if ( _searchBy != null )
      {
        
        switch(_searchBy)
        {
          case COURSE_ID:
          case INSTRUCTOR:
          case TITLE:
            if (bMultibyte)
              DbUtil.setNString(_bbDatabase, stmt, position++, _searchPhrase);
            else
              DbUtil.setString(stmt, position++, _searchPhrase);
            break;
        }
      }
      if (_filterBy != null )
      {
        switch(_filterBy)
        {
          case CREATED_IN_LAST_MONTH:
            stmt.setDate( position++, _filterDate );
            break;
          case CREATED_IN_LAST_DAY:
            stmt.setDate(position++, _filterDate);
            break;
        }
      }
      
      return stmt;
    }

    @Override
    protected void processRow(ResultSet rst)
            throws SQLException , PersistenceException 
    {
      // The unmarshallers are created on the first row, because init takes the ResultSet, and are
      // reused for every later row.
      if (_courseUnmarshaller == null)
      {
        _courseUnmarshaller = new DbBbObjectMapUnmarshaller(_courseMap, COURSE_MAIN_ALIAS);
        _courseUnmarshaller.init(getContainer(), rst);
      }
      if (_userUnmarshaller == null)
      {
        _userUnmarshaller = new DbBbObjectMapUnmarshaller(_userMap, USERS_ALIAS);
        _userUnmarshaller.init(getContainer(), rst);
      }

      if (_roleUnmarshaller == null)
      {
        _roleUnmarshaller = new DbBbObjectMapUnmarshaller(CourseRoleDbMap.MAP, COURSE_ROLES);
        _roleUnmarshaller.init(getContainer(), rst);
      }
      
      try
      {
        Course course = (Course)_courseUnmarshaller.unmarshall();
        User user = (User)_userUnmarshaller.unmarshall();
        Id courseId = course.getId();

        CourseRole courseRole = (CourseRole)_roleUnmarshaller.unmarshall();
        // The first row for a course id adds that course to the results. Later rows switch to the
        // stored instance, so instructors from every row collect on one object. For example, a
        // course with two instructor rows and one student row gives one result with two
        // instructors.
        if (_courses.containsKey(courseId))
        {
          course = _courses.get(courseId);
        }
        else
        {
          _courses.put(courseId, course);
          addResult(course);
        }

        // A user is appended only when one was joined and the joined role acts as instructor. The
        // "Instructors" attribute is read as an already existing List.
        if ( user != null && courseRole.isActAsInstructor() )
        {
          List<User> instructors = (List<User>)course.getBbAttributes().getObject("Instructors");
          instructors.add(user);
        }
      }
      catch (PersistenceException e) {
        // The stack trace is printed to standard error and the same exception is rethrown
        // unchanged.
        e.printStackTrace(System.err);
        throw e;
      }
    }
  }

  /**
   * Loads the enabled courses registered as templates.
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  public BbList<Course> loadTemplates()
          throws KeyNotFoundException, PersistenceException
  {
    return loadTemplates(null);
  }

   /**
   * Loads the enabled courses registered as templates.
   * @throws blackboard.persist.KeyNotFoundException
   * @throws blackboard.persist.PersistenceException
   */
  public BbList<Course> loadTemplates(Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    LoadTemplatesQuery query = new LoadTemplatesQuery();
    return super.loadList(query, con);
  }

  /**
   * Selects enabled courses that have an enabled course_registry row with key is_template and
   * value 'Y'. The query binds no parameters and has no ORDER BY.
   */
  private static class LoadTemplatesQuery
          extends UnmarshallSelectQuery
  {
    /**
     *  Default Constructor
     */
    public LoadTemplatesQuery()
    { }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con)
            throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");
      sql.append("      course_registry cr");
      sql.append(" WHERE cm.pk1 = cr.crsmain_pk1");
      sql.append(" AND cm.ROW_STATUS = 0");
      sql.append(" AND cr.ROW_STATUS = 0");
      sql.append(" AND cr.registry_key = 'is_template'");
      sql.append(" AND cr.registry_value = 'Y'");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      return stmt;
    }
  }

  /**
   * Loads by course category Id.
   * @see CourseDbLoader#loadByCourseCategoryId(Id)
   */
  public BbList<Course> loadByCourseCategoryId(Id id)
      throws PersistenceException
  {
    return loadByCourseCategoryId(id, (Connection)null);
  }

  /**
   * Loads by course category Id.
   * @see CourseDbLoader#loadByCourseCategoryId(Id, Connection)
   */
  public BbList<Course> loadByCourseCategoryId(Id id, Connection con)
      throws PersistenceException
  {
    // Category membership comes from gateway_course_categories. Both the course and the category
    // link must be enabled, and getIsDateInRangeFunction keeps only courses whose start and end
    // dates bracket the database's current time.
    LoadByCourseCategoryIdQuery query = new LoadByCourseCategoryIdQuery(id);
    return super.loadList(query, con);
  }

  /**
   * Loads by org category Id.
   * @see CourseDbLoader#loadByOrgCategoryId(Id)
   */
  public BbList<Course> loadByOrgCategoryId(Id id)
      throws PersistenceException
  {
    return loadByOrgCategoryId(id, (Connection)null);
  }

  /**
   * Loads by org category Id.
   * @see CourseDbLoader#loadByOrgCategoryId(Id, Connection)
   */
  public BbList<Course> loadByOrgCategoryId(Id id, Connection con)
      throws PersistenceException
  {
    LoadByOrgCategoryIdQuery query = new LoadByOrgCategoryIdQuery(id);
    // Same shape as loadByCourseCategoryId, but through community_course_categories and its
    // commcat_pk1 column.
    return super.loadList(query, con);
  }

  /**
   * Loads by term Id.
   * @see CourseDbLoader#loadByTermId(Id)
   */
  public List<Course> loadByTermId(Id id)
          throws PersistenceException
  {
    return loadByTermId(id, (Connection) null);
  }

  /**
   * Loads by term Id.
   * @see CourseDbLoader#loadByTermId(Id, Connection)
   */
  public List<Course> loadByTermId(Id id, Connection con)
          throws PersistenceException
  {
    LoadByTermIdQuery query = new LoadByTermIdQuery(id);
    // Term membership comes from course_term. Only the course's row status is checked; there is no
    // date-range condition.
    return super.loadList(query, con);
  }

  //=====================
  // By uuid query section
  //=====================
  
  /**
   * Loads by uuid.
   *
   * @see CourseDbLoader#loadByUuid(String)
   */
  public Course loadByUuid(String uuid)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUuid(uuid, (Connection)null);
  }

  /**
   * Loads by uuid.
   *
   * @see CourseDbLoader#loadByUuid(String, Connection)
   */
  public Course loadByUuid(String uuid, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByUuid(uuid, con, false);
  }

  /**
   * Loads by Uuid.
   *
   * @see CourseDbLoader#loadByUuid(String, Connection, boolean)
   */
  public Course loadByUuid(String uuid, Connection con, boolean bHeavy)
  throws KeyNotFoundException, PersistenceException
  {
    // Heavy loads always go to the database
    if(bHeavy)
    {
      // Heavy uuid loads reuse HeavyLoadByIdQuery with a null id, which switches it to matching
      // cm.uuid, with the row status enforced.
      HeavyLoadByIdQuery query = new HeavyLoadByIdQuery((Id)null, uuid, false);
      Course course = super.loadObject(query, con);
      return fillInTheRest(course, con);
    }
 
    // The light uuid lookup never reads the cache and applies no RowStatus filter. It only stores
    // a found course in the cache for the other lookup paths.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    query.addWhere("Uuid", uuid);
    Course course = super.loadObject(query, con);
    if(course != null)
    {
      CourseCache courseCache = CourseCache.getInstance();
      courseCache.putCourseInCache(course);
    }
    return course;
  }

  //=====================
  // By id query section
  //=====================

  /**
   * Defines a course load query by id.
   */
  private static class HeavyLoadByIdQuery extends UnmarshallSelectQuery
  {
    /**
     * A non-null _id makes the query match pk1, and _uuid is then ignored. Only when _id is null
     * does the uuid drive the WHERE clause.
     */
    Id _id = null;
    String _uuid = null;
    boolean _ignoreRowStatus = false;

    public HeavyLoadByIdQuery(Id id, String uuid, boolean ignoreRowStatus)
    {
      _id = id;
      _uuid = uuid;
      _ignoreRowStatus = ignoreRowStatus;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      um.addNestedMapping("ButtonStyle", ButtonStyleDbMap.MAP, "bs");
      um.addNestedMapping("Cartridge", CartridgeDbMap.MAP, "cr");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm") + ",");
      sql.append("       " + ButtonStyleDbMap.MAP.getSelectColumnListSql("bs") + ",");
      sql.append("       " + CartridgeDbMap.MAP.getSelectColumnListSql("cr"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm");
      sql.append("      LEFT JOIN " + ButtonStyleDbMap.MAP.getTableName() +
                         " bs ON cm.buttonstyles_pk1 = bs.pk1");
      sql.append("      LEFT JOIN " + CartridgeDbMap.MAP.getTableName() +
                         " cr ON cm.cartridge_pk1 = cr.pk1");
      sql.append(" WHERE ");
      if(_id != null)
      {
        sql.append(" cm.pk1 = ?");
      }
      else
      {
        sql.append("cm.uuid = ?");
      }
      // Appended only when the row status is enforced; the heavy id path can turn this off through
      // ignoreRowStatus, while the heavy uuid path always keeps it.
      if(!_ignoreRowStatus)
      {
        sql.append("       AND cm.row_status = 0");
      }
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      if(_id != null)
      {
        // An unset id fails assertIsSet, and an empty uuid raises KeyNotFoundException. Both
        // checks run after the statement is prepared and before it is returned.
        _id.assertIsSet();
        Bb5Util.setId(stmt, 1, _id);
      }
      else
      {
        if(StringUtil.isEmpty(_uuid)) {
          throw new KeyNotFoundException("UUID not set");
        }
        DbUtil.setNString(_bbDatabase, stmt, 1, _uuid);
      }
      return stmt;
    }
  }
  //=====================
  // By courseId query section
  //=====================

  /**
   * Defines a course load query by courseId.
   */
  private static class LoadByCourseIdQuery extends UnmarshallSelectQuery
  {
    /**
     * Holds the raw course id. Lowercasing happens only when it is bound, so the stored value
     * keeps the caller's case.
     */
    String _courseId = null;
    boolean _ignoreRowStatus;

    public LoadByCourseIdQuery(String courseId, boolean ignoreRowStatus)
    {
      _courseId = courseId;
      _ignoreRowStatus = ignoreRowStatus;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(
        CourseDbMap.MAP, "cm");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con)
      throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm");
      sql.append(" WHERE cm.lower_course_id = ?");
      if (!_ignoreRowStatus)
        sql.append("       AND cm.row_status = 0");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Binding the lowercased id against lower_course_id makes the lookup case-insensitive. A
      // null course id would fail here.
      DbUtil.setString(stmt, 1, _courseId.toLowerCase());
      return stmt;
    }
  }

  //=====================
  // By courseId query section
  //=====================

  /**
   * Defines a course load query by courseId.
   */
  private static class HeavyLoadByCourseIdQuery extends UnmarshallSelectQuery
  {
    String _courseId = null;
    boolean _ignoreRowStatus;

    public HeavyLoadByCourseIdQuery(String courseId, boolean ignoreRowStatus)
    {
      _courseId = courseId;
      _ignoreRowStatus = ignoreRowStatus;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      // The nested aliases "bs" and "cr" must match the table aliases in the SQL below, so the
      // unmarshaller reads the joined columns into the ButtonStyle and Cartridge properties.
      um.addNestedMapping("ButtonStyle", ButtonStyleDbMap.MAP, "bs");
      um.addNestedMapping("Cartridge", CartridgeDbMap.MAP, "cr");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm") + ",");
      sql.append("       " + ButtonStyleDbMap.MAP.getSelectColumnListSql("bs") + ",");
      sql.append("       " + CartridgeDbMap.MAP.getSelectColumnListSql("cr"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm");
      // LEFT JOINs keep courses that have no button style or cartridge; those nested columns
      // simply come back null.
      sql.append("      LEFT JOIN " + ButtonStyleDbMap.MAP.getTableName() +
          " bs ON cm.buttonstyles_pk1 = bs.pk1");
      sql.append("      LEFT JOIN " + CartridgeDbMap.MAP.getTableName() +
          " cr ON cm.cartridge_pk1 = cr.pk1");
      sql.append(" WHERE cm.lower_course_id = ?");
      if (!_ignoreRowStatus)
        sql.append("       AND cm.row_status = 0");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setString(stmt, 1,_courseId.toLowerCase());
      return stmt;
    }
  }
  //=======================================================
  // By userId & courseMembershipRole query section
  //=======================================================
  /**
   * Defines a query to load the courses by user Id.
   */
  private static class LoadByUserIdAndCourseMembershipRoleQuery extends UnmarshallSelectQuery
  {
    /**
     * Matches the user's enabled memberships with exactly one role in enabled courses. Unlike the
     * service-level queries, it does not check cu.available_ind.
     */
    Id _userId = null;
    Role _role = null;

    public LoadByUserIdAndCourseMembershipRoleQuery(Id userId, Role role)
    {
      _userId = userId;
      _role = role;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws PersistenceException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");

      sql.append("      " + CourseMembershipDbMap.MAP.getTableName() + " cu");
      sql.append(" WHERE cu.users_pk1 = ?");
      sql.append("       AND cu.crsmain_pk1 = cm.pk1");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND cu.role = ?");
      sql.append("       AND cu.row_status = 0");
      sql.append(" ORDER BY cm.course_name");

      // assertIsSet runs before the statement is prepared, so an unset user id fails without
      // creating a statement.
      _userId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);
      // The role is bound by its identifier string through setNString, which lets the database
      // type decide the character binding.
      DbUtil.setNString(_bbDatabase, stmt, 2, _role.getIdentifier());

      return stmt;
    }
  }
  //=======================================================
  // By userId & serviceLevel query section
  //=======================================================
  /**
   * Defines a query to load the courses by user Id.
   */
  private static class LoadByUserIdAndServiceLevelQuery extends UnmarshallSelectQuery
  {
    /**
     * Matches the user's enabled memberships in enabled courses of one service level.
     * _considerAvailability additionally requires the membership's available_ind to be 'Y'.
     */
    Id _userId = null;
    ServiceLevel _level = null;
    boolean _considerAvailability = true;
    public LoadByUserIdAndServiceLevelQuery(Id userId, ServiceLevel level, boolean considerAvailability)
    {
      _userId = userId;
      _level = level;
      _considerAvailability = considerAvailability;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws PersistenceException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");

      sql.append("      " + CourseMembershipDbMap.MAP.getTableName() + " cu");
      sql.append(" WHERE cu.users_pk1 = ?");
      sql.append("       AND cu.crsmain_pk1 = cm.pk1");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND cm.service_level = ?");
      sql.append("       AND cu.row_status = 0");
      if(_considerAvailability)
        sql.append("       AND cu.available_ind= 'Y'");
      sql.append(" ORDER BY cm.course_name");

      _userId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);
      // The service level enum is converted and bound by CourseDbMap's own mapping, so the value
      // written to the column and the value compared here come from the same conversion.
      CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.marshall(getContainer(), stmt, 2, _level);

      return stmt;
    }
  }
  //=======================================================
  // Get All Courses of user ordering by course last access date
  //=======================================================
  /**
   * Defines a query to load the courses by user Id.
   */
  private static class LoadByUserIdAndServiceLevelOrderbyLastAccessDateQuery extends PagedUnmarshallSelectQuery
  {
    /**
     * A paged query assembled from the four generate* clauses, ordered by the membership's last
     * access, newest first. _loadUnavailable false also requires the course itself to be
     * available.
     */
    private Id _userId = null;
    private ServiceLevel _level = null;
    private boolean _loadUnavailable = false;

    public LoadByUserIdAndServiceLevelOrderbyLastAccessDateQuery(Id userId, ServiceLevel level, boolean loadUnavailableCourses)
    {
      _userId = userId;
      _level = level;
      _loadUnavailable = loadUnavailableCourses;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    @Override
    protected String generateOrderByClause()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" ORDER BY cu.last_access_date desc");
      return sql.toString();
    }

    @Override
    protected String generateWhereClause()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" WHERE cu.users_pk1 = ?");
      sql.append("       AND cu.crsmain_pk1 = cm.pk1");
      sql.append("       AND cm.row_status = 0");
      if (!_loadUnavailable)
        sql.append("       AND cm.available_ind = 'Y'");
      sql.append("       AND cm.service_level = ?");
      sql.append("       AND cu.row_status = 0");
      sql.append("       AND cu.available_ind = 'Y'");

      // addParameter calls are tied to the placeholders of this clause in order: user id, then
      // service level string. Moving a placeholder means moving its addParameter call to match.
      this.addParameter(_userId);
      this.addParameter(CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.enumToString(_level));

      return sql.toString();
    }

    @Override
    protected String generateSelectColumns()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      return sql.toString();
    }

    @Override
    protected String generateFromClause()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");

      sql.append("      " + CourseMembershipDbMap.MAP.getTableName() + " cu");

      return sql.toString();
    }
  }


  //=======================================================
  // By userId & courseMembershipRole query section
  //=======================================================
  /**
   * Defines a query to load the courses by user Id.
   */
  private static class HeavyLoadByUserIdAndCourseMembershipRoleQuery extends UnmarshallSelectQuery
  {
    /**
     * The heavy counterpart of LoadByUserIdAndCourseMembershipRoleQuery. It uses the same user and
     * role filter, but with button style and cartridge nested.
     */
    Id _userId = null;
    Role _role = null;

    public HeavyLoadByUserIdAndCourseMembershipRoleQuery(Id userId, Role role)
    {
      _userId = userId;
      _role = role;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      um.addNestedMapping("ButtonStyle", ButtonStyleDbMap.MAP, "bs");
      um.addNestedMapping("Cartridge", CartridgeDbMap.MAP, "cr");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws PersistenceException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm") + ",");
      sql.append("       " + ButtonStyleDbMap.MAP.getSelectColumnListSql("bs") + ",");
      sql.append("       " + CartridgeDbMap.MAP.getSelectColumnListSql("cr"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm");

      // The membership join is an inner JOIN, so only courses the user belongs to return rows. The
      // other two joins stay LEFT so missing button styles or cartridges keep the row.
      sql.append("      JOIN " + CourseMembershipDbMap.MAP.getTableName() +
                         " cu ON cm.pk1 = cu.crsmain_pk1");
      sql.append("      LEFT JOIN " + ButtonStyleDbMap.MAP.getTableName() +
                         " bs ON cm.buttonstyles_pk1 = bs.pk1");
      sql.append("      LEFT JOIN " + CartridgeDbMap.MAP.getTableName() +
                         " cr ON cm.cartridge_pk1 = cr.pk1");
      sql.append(" WHERE cu.users_pk1 = ?");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND cu.row_status = 0");
      sql.append("       AND cu.role = ?");

      sql.append(" ORDER BY cm.course_name");

      _userId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);
      DbUtil.setNString(_bbDatabase, stmt, 2, _role.getIdentifier());

      return stmt;
    }
  }
  //========================================
  // By userId (for learners) query section
  //========================================

  private static class HeavyLoadByUserIdForLearnersQuery extends UnmarshallSelectQuery
  {
    /**
     * Holds only the user id. The roles are fixed in the SQL rather than passed in.
     */
    Id _userId = null;

    public HeavyLoadByUserIdForLearnersQuery(Id userId)
    {
      _userId = userId;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      um.addNestedMapping("ButtonStyle", ButtonStyleDbMap.MAP, "bs");
      um.addNestedMapping("Cartridge", CartridgeDbMap.MAP, "cr");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws PersistenceException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm") + ",");
      sql.append("       " + ButtonStyleDbMap.MAP.getSelectColumnListSql("bs") + ",");
      sql.append("       " + CartridgeDbMap.MAP.getSelectColumnListSql("cr"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm");

      sql.append("      JOIN " + CourseMembershipDbMap.MAP.getTableName() +
          " cu ON cm.pk1 = cu.crsmain_pk1");
      sql.append("      LEFT JOIN " + ButtonStyleDbMap.MAP.getTableName() +
          " bs ON cm.buttonstyles_pk1 = bs.pk1");
      sql.append("      LEFT JOIN " + CartridgeDbMap.MAP.getTableName() +
          " cr ON cm.cartridge_pk1 = cr.pk1");
      sql.append(" WHERE cu.users_pk1 = ?");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND cu.row_status = 0");
      // Restricted to the two literal role codes in this IN list. Neither the membership's nor the
      // course's availability is checked.
      sql.append("       AND cu.role IN ( 'S', 'U' )");
      sql.append(" ORDER BY cm.course_name");

      _userId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);

      return stmt;
    }
  }

  //=================
  // By userId query section
  //=================

  /**
   * Defines a query to load the courses by user Id.
   */
  private static class LoadByUserIdQuery extends PagedUnmarshallSelectQuery
  {
    /**
     * The one-argument constructor leaves _sortColumns and _serviceLevel null, which means
     * ordering by title and no service-level condition.
     */
    Id _userId = null;
    List<String> _sortColumns = null;
    ServiceLevel _serviceLevel = null;

    public LoadByUserIdQuery(Id userId)
    {
      _userId = userId;
    }

    public LoadByUserIdQuery(Id userId, List<String> sortColumns, ServiceLevel serviceLevel)
    {
      _userId = userId;
      _sortColumns = sortColumns;
      _serviceLevel = serviceLevel;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    private void appendServiceLevelFilter(StringBuilder sql)
    {
      // COMMUNITY adds service_level = 'C'. Any other non-null level adds 'F'. The column is
      // unqualified and resolves against course_main.
      if (_serviceLevel == ServiceLevel.COMMUNITY)
      {
        sql.append(" and service_level = 'C' ");
      }
      else {
        sql.append(" and service_level = 'F' ");
      }
    }

    /**
     * Each sort name is looked up in CourseDbMap and its first column is used. For example,
     * ["Title", "CourseId"] gives " ORDER BY  cm.<title col>, cm.<id col>" once the trailing comma
     * is removed.
     */
    private String buildOrderByClause(List<String> sortColumns)
    {
      StringBuilder orderByClause = new StringBuilder(" ORDER BY ");
      if (CollectionUtils.notEmpty(sortColumns))
      {
        for (String sortColumn : sortColumns)
        {
          orderByClause.append(" cm." + CourseDbMap.MAP.getMapping(sortColumn).getColumns()[0] + ",");
        }
        orderByClause.deleteCharAt(orderByClause.lastIndexOf(","));
      }
      else
      {
        orderByClause.append(" cm."+CourseDbMap.MAP.getMapping("Title").getColumns()[0]);
      }
      return orderByClause.toString();
    }

    @Override
    protected String generateOrderByClause()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(buildOrderByClause(_sortColumns));
      return sql.toString();
    }

    @Override
    protected String generateWhereClause()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" WHERE cu.users_pk1 = ?");
      sql.append("       AND cu.crsmain_pk1 = cm.pk1");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND cu.row_status = 0");
      sql.append("       AND cu.available_ind = 'Y'");
      if (_serviceLevel != null)
        appendServiceLevelFilter(sql);


      // The user id is the only bound parameter. It is registered while the WHERE clause is
      // generated, matching its single placeholder.
      addParameter(_userId);
      return sql.toString();
    }


    /**
     * Build the string portion of the SQL which will form the SELECT statement used for this query.
     *
     * @return The serialized SELECT SQL clause for this query.
     */
    @Override
    protected String generateSelectColumns()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));

      return sql.toString();
    }

    /**
     * Generates the FROM clause for this query.  This is the part of the SQL which contains the elements to join (tables, functions, etc.)
     *
     * @return The serialized FROM SQL clause for this query.
     */
    @Override
    protected String generateFromClause()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");

      sql.append("      " + CourseMembershipDbMap.MAP.getTableName() + " cu");

      return sql.toString();
    }

  }

  //=================
  // By LoadByServiceLevelAndRoles query section
  //=================

  /**
   * Defines a query to load the courses by user Id and user role.
   */
  private static class LoadByServiceLevelAndRoles extends UnmarshallSelectQuery
  {
    /**
     * Matches the user's enabled, available memberships in enabled courses of one service level,
     * for any of the given roles.
     */
    Id _userId = null;
    ServiceLevel _serviceLevel = null;
    List<CourseMembership.Role> _roles = null;

    public LoadByServiceLevelAndRoles(Id userId, ServiceLevel serviceLevel, List<CourseMembership.Role> roles)
    {
      _userId = userId;
      _serviceLevel = serviceLevel;
      _roles = roles;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");

      sql.append("      " + CourseMembershipDbMap.MAP.getTableName() + " cu");
      sql.append(" WHERE cu.users_pk1 = ?");
      sql.append("       AND cu.crsmain_pk1 = cm.pk1");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND cm.service_level = ?");
      sql.append("       AND cu.row_status = 0");
      sql.append("       AND cu.available_ind = 'Y'");
      sql.append("       AND cu.role IN (");
      // The update step of this loop is rIter.next(), so one "?," is appended per role.
      // deleteCharAt then drops the final comma, so three roles give "IN (?,?,?)".
      for (Iterator<CourseMembership.Role> rIter = _roles.iterator(); rIter.hasNext(); rIter.next())
        sql.append("?,");
      sql.deleteCharAt(sql.length() - 1);
      sql.append(")");

      sql.append(" ORDER BY cm.course_name");

      _userId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      int index = 1;
      Bb5Util.setId(stmt, index++, _userId);
      // The placeholders are bound in the SQL order: user id, then the service level string, then
      // one role identifier per role in list order.
      stmt.setString(index++, CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.enumToString(_serviceLevel));
      for (CourseMembership.Role role : _roles)
        stmt.setString(index++, role.getIdentifier());

      return stmt;
    }
  }

  //=================
  // By heavy userId query section
  //=================

  /**
   * Defines a query to load the courses by user Id.
   */
  private static class HeavyLoadByUserIdQuery extends UnmarshallSelectQuery
  {
    /**
     * The heavy load of all the user's enabled memberships in enabled courses. Availability is not
     * checked, and there is no paging.
     */
    Id _userId = null;

    public HeavyLoadByUserIdQuery(Id userId)
    {
      _userId = userId;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      um.addNestedMapping("ButtonStyle", ButtonStyleDbMap.MAP, "bs");
      um.addNestedMapping("Cartridge", CartridgeDbMap.MAP, "cr");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm") + ",");
      sql.append("       " + ButtonStyleDbMap.MAP.getSelectColumnListSql("bs") + ",");
      sql.append("       " + CartridgeDbMap.MAP.getSelectColumnListSql("cr"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm");

      sql.append("      JOIN " + CourseMembershipDbMap.MAP.getTableName() +
                         " cu ON cm.pk1 = cu.crsmain_pk1");
      sql.append("      LEFT JOIN " + ButtonStyleDbMap.MAP.getTableName() +
                         " bs ON cm.buttonstyles_pk1 = bs.pk1");
      sql.append("      LEFT JOIN " + CartridgeDbMap.MAP.getTableName() +
                         " cr ON cm.cartridge_pk1 = cr.pk1");
      sql.append(" WHERE cu.users_pk1 = ?");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND cu.row_status = 0");

      sql.append(" ORDER BY cm.course_name");

      _userId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);

      return stmt;
    }
  }

  /**
   * Matches batch_uid with the row status enforced, and nests button style and cartridge through
   * LEFT JOINs.
   */
  private static class HeavyLoadByBatchUidQuery extends UnmarshallSelectQuery
  {
    String _batchUid = null;

    public HeavyLoadByBatchUidQuery(String batchUid)
    {
      _batchUid = batchUid;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      um.addNestedMapping("ButtonStyle", ButtonStyleDbMap.MAP, "bs");
      um.addNestedMapping("Cartridge", CartridgeDbMap.MAP, "cr");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm") + ",");
      sql.append("       " + ButtonStyleDbMap.MAP.getSelectColumnListSql("bs") + ",");
      sql.append("       " + CartridgeDbMap.MAP.getSelectColumnListSql("cr"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm");
      sql.append("      LEFT JOIN " + ButtonStyleDbMap.MAP.getTableName() +
                         " bs ON cm.buttonstyles_pk1 = bs.pk1");
      sql.append("      LEFT JOIN " + CartridgeDbMap.MAP.getTableName() +
                         " cr ON cm.cartridge_pk1 = cr.pk1");
      sql.append(" WHERE cm.batch_uid = ?");
      sql.append("       AND cm.row_status = 0");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setNString(_bbDatabase, stmt, 1, _batchUid);
      return stmt;
    }
  }

  //=======================================
  // By data source batch uid query section
  //=======================================

  /**
   * Defines a query to load the courses by given data source's batch uid.
   */
  private static class LoadByDataSourceBatchUidQuery extends UnmarshallSelectQuery
  {
    String _dsBatchUid = null;

    public LoadByDataSourceBatchUidQuery(String dsBatchUid)
    {
      _dsBatchUid = dsBatchUid;
    }

    /**
     * @see UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");
      sql.append("      data_source ds");
      sql.append(" WHERE cm.data_src_pk1 = ds.pk1");
      sql.append("       AND ds.batch_uid = ?");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setNString(_bbDatabase, stmt, 1, _dsBatchUid);
      return stmt;
    }
  }

  //===============================================
  // Load all courses with their instructor's list
  //===============================================

  private static class LoadCourseAndInstructorListByServiceLevelQuery extends SelectQuery
  {
    /**
     * Unmarshallers are created on the first row. courseToInstructorMap folds the several rows per
     * course into one Course instance per id.
     */
    DbBbObjectMapUnmarshaller courseUnmarshaller = null;
    DbBbObjectMapUnmarshaller instructorUnmarshaller = null;
    ServiceLevel sLevel = null;
    Map<Id, Course> courseToInstructorMap = null;

    public LoadCourseAndInstructorListByServiceLevelQuery(ServiceLevel sLevel)
    {
      this.sLevel = sLevel;
      this.courseToInstructorMap = new HashMap<Id, Course>();
    }

    /**
     * @see SelectQuery#prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      StringBuilder sqlColumns = new StringBuilder();
      sqlColumns.append(CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sqlColumns.append(" , ");
      sqlColumns.append(UserDbMap.MAP.getSelectColumnListSql("u"));


      StringBuilder sql = new StringBuilder();
      sql.append(" SELECT " + sqlColumns.toString());
      sql.append(" FROM course_main cm ");
      sql.append(" LEFT JOIN course_users cu ON cu.crsmain_pk1 = cm.pk1 ");
      // The instructor condition sits in the JOIN, not in the WHERE clause. So courses with no
      // instructor, and non-instructor members, all produce rows. The user is joined only for
      // instructor roles, and any user so joined is added as an instructor below.
      sql.append(" LEFT JOIN course_roles cr ON (cu.role = cr.course_role and cr.act_as_instructor_ind ='Y') ");
      sql.append(" LEFT JOIN users u ON (u.pk1 = cu.users_pk1 and cr.course_role is not null) ");
      sql.append(" WHERE cm.service_level = ?");
      sql.append(" ORDER BY cm.course_name ");

      String strSvcLevel = "F";
      // Any service level other than COMMUNITY binds "F".
      if(sLevel.compareTo(Course.ServiceLevel.COMMUNITY) == 0)
        strSvcLevel = "C";

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      stmt.setString(1, strSvcLevel);

      return stmt;
    }

    @Override
   protected void processRow(ResultSet rst) throws SQLException, PersistenceException  
   {
     // Both unmarshallers are created and initialised against the first row's ResultSet, then
     // reused for every row after it.
     if(null == courseUnmarshaller)
     {
       courseUnmarshaller = new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
       courseUnmarshaller.init(getContainer(), rst);
     }
     if(null == instructorUnmarshaller)
     {
       instructorUnmarshaller = new DbBbObjectMapUnmarshaller(UserDbMap.MAP, "u");
       instructorUnmarshaller.init(getContainer(), rst);
     }

     Course course = (Course)courseUnmarshaller.unmarshall();
     User instructor = (User)instructorUnmarshaller.unmarshall();
     // A null course row is skipped. The first row for a course id adds it to the results, and
     // later rows reuse that instance, so a course with two instructors yields one result whose
     // list holds both.
     if(course != null)
     {
       if(!courseToInstructorMap.containsKey(course.getId()))
       {
         courseToInstructorMap.put(course.getId(), course);
         addResult(course);
       }
       else
       {
         course = courseToInstructorMap.get(course.getId());
       }
       // The user unmarshals as non-null only when the instructor-only joins matched. Member rows
       // in other roles, and courses with no members, add nothing to the list.
       if(instructor != null)
       {
         List<User> instructors = (List<User>)course.getBbAttributes().getObject("Instructors");
         instructors.add(instructor);
       }
     }
   }
  }


  //=================================
  // By courseCategoryId query section
  //=================================

  /**
   * Defines a query to load the courses by course category Id.
   */
  private static class LoadByCourseCategoryIdQuery extends UnmarshallSelectQuery
  {
    Id _id = null;

    public LoadByCourseCategoryIdQuery(Id id)
    {
      _id = id;
    }

    /**
     * @see UnmarshallSelectQuery #createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    /**
     * @see SelectQuery #prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");

      sql.append("          gateway_course_categories gcc");
      sql.append(" WHERE cm.pk1 = gcc.crsmain_pk1");
      sql.append("       AND gcc.gatewaycat_pk1 = ?");
      sql.append("       AND cm.row_status = 0");
      sql.append("       AND gcc.row_status = 0");
      sql.append(" AND ");
      // Appends the database-specific is_date_in_range call, which keeps only courses whose start
      // and end dates bracket the database's current time.
      sql.append(getIsDateInRangeFunction(_bbDatabase));
      sql.append(" ORDER BY cm.course_name");

      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);

      return stmt;
    }
  }

  //=================================
  // By orgCategoryId query section
  //=================================

  /**
   * Defines a query to load the courses by org category Id.
   */
  private static class LoadByOrgCategoryIdQuery extends UnmarshallSelectQuery
  {
    Id _id = null;

    public LoadByOrgCategoryIdQuery(Id id)
    {
      _id = id;
    }

    /**
     * @see UnmarshallSelectQuery #createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    /**
     * @see SelectQuery #prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");

      sql.append("          community_course_categories ccc");
      sql.append(" WHERE cm.pk1 = ccc.crsmain_pk1");
      sql.append("       AND ccc.commcat_pk1 = ?");
      sql.append("       AND cm.row_status = 0 ");
      sql.append("       AND ccc.row_status = 0");
       sql.append(" AND ");
      sql.append(getIsDateInRangeFunction(_bbDatabase));
      sql.append(" ORDER BY cm.course_name");

      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);

      return stmt;
    }
  }
  //=================================
  // By termId query section
  //=================================

  /**
   * Defines a query to load the courses by term Id.
   */
  private static class LoadByTermIdQuery extends UnmarshallSelectQuery
  {
    Id _id = null;

    public LoadByTermIdQuery(Id id)
    {
      _id = id;
    }

    /**
     * @see UnmarshallSelectQuery #createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "cm");
      return um;
    }

    /**
     * @see SelectQuery #prepareStatement(Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con)
        throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseDbMap.MAP.getSelectColumnListSql("cm"));
      sql.append(" FROM " + CourseDbMap.MAP.getTableName() + " cm,");

      sql.append("          course_term ct");
      sql.append(" WHERE cm.pk1 = ct.crsmain_pk1");
      sql.append("       AND ct.term_pk1 = ?");
      sql.append("       AND cm.row_status = 0");
      sql.append(" ORDER BY cm.course_name");

      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);

      return stmt;
    }
  }

  public List<Course> loadByCourseSearch(CourseSearch search) throws PersistenceException
  {
    // The search object supplies its own query. The list is loaded on a null connection.
    return super.loadList(search.getQuery(), null);
  }

  @Override
  public List<Id> loadIdsNeedingAssessmentUpgrading(long maxAssessmentVersion, int rowLimit)
  {
    try
    {
      // The checked PersistenceException is wrapped in PersistenceRuntimeException, because this
      // interface method declares none.
      loadIdsNeedingAssessmentUpgrading query = new loadIdsNeedingAssessmentUpgrading(maxAssessmentVersion, rowLimit);
      return new QueryLoader<Id>().loadList(this, query, null);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  private static class loadIdsNeedingAssessmentUpgrading extends SelectQuery
  {
    long _maxAssessmentVersion;
    int _rowLimit;

    public loadIdsNeedingAssessmentUpgrading(long maxAssessmentVersion, int rowLimit)
    {
      _maxAssessmentVersion = maxAssessmentVersion;
      _rowLimit = rowLimit;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      addResult(Bb5Util.unmarshallId(rst, 1, Course.DATA_TYPE, _container));
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      // Selects the ids of enabled courses whose asmt_upgrade_version is below the given bound,
      // highest pk1 first.
      String sql = "select pk1 from course_main where asmt_upgrade_version < ? and row_status=0 order by pk1 desc";

      DbType dbType = getBbDatabase().getType();
      DbTypeLimit dbLimit = dbType.getLimit();

      List<QueryParameter> params = Lists.newArrayList(new QueryParameter(this, _maxAssessmentVersion,
        Optional.absent()));

      // The database type's limit helper wraps the SQL with a start of 0 and at most _rowLimit
      // rows. For example, a rowLimit of 100 returns up to the 100 highest matching pk1 values.
      // The single bound parameter is the version.
      return dbLimit.prepareLimitStatement(sql, params,
        con,
        0,
        _rowLimit);
    }
  }
  
  public List<Course> loadByServiceLevelAndIdList(ServiceLevel sl, List<Id> idList, String... fields)
    throws PersistenceException
  {
    String alias = "c";
    // FilteredDbObjectMap limits the selected columns to the named fields, so the courses returned
    // carry only those properties.
    SimpleSelectQuery q = new SimpleSelectQuery(new FilteredDbObjectMap(CourseDbMap.MAP, fields), alias);
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder(alias);
    
    c.add(c.equal("RowStatus", ROW_STATUS_ENABLED));
    c.add(c.equal("ServiceLevelType", sl));
    // The id list becomes an IN clause through QueryUtil, combined with the enabled row status and
    // the service level.
    c.add(QueryUtil.buildInClause(cb,"id",idList));
    
    return new QueryLoader<Course>().executeListQuery(q);
   }
  
  /**
   * Builds the is_date_in_range condition on the cm alias. The function is prefixed with the
   * schema name when the database type requires it. The comparison is against the database's own
   * current time, so callers must alias course_main as cm.
   */
  private static StringBuilder getIsDateInRangeFunction(BbDatabase bbDatabase)
  {
    StringBuilder sql = new StringBuilder();
    DbTypeFunctions functions = bbDatabase.getType().getFunctions();

    if (functions.requiresSchemaNameForUserFunctions()) {
      sql.append(functions.getSchemaNameForUserFunctions()).append(".");
    }

    sql.append("is_date_in_range( cm.start_date, cm.end_date, ");
    sql.append(functions.now()).append(" ) = 'Y'");
    
    return sql;
  }
}
