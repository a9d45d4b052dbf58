/*
 * Loads announcement records from the database for the Announcement persistence interface. Each
 * overload without a Connection passes null and delegates to the fullest overload. That overload
 * builds a query and hands it to the inherited loadObject or loadList of NewBaseDbLoader. Plain
 * lookups use SimpleSelectQuery on AnnouncementDbMap.MAP, the availability loaders use nested
 * queries that share the date clause of LoadAvailableQuery, and the since-time loaders write their
 * own SQL with a course list or a membership subquery. Each nested query first writes its SQL,
 * then binds parameters in the same order as the placeholders it wrote.
 */
package blackboard.persist.announcement.impl;

import blackboard.base.BbList;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Overloads that take no Connection pass null, and what a null connection means is left to the
 * inherited NewBaseDbLoader methods.
 */
public class AnnouncementDbLoaderImpl extends NewBaseDbLoader<Announcement> implements AnnouncementDbLoader {
   /**
    * Key under which ExternalQueryFactory looks up the SQL for system announcements shown on the
    * login page; this class never builds that statement text itself.
    */
   private static final String    GET_SYSTEM_LOGIN_ANNOUNCEMENTS = "announcement/announcement/announcement.load_system_announcements_on_login_page";
           
   static ArrayList<ExtendedAnnouncement> EMPTY_EXTENDED_ANNOUNCEMENT = new ArrayList<ExtendedAnnouncement>();
   
  @Override
  public final Announcement loadById(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }
  
  
  @Override
  public final Announcement loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // SimpleSelectQuery names mapped properties rather than columns, so "id" must be a property of
    // AnnouncementDbMap.MAP; loadObject then turns the matching row into one Announcement.
    SimpleSelectQuery query = new SimpleSelectQuery(AnnouncementDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }
  
  @Override
  public final BbList<Announcement> loadByType(Announcement.Type type)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByType(type, null);
  }
  
  @Override
  public final BbList<Announcement> loadByType(Announcement.Type type, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnouncementDbMap.MAP);
    query.addWhere("Type", type);
    // Rows sort by the permanent flag first, then by stored order number, with the title breaking
    // ties between equal order numbers.
    query.addOrderBy("IsPermanent");
    query.addOrderBy("OrderNum");
    query.addOrderBy("Title");
    return super.loadList(query, con);
  }
  
  
  @Override
  public final BbList<Announcement> loadAvailableByType(Announcement.Type type, boolean showPerm)
    throws KeyNotFoundException, PersistenceException
  {
    // A numDaysBack of -1 turns off the start date limit in getDateQuery, and showPerm is passed
    // on so permanent announcements can be left out.
    return loadAvailableByType(type, -1, showPerm, null);
  }
  
  @Override
  public final BbList<Announcement> loadAvailableByType(Announcement.Type type)
    throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByType(type, -1, true, null);
  }

  @Override
  public final BbList<Announcement> loadAvailableByType(Announcement.Type type, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByType(type, -1, true, con);
  }

  @Override
  public final BbList<Announcement> loadAvailableByType(Announcement.Type type, int numDaysBack)
      throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByType(type, numDaysBack, true, null);
  }
  
  /**
   * Loads the currently available announcements of the given type.
   * A negative numDaysBack applies no start date limit, 0 limits to today
   * and a positive value limits to the last numDaysBack days.
   */
  @Override
  public final BbList<Announcement> loadAvailableByType(Announcement.Type type, int numDaysBack, boolean showPerm, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // numDaysBack and showPerm only shape the SQL when loadList makes the query prepare its
    // statement, so neither is checked here.
    LoadAvailableByTypeQuery tQuery = new LoadAvailableByTypeQuery(type,numDaysBack, showPerm);
    
    return super.loadList(tQuery, con);
  }
  
  @Override
  public final BbList<Announcement> loadByCourseId(Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }
  
  @Override
  public final BbList<Announcement> loadByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnouncementDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addOrderBy("IsPermanent");
    query.addOrderBy("OrderNum");
    query.addOrderBy("Title");
    return super.loadList(query, con);
  }
  
  
  @Override
  public final BbList<Announcement> loadAvailableByUserId(Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    // A numDaysBack of -1 means no start date limit for either the system or the course
    // announcements.
    return loadAvailableByUserId(userId, -1, null);
  }
 
  @Override
  public final BbList<Announcement> loadAvailableByUserId(Id userId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByUserId(userId, -1, con);
  }

  @Override
  public final BbList<Announcement> loadAvailableByUserId(Id userId, int numDaysBack)
    throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByUserId(userId, numDaysBack, null);
  }
  
  @Override
  public final BbList<Announcement> loadAvailableByUserId(Id userId, int numDaysBack, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // System announcements come first in the result, and the course announcements from the user's
    // memberships are appended after them, each group in its own query order; the list returned by
    // loadAvailableByType is the one extended and returned.
    BbList<Announcement> announcements = loadAvailableByType(Announcement.Type.SYSTEM, numDaysBack, true, con);
    
    // The same numDaysBack is passed on, so both groups share one date window.
    LoadAvailableByUserIdQuery query = new LoadAvailableByUserIdQuery(userId,numDaysBack);
    List<Announcement> cAnnouncements = super.loadList(query, con);
    
    announcements.addAll(cAnnouncements);
    
    return announcements;
  }
  
  
  /**
   * Loads the announcements of unavailable courses the user is enrolled in,
   * limited by numDaysBack when it is not negative.
   */
  @Override
  public final BbList<Announcement> loadUnavailableByUserId(Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadUnavailableByUserId(userId, -1, null);
  }
 
  @Override
  public final BbList<Announcement> loadUnavailableByUserId(Id userId, int numDaysBack)
    throws KeyNotFoundException, PersistenceException
  {
    return loadUnavailableByUserId(userId, numDaysBack, null);
  }
  
  @Override
  public final BbList<Announcement> loadUnavailableByUserId(Id userId, int numDaysBack, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // The rows are added to a new BbList, so the caller gets a list separate from the one loadList
    // built.
    BbList<Announcement> announcements = new BbList<Announcement>();
    
    LoadUnavailableByUserIdQuery query = new LoadUnavailableByUserIdQuery(userId,numDaysBack);
    List<Announcement> cAnnouncements = super.loadList(query, con);
    
    announcements.addAll(cAnnouncements);
    
    return announcements;
  }
  
  
  /**
   * Loads the available announcements of the given available course for the
   * given enrolled user, limited by numDaysBack when it is not negative.
   * Permanent announcements are left out unless showPerm is true.
   */
  @Override
  public final BbList<Announcement> loadAvailableByCourseIdAndUserId(Id courseId, Id userId, 
                                                                      int numDaysBack, boolean showPerm) 
      throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByCourseIdAndUserId(courseId, userId, numDaysBack, showPerm, null);
  }

  
  @Override
  public final BbList<Announcement> loadAvailableByCourseId(Id courseId, int numDaysBack)
    throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByCourseId(courseId, numDaysBack, null);
  }
  
  /**
   * Gets the count of announcements in the given course
   * that were started since time and are
   * still active, including system announcements.
   */
  public Integer loadModifiedSinceCountByUserIdByCourseId(Id userId, Calendar time, Id courseId)
      throws PersistenceException
  {

    // A one-element list makes the count query filter by this course directly instead of by the
    // user's memberships; system announcements are still counted through the type 'S' branch of
    // that query.
    List<Id> pkList = new ArrayList<Id>();
    pkList.add(courseId);
    return loadModifiedSinceCountByUserIdByCourseIds(userId, time, pkList);
  }
  
  
  /**
   * Gets the count of announcements in the user's courses 
   * that were started since time and are
   * still active. A list of course ids
   * can be specified to only count announcements
   * from those courses.
   */
  public Integer loadModifiedSinceCountByUserIdByCourseIds(Id userId, Calendar time, List<Id> courseIdList)
      throws PersistenceException
  {   
    // A null or empty courseIdList falls back to counting announcements in every course the user
    // has a course_users row for.
    LoadModifiedSinceCountByUserQuery query = new LoadModifiedSinceCountByUserQuery(userId, time, courseIdList);
    
    // The count query produces a single Integer row.
    return new QueryLoader<Integer>().loadObject(this, query, null); 
  }
  
  @Override
  public final BbList<Announcement> loadAvailableByCourseIdAndUserId(Id courseId, Id userId, 
                                                                      int numDaysBack, boolean showPerm,
                                                                      Connection con) 
    throws KeyNotFoundException, PersistenceException
  {
    // Unlike loadAvailableByUserId, this adds no system announcements; only rows of the given
    // course that pass the membership join are returned.
    LoadAvailableByCourseIdAndUserIdQuery query = new LoadAvailableByCourseIdAndUserIdQuery(courseId,userId,numDaysBack,showPerm);
    BbList<Announcement> cAnnouncements = super.loadList(query, con);
    return cAnnouncements;
  }


  @Override
  public final BbList<Announcement> loadAvailableByCourseId(Id courseId, int numDaysBack, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Only the course id and the date window filter the rows; no membership or course availability
    // check is made.
    LoadAvailableByCourseIdQuery query = new LoadAvailableByCourseIdQuery(courseId,numDaysBack);
    BbList<Announcement> cAnnouncements = super.loadList(query, con);
    return cAnnouncements;
  }
  
  /**
   * Gets the announcements for the given courses that 
   * were started since time and are
   * still active, including system announcements.
   */
  public List<Announcement> loadModifiedSinceByUserIdByCourseIds(Id userId, Calendar time, List<Id> courseIdList)
      throws PersistenceException
  {
    // Only the five properties listed in LoadModifiedSinceByUserQuery are selected for each
    // returned Announcement.
    LoadModifiedSinceByUserQuery query = new LoadModifiedSinceByUserQuery(userId, time, courseIdList);
    
    return super.loadList(query, null); 
  }

  /**
   * Gets the announcements for the user's courses that 
   * were started since time and are
   * still active, including system announcements.
   */
  public List<Announcement> loadModifiedSinceByUserId(Id userId, Calendar time)
      throws PersistenceException
  {
    // With no course list, the query always filters by the user's course memberships.
    LoadModifiedSinceByUserQuery query = new LoadModifiedSinceByUserQuery(userId, time);
    
    return super.loadList(query, null); 
  }
  
  /**
   * Counts the announcements that were started since time and are
   * still active.
   * <p/>
   * If no coursePks are specified then the user's 
   * course memberships are queried to do the filtering.
   * Otherwise the given coursePks are used to filter and the
   * user's course memberships are not queried.
   */
  private static class LoadModifiedSinceCountByUserQuery extends SelectQuery {
    /**
     * The user id is bound only when the course list is null or empty.
     */
    Id _userId;
    Calendar _time;
    /**
     * A null or empty list selects the membership subquery; a non-empty list replaces it with the
     * ids themselves.
     */
    List<Id> _coursePks = null;
    
    public LoadModifiedSinceCountByUserQuery(Id userId, Calendar time, List<Id> coursePks) {
      super();
      _userId = userId; 
      _time = time;
      _coursePks = coursePks;
    }    
    
    @Override
    protected void processRow(ResultSet rst) throws SQLException {
      // count(pk1) yields a single row, read from its first column.
      addResult(rst.getInt(1));
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException {
      // The expression for "start date already reached" comes from the active database type rather
      // than being written as literal SQL.
      DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
      StringBuilder sql = new StringBuilder();
      // The resulting condition is: start_date after the bound time, start_date already in the
      // past, and either the course filter or a system announcement. The parentheses around the or
      // keep system announcements subject to both date tests.
      sql.append("select count(pk1) ")
        .append(" from announcements a \n")
        .append(" where a.start_date > ? and \n")
        .append(functions.timestampInPast("a.start_date"))
        .append(" and ( \n");
      // This test must match the binding test below, since both key on null or empty; changing one
      // without the other would shift every placeholder.
      if (null != _coursePks && _coursePks.isEmpty() == false) {
        int numPks = _coursePks.size();
        if (numPks == 1) {
          sql.append(" a.crsmain_pk1 = ? ");
        } else {
          sql.append(" a.crsmain_pk1 in ( ");
          // For three course ids this writes "a.crsmain_pk1 in ( ?,?,? )", with a comma after
          // every placeholder but the last.
          for (int i = 0; i < numPks; i++) {
            sql.append("?");

            // use commas as separators
            if (i < numPks-1) {
              sql.append(",");
            }
          }
          sql.append("  ) \n");
        }
      }
      else {
        // Without course ids, the user's rows in course_users supply the courses, so a single user
        // placeholder stands in for the list.
        sql.append(" a.crsmain_pk1 in ( select crsmain_pk1 from course_users where users_pk1 = ? ) \n");
      }
      // Announcements of type 'S' match regardless of course, so they are counted even when a
      // course list is given.
      sql.append(" or announcement_type = 'S' )\n");
      
      // Placeholder 1 is always the since-time. For two course ids the binds are the time at 1 and
      // the ids at 2 and 3; without ids the user id goes to 2.
      int bindCount = 1;
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setCalendar(stmt, bindCount, _time);
      bindCount++;

      // bind the user id or the course ids
      if (null == _coursePks || _coursePks.isEmpty() == true) {
        Bb5Util.setId(stmt, bindCount, _userId);
        bindCount++;
      }
      // An empty non-null list binds nothing here, matching the user branch taken above. A
      // non-empty list binds its ids in list order, the same order in which their placeholders
      // were written.
      if (_coursePks != null) {
        for (Id crsPk : _coursePks) {
          Bb5Util.setId(stmt, bindCount, crsPk);          
          bindCount++;
        }
      }
          
      return stmt;
    }    
    
  }
  
  
 /**
  * Gets the announcements that were started since time and are
  * still active. 
  * Only the fields listed in _fields are loaded.
  * */

 private static class LoadModifiedSinceByUserQuery extends UnmarshallSelectQuery  {
  
  Id _userId = null;
  List<Id> _courseIds = null;
  Calendar _time = null;
  /**
   * This filtered view of AnnouncementDbMap.MAP serves both the select column list and the
   * unmarshaller, so the columns read are the columns selected.
   */
  DbObjectMap _map = null;
  
  /**
   * Property names kept by FilteredDbObjectMap; no other Announcement property is selected, so
   * loaded objects carry only these.
   */
  final String[] _fields = {"id",
                            "Title",
                            "CourseId",
                            "Type",
                            "RestrictionStartDate"
                            };
                            
  /**
   * Leaves _courseIds null, so prepareStatement takes the membership subquery branch.
   */
  public LoadModifiedSinceByUserQuery(Id userId,
                                      Calendar time) {
    super();
    _userId = userId; 
    _time = time;
    _map = new FilteredDbObjectMap(AnnouncementDbMap.MAP, _fields);
  }
  
  public LoadModifiedSinceByUserQuery(Id userId,
                                      Calendar time,
                                      List<Id> courseIds ) 
  {
    super();
    _userId = userId; 
    _time = time;
    _courseIds = courseIds;
    _map = new FilteredDbObjectMap(AnnouncementDbMap.MAP, _fields);
  }  
  
  @Override
  protected DbUnmarshaller createUnmarshaller() {
    
    // The alias "a" must match the alias passed to getSelectColumnListSql and used in the from
    // clause.
    DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_map, "a");
    
    return um;
  }
    
  /**
   * Filters by the given course ids if there are any,
   * otherwise by the user's course memberships.
   */
  @Override
  protected Statement prepareStatement(Connection con) throws SQLException {

    DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
    
    StringBuilder sql = new StringBuilder();
    sql.append( "select ").append(_map.getSelectColumnListSql("a"));
    sql.append(" from announcements a \n");
    // Unlike the count query, the past-start test sits inside the opening parenthesis together
    // with the course or system filter; the "))" written at the end closes both groups.
    sql.append(" where a.start_date > ? and ( \n");
    sql.append(functions.timestampInPast("a.start_date"));
    sql.append(" and \n");
    
    // As in the count query, this null or empty test must agree with the binding test below, or
    // placeholders and values fall out of step.
    if (null != _courseIds && _courseIds.isEmpty() == false) {
      int numPks = _courseIds.size();
      if (numPks == 1) {
        // This parenthesis, like the one in the in-list branch, is closed by the first ")" of the
        // " or announcement_type" line.
        sql.append(" (a.crsmain_pk1 = ? ");
      } else {
        sql.append(" (a.crsmain_pk1 in ( ");
        for (int i = 0; i < numPks; i++) {
          sql.append("?");

          // use commas as separators
          if (i < numPks-1) {
            sql.append(",");
          }
        }
        sql.append("  ) \n");
      }
    }
    else {
      sql.append(" (a.crsmain_pk1 in ( select crsmain_pk1 from course_users where users_pk1 = ? ) \n");
    }
    sql.append(" or announcement_type = 'S' ))\n");
    
    // Binding follows the same order as the count query: the time at 1, then the user id or each
    // course id.
    int bindCount = 1;
    
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    
    DbUtil.setCalendar(stmt, bindCount, _time);
    bindCount++;
    
    // bind the user id or the course ids
    if (null == _courseIds || _courseIds.isEmpty() == true) {
      Bb5Util.setId(stmt, bindCount, _userId);
      bindCount++;
    }
    if (_courseIds != null) {
      for (Id crsPk : _courseIds) {
        Bb5Util.setId(stmt, bindCount, crsPk);          
        bindCount++;
      }
    }
        
    return stmt;
  }    
    
}
   
 
 /**
  * Shared base for the availability loaders. It unmarshalls full AnnouncementDbMap.MAP rows under
  * alias "a" and supplies the date clause each subclass appends. Subclasses set _numDaysBack in
  * their constructors, before prepareStatement calls getDateQuery.
  */
 private static abstract class LoadAvailableQuery extends UnmarshallSelectQuery {
    /**
     * -1 (or any negative value) means no start date limit, 0 means started today, and a positive
     * value means started within that many days.
     */
    int _numDaysBack = -1;
    
    @Override
    protected DbUnmarshaller createUnmarshaller() {
      
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(AnnouncementDbMap.MAP, "a");
      
      return um;
    }
    
    protected String getDateQuery()
    {
      DbTypeFunctions functions = _bbDatabase.getType().getFunctions();

      StringBuilder dateFilter = new StringBuilder();

      // A negative value adds no filter. Subclasses bind nothing extra for 0, and bind the day
      // count only when it is positive.
      if(_numDaysBack==0)
      {
        dateFilter.append(" AND ").append(functions.timestampToday("a.start_date"));
      }
      if(_numDaysBack>0)
      {
        dateFilter.append(" AND ").append(functions.timestampInLastNDays("a.start_date"));
      }


      // The date filter goes into both branches: announcements without an end date only need to
      // have started, while those with an end date must also not have ended yet. Because the
      // filter appears twice, each subclass binds a positive day count at two consecutive
      // positions after its own parameters.
      StringBuilder sql = new StringBuilder();
      sql.append("   (      (a.end_date is null      ")
          .append(dateFilter)
          .append("           and (").append(functions.timestampInPast("a.start_date")).append(" ) )")
          .append("       or (a.end_date is not null   ")
          .append(dateFilter)
          .append("           and (a.end_date >= ").append(functions.now()).append(")  ")
          .append("           and (").append(functions.timestampInPast("a.start_date")).append(") )")
          .append("   )");

      return sql.toString();


    }
  
  }
 
 
  /**
   * Available announcements from every available course in which the user's membership has
   * available_ind 'Y' and row_status 0.
   */
  private static class LoadAvailableByUserIdQuery extends LoadAvailableQuery {

    /**
     * The UNSET_ID default is replaced by the constructor, and prepareStatement checks it with
     * assertIsSet.
     */
    Id _userId = Id.UNSET_ID;
    
    public LoadAvailableByUserIdQuery(Id userId, int numDaysBack) {
      super();
      _userId = userId;
      _numDaysBack = numDaysBack;
    }
    
    @SuppressWarnings("boxing")
    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {

      StringBuilder sql = new StringBuilder();
      sql.append( "select " + AnnouncementDbMap.MAP.getSelectColumnListSql("a") );
      sql.append( " from " + AnnouncementDbMap.MAP.getTableName() + " a, " + CourseMembershipDbMap.MAP.getTableName() + " cu, " + CourseDbMap.MAP.getTableName() + " c " );
      sql.append( " where (  cu.users_pk1 = ? and a.crsmain_pk1 = cu.crsmain_pk1 and a.crsmain_pk1 = c.pk1) and" );
      sql.append( "       c.available_ind = 'Y' and" );
      sql.append( "       cu.available_ind = 'Y' and cu.row_status = 0 and" );
      sql.append( getDateQuery() );
      // Ordered by course and then order number only, without the permanent or subject keys that
      // the other availability queries use.
      sql.append( " order by a.crsmain_pk1, a.order_num" );
      
      // The user id is checked before the statement is prepared, and prepareStatement declares
      // KeyNotFoundException for that check.
      _userId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);

      // The day count placeholders follow the user id, at 2 and 3; for numDaysBack 7, both are
      // bound to 7.
      if(_numDaysBack>0)
      {
        DbUtil.setInteger(stmt, 2, _numDaysBack);
        DbUtil.setInteger(stmt, 3, _numDaysBack);
      }

      return stmt;
    }
    
  }

  /*
   * Loads the announcements of unavailable courses
   * the user is enrolled in.
   */
  public class LoadUnavailableByUserIdQuery extends LoadAvailableQuery {
    
    Id _userId = Id.UNSET_ID;
    
    public LoadUnavailableByUserIdQuery(Id userId, int numDaysBack) {
      super();
      _userId = userId;
      _numDaysBack = numDaysBack;
      
    }
    
    @SuppressWarnings("boxing")
    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
      
      StringBuilder sql = new StringBuilder();
      sql.append( "select " + AnnouncementDbMap.MAP.getSelectColumnListSql("a") );
      sql.append( " from " + AnnouncementDbMap.MAP.getTableName() + " a, " + CourseMembershipDbMap.MAP.getTableName() + " cu, " + CourseDbMap.MAP.getTableName() + " c " );
      sql.append( " where (  cu.users_pk1 = ? and a.crsmain_pk1 = cu.crsmain_pk1 and a.crsmain_pk1 = c.pk1) and" );
      // This is the only filter difference from LoadAvailableByUserIdQuery: the course must be
      // unavailable, while the membership must still have available_ind 'Y' and row_status 0.
      sql.append( "       c.available_ind = 'N' and" );
      sql.append( "       cu.available_ind = 'Y' and cu.row_status = 0 and" );
      sql.append( getDateQuery() );
      // Within each course, permanent announcements sort first (desc), then by order number and
      // subject.
      sql.append( " order by a.crsmain_pk1, a.permanent_ind desc, a.order_num, a.subject" );
      
      _userId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);
      
      if(_numDaysBack>0)
      {
        DbUtil.setInteger(stmt, 2, _numDaysBack);
        DbUtil.setInteger(stmt, 3, _numDaysBack);
      }
      
      return stmt;
    }
    
  }
  
  /**
   *  Loads the available announcements of one available course
   *  the user is enrolled in.
   */
  
  private static class LoadAvailableByCourseIdAndUserIdQuery extends LoadAvailableQuery {
    
    Id _userId = Id.UNSET_ID;
    Id _courseId = Id.UNSET_ID;
    
    // true if we are to show permanent announcements
    private boolean _showPermanent = true;
    
    
    public LoadAvailableByCourseIdAndUserIdQuery(Id courseId, Id userId, int numDaysBack, boolean showPerm) {
      super();
      _userId = userId;
      _courseId = courseId;
      _numDaysBack = numDaysBack;
      _showPermanent = showPerm;
    }

    @SuppressWarnings("boxing")
    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
      
      StringBuilder sql = new StringBuilder();
      sql.append( "select " + AnnouncementDbMap.MAP.getSelectColumnListSql("a") );
      sql.append( " from " + AnnouncementDbMap.MAP.getTableName() + " a, " + CourseMembershipDbMap.MAP.getTableName() + " cu, " + CourseDbMap.MAP.getTableName() + " c " );
      sql.append( " where (  cu.users_pk1 = ? and a.crsmain_pk1 = cu.crsmain_pk1 and a.crsmain_pk1 = c.pk1 and" );
      // Restricts the membership join to the requested course, so a user without a membership in
      // it gets no rows even when the course has announcements.
      sql.append( " cu.crsmain_pk1 = ?) and " );
      sql.append( "       c.available_ind = 'Y' and" );
      sql.append( "       cu.available_ind = 'Y' and cu.row_status = 0 and" );
      
      // When showPerm is false only non-permanent rows remain; the clause ends in "and" so that
      // getDateQuery can follow it.
      if(!_showPermanent)
      {
        sql.append( "       a.permanent_ind = 'N' and" );
      }
      
      sql.append( getDateQuery() );
      // permanent_ind sorts ascending here, unlike the descending order of the by-type and
      // unavailable queries.
      sql.append( " order by a.crsmain_pk1, a.permanent_ind, a.order_num, a.subject" );
      
      _userId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);
      Bb5Util.setId(stmt, 2, _courseId);
      
      // With the user and course ids bound first, the day count goes to positions 3 and 4.
      if(_numDaysBack>0)
      {
        DbUtil.setInteger(stmt, 3, _numDaysBack);
        DbUtil.setInteger(stmt, 4, _numDaysBack);
      }
      
      return stmt;
    }
    
  }

  /**
   * Loads the available announcements of one course.
   */
   
  private static class LoadAvailableByCourseIdQuery extends LoadAvailableQuery {

    Id _courseId = Id.UNSET_ID; 
    
    public LoadAvailableByCourseIdQuery(Id courseId, int numDaysBack) {
      super();
      _courseId = courseId;
      _numDaysBack = numDaysBack;
    }

    @SuppressWarnings("boxing")
    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
      
      StringBuilder sql = new StringBuilder();
      sql.append( "select " + AnnouncementDbMap.MAP.getSelectColumnListSql("a") );
      sql.append( " from " + AnnouncementDbMap.MAP.getTableName() + " a " );
      // Only the course id is bound, at 1, so a positive day count takes positions 2 and 3.
      sql.append( " where a.crsmain_pk1 = ? " );
      sql.append( " and " );
      sql.append( getDateQuery() );
      sql.append( " order by a.crsmain_pk1, a.permanent_ind, a.order_num, a.subject" );
            
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _courseId);
      
      if(_numDaysBack>0)
      {
        DbUtil.setInteger(stmt, 2, _numDaysBack);
        DbUtil.setInteger(stmt, 3, _numDaysBack);
      }
      
      return stmt;
    }
    
  }
  

  /**
   * Loads the available announcements of one type.
   */
  private static class LoadAvailableByTypeQuery extends LoadAvailableQuery {
    /**
     * The SYSTEM default is always replaced by the constructor argument.
     */
    Announcement.Type _type = Announcement.Type.SYSTEM;
     
    // true if we are to show permanent announcements
    private boolean _showPermanent = true;

    public LoadAvailableByTypeQuery(Announcement.Type type, int numDaysBack, boolean showPerm) {
      super();
      _type = type;
      _numDaysBack = numDaysBack;
      _showPermanent = showPerm;
    }

    @SuppressWarnings("boxing")
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append( "select " + AnnouncementDbMap.MAP.getSelectColumnListSql("a") );
      sql.append( " from " + AnnouncementDbMap.MAP.getTableName() + " a " );
      // The type is compared against a bound placeholder, while the permanent filter and the date
      // clause are appended as literal SQL.
      sql.append( " where announcement_type=?  and " );
      
      if(!_showPermanent)
      {
        sql.append( "       a.permanent_ind = 'N' and" );
      }      

      sql.append( getDateQuery() );
          
      // Permanent announcements come first within the type, then rows sort by order number and
      // subject.
      sql.append( " order by a.permanent_ind desc, a.order_num, a.subject" );
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());      
      // The type is bound through the map's "Type" mapping, so it is written the same way the map
      // writes that column.
      AnnouncementDbMap.MAP.getMapping("Type").marshall(getContainer(), stmt, 1, _type);

      if(_numDaysBack>0)
      {
        DbUtil.setInteger(stmt, 2, _numDaysBack);
        DbUtil.setInteger(stmt, 3, _numDaysBack);
      }

      return stmt;
    }
  }
  
  
  /**
   * @return list of system announcements that should appear on the login page,
   * limited to numberOfAnnouncements when it is not negative.
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<Announcement> getSystemLoginAnnouncements(int numberOfAnnouncements) 
      throws PersistenceException
  {

    // The SQL comes from the external query registered under GET_SYSTEM_LOGIN_ANNOUNCEMENTS, and
    // the rows are unmarshalled with AnnouncementDbMap.MAP.
    ExternalSelectQuery query = 
        ExternalQueryFactory.getInstance().loadSelect(GET_SYSTEM_LOGIN_ANNOUNCEMENTS, 
                                            AnnouncementDbMap.MAP);
    // A negative count leaves numOfAnnouncements unset, so the external query runs without that
    // variable; 0 is passed as the string "0".
    if (numberOfAnnouncements >= 0) {
      query.setVariable("numOfAnnouncements", String.valueOf(numberOfAnnouncements));
    }

    return loadList(query, null);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Announcement> loadByCreatorUserId(Id creatorUserId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCreatorUserId(creatorUserId, null);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Announcement> loadByCreatorUserId(Id creatorUserId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Null bounds mean no date restriction on the creator's announcements.
    return loadByCreatorUserId(creatorUserId, null, null, con);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Announcement> loadByCreatorUserId(Id creatorUserId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCreatorUserId(creatorUserId, startDate, endDate, null);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Announcement> loadByCreatorUserId(Id creatorUserId, Calendar startDate, Calendar endDate, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnouncementDbMap.MAP);
    query.addWhere("CreatorUserId", creatorUserId);
    // Each bound is optional and added on its own: with only startDate, announcements whose
    // restriction start is after it match, whatever their restriction end.
    if(null != startDate)
    {
      query.addDateAfterWhere("RestrictionStartDate", startDate);
    }
    if(null != endDate)
    {
      query.addDateBeforeWhere("RestrictionEndDate", endDate);
    }
    return super.loadList(query, con);
  }

}
