/*
 * Loads calendar entries from the database and turns each row into a CalendarEntry through
 * CalendarEntryDbMap. The shorter overloads pass null for the dates and the connection into a
 * fuller overload of the same lookup. Lookups by id, type, course or creator build a
 * SimpleSelectQuery. The per-user views and the modified-since lookups use private query classes
 * that write their own SQL and bind placeholders by position, so the SQL text and the bind order
 * must change together. Date-range lookups widen the given start and end to whole days by changing
 * the caller's Calendar objects in place, then keep entries whose span overlaps that range.
 */
package blackboard.persist.calendar.impl;

import blackboard.base.BbList;
import blackboard.data.calendar.CalendarEntry;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.calendar.CalendarEntryDbLoader;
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
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.term.CourseTerm;
import blackboard.platform.term.Term;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Calendar entry database loader implementation.
 *
 */
public class CalendarEntryDbLoaderImpl extends NewBaseDbLoader<CalendarEntry> implements CalendarEntryDbLoader
{

  /**
   * Loads a calendar entry with a given ID, no connection provided.
   *
   * @param id Id of a calendar entry
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public final CalendarEntry loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passes a null connection to the two-argument overload, so the base loader's loadObject
    // handles the connection.
    return loadById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public final CalendarEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The query filters on the mapped "id" field only and goes to the base loader's single-object
    // load.
    SimpleSelectQuery query = new SimpleSelectQuery(CalendarEntryDbMap.MAP);

    query.addWhere("id", id); //$NON-NLS-1$
    return super.loadObject(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByType(blackboard.data.calendar.CalendarEntry.Type)
   */
  @Override
  public final BbList<CalendarEntry> loadByType(CalendarEntry.Type type) throws KeyNotFoundException, PersistenceException
  {
    // With no dates given, the four-argument form adds no date condition and returns every entry
    // of this type, ordered by start.
    return loadByType(type, (Connection) null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByType(blackboard.data.calendar.CalendarEntry.Type, java.sql.Connection)
   */
  @Override
  public final BbList<CalendarEntry> loadByType(CalendarEntry.Type type, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByType(type, null, null, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByType(blackboard.data.calendar.CalendarEntry.Type, java.util.Calendar, java.util.Calendar)
   */
  @Override
  public final BbList<CalendarEntry> loadByType(CalendarEntry.Type type, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException
  {
    return loadByType(type, startDate, endDate, (Connection) null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByType(blackboard.data.calendar.CalendarEntry.Type, java.util.Calendar, java.util.Calendar, java.sql.Connection)
   */
  @Override
  public final BbList<CalendarEntry> loadByType(CalendarEntry.Type type, Calendar startDate, Calendar endDate, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Type is always filtered. Each date condition below is added only when that bound is
    // non-null, so either side can be open.
    SimpleSelectQuery query = new SimpleSelectQuery(CalendarEntryDbMap.MAP);
    query.addWhere("Type", type);
    if (endDate != null)
    {
      // date is the caller's endDate object, not a copy, so the caller sees its hour and minute
      // moved to the end of its day.
      Calendar date = endDate;
      // Setting the hour and minute to their maximum keeps entries that start late on the end day.
      // For example, an end of 09:40 becomes 23:59 on the same day; seconds and milliseconds are
      // left as given.
      date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
      date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
      // An entry passes this test when it starts before the range end. Together with the EndDate
      // test below, this keeps entries whose span overlaps the range, including ones that began
      // before the range start.
      query.addDateBeforeWhere("StartDate", date);
    }
    if (startDate != null)
    {
      Calendar date = startDate;
      // The start is moved to 00:00 of its own day, so an entry ending early that morning still
      // overlaps. For example, a start of 10:15 becomes 00:15 after the hour is set and 00:00
      // after the minute is set.
      date.set(Calendar.HOUR_OF_DAY, date.getActualMinimum(Calendar.HOUR_OF_DAY));
      date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
      query.addDateAfterWhere("EndDate", date);
    }
    // Results come back ordered by start date.
    query.addOrderBy("StartDate");
    return super.loadList(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCourseId(blackboard.persist.Id)
   */
  @Override
  public final BbList<CalendarEntry> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, (Connection) null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCourseId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public final BbList<CalendarEntry> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Fills both dates with null, so the full overload adds only the course and type filters.
    return loadByCourseId(courseId, null, null, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCourseId(blackboard.persist.Id, java.util.Calendar, java.util.Calendar)
   */
  @Override
  public final BbList<CalendarEntry> loadByCourseId(Id courseId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, startDate, endDate, (Connection) null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCreatorUserId(blackboard.persist.Id)
   */
  @Override
  public final BbList<CalendarEntry> loadByCreatorUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCreatorUserId(userId, (Connection) null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCreatorUserId(blackboard.persist.Id, java.sql.Connection)
   */
  public final BbList<CalendarEntry> loadByCreatorUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByCreatorUserId(userId, null, null, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCreatorUserId(blackboard.persist.Id, java.util.Calendar, java.util.Calendar)
   */
  @Override
  public final BbList<CalendarEntry> loadByCreatorUserId(Id userId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException
  {
    return loadByCreatorUserId(userId, startDate, endDate, (Connection) null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCourseId(blackboard.persist.Id, java.util.Calendar, java.util.Calendar, java.sql.Connection)
   */
  @Override
  public final BbList<CalendarEntry> loadByCourseId(Id courseId, Calendar startDate, Calendar endDate, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CalendarEntryDbMap.MAP);
    // Only COURSE-type rows of the course are returned, even if rows of another type carry the
    // same course id.
    query.addWhere("CourseId", courseId);
    query.addWhere("Type", CalendarEntry.Type.COURSE);
    if (endDate != null)
    {
      // This uses the same whole-day widening and overlap test as loadByType, and it also changes
      // the caller's Calendar objects.
      Calendar date = endDate;
      date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
      date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
      query.addDateBeforeWhere("StartDate", date);
    }
    if (startDate != null)
    {
      Calendar date = startDate;
      date.set(Calendar.HOUR_OF_DAY, date.getActualMinimum(Calendar.HOUR_OF_DAY));
      date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
      query.addDateAfterWhere("EndDate", date);
    }
    query.addOrderBy("StartDate");
    return super.loadList(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCreatorUserId(blackboard.persist.Id, java.util.Calendar, java.util.Calendar, java.sql.Connection)
   */
  @Override
  public final BbList<CalendarEntry> loadByCreatorUserId(Id userId, Calendar startDate, Calendar endDate, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CalendarEntryDbMap.MAP);
    // Unlike loadByCourseId, no type filter applies, so every entry type created by this user
    // matches.
    query.addWhere("CreatorUserId", userId);
    if (endDate != null)
    {
      // The end is moved to the last hour and minute of its day; date aliases the caller's
      // endDate.
      Calendar date = endDate;
      date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
      date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
      query.addDateBeforeWhere("StartDate", date);
    }
    if (startDate != null)
    {
      // The start is moved to the first hour and minute of its day; date aliases the caller's
      // startDate.
      Calendar date = startDate;
      date.set(Calendar.HOUR_OF_DAY, date.getActualMinimum(Calendar.HOUR_OF_DAY));
      date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
      query.addDateAfterWhere("EndDate", date);
    }
    query.addOrderBy("StartDate");
    return super.loadList(query, con);
  }
  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByUserId(blackboard.persist.Id)
   */
  @Override
  public final BbList<CalendarEntry> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    // With both dates null, LoadByUserIdQuery builds its union with no date clause in any branch.
    return loadByUserId(userId, null, null, null);
  }
  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByUserId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public final BbList<CalendarEntry> loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, null, null, con);
  }
  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByUserId(blackboard.persist.Id, java.util.Calendar, java.util.Calendar)
   */
  @Override
  public final BbList<CalendarEntry> loadByUserId(Id userId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, startDate, endDate, (Connection) null);
  }

  /**
   * Query to load institution, personal, and course entries for some user.
   */
  private static class LoadByUserIdQuery extends UnmarshallSelectQuery
  {

    /**
     * The constructor replaces these defaults. prepareStatement asserts the user id is set before
     * it writes any SQL.
     */
    Id _userId = Id.UNSET_ID;
    Calendar _startDate = null;
    Calendar _endDate = null;
    
    public LoadByUserIdQuery(Id userId, Calendar startDate, Calendar endDate)
    {
      _userId = userId;
      _startDate = startDate;
      _endDate = endDate;

    // The range is widened to whole days here at construction, before prepareStatement binds it,
    // and the caller's Calendar objects are changed. Only non-null bounds are touched.
    if(_startDate != null)
      {
        _startDate.set(Calendar.HOUR_OF_DAY, _startDate.getActualMinimum(Calendar.HOUR_OF_DAY));
        _startDate.set(Calendar.MINUTE, _startDate.getActualMinimum(Calendar.MINUTE));
      }
      if(_endDate != null)
      {
        _endDate.set(Calendar.HOUR_OF_DAY, _endDate.getActualMaximum(Calendar.HOUR_OF_DAY));
        _endDate.set(Calendar.MINUTE, _endDate.getActualMaximum(Calendar.MINUTE));
      }
    }   

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The prefix "c" matches the table alias and the select-list prefix used in the SQL, so the
      // unmarshaller reads the columns that getSelectColumnListSql("c") produced.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CalendarEntryDbMap.MAP, "c"); //$NON-NLS-1$
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      // The user id is checked before the SQL is built, because three of the four branches bind
      // it.
      _userId.assertIsSet();

      // Either bound alone turns on the date clause in every branch, and each branch then binds
      // both calendars.
      boolean haveDateRange = _endDate != null || _startDate!= null;
      
      StringBuilder sql = new StringBuilder();

      StringBuilder subSql = new StringBuilder();
      StringBuilder dateSql = new StringBuilder();
      
      // subSql holds the shared SELECT ... FROM calendar c prefix, which each of the four UNION
      // ALL branches reuses.
      subSql.append("SELECT " + CalendarEntryDbMap.MAP.getSelectColumnListSql("c")); //$NON-NLS-1$ //$NON-NLS-2$
      subSql.append(" FROM " + CalendarEntryDbMap.MAP.getTableName() + " c"); //$NON-NLS-1$ //$NON-NLS-2$

      DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
      
      if(haveDateRange)
      {
        // dateSql is the database-specific range test on the entry's start and end columns,
        // followed by AND, and each branch's condition starts with it. Without a range it stays
        // empty, so WHERE leads straight into the parenthesised test.
        dateSql.append(functions.timestampBetween("c.start_date", "c.end_date"));
        dateSql.append(" AND");
      }      

      // Query 1: Institutional entries.
      sql.append(subSql).append(" WHERE ").append(dateSql);
      // Institution entries need only the type match, so this branch returns them for every user.
      sql.append("    ( c.event_type = ? )");

      // The branches differ by event type, and the two course branches by opposite
      // honor_term_avail_ind values, so no row can come from two branches and UNION ALL needs no
      // cross-branch duplicate removal.
      sql.append(" UNION ALL ");

      // Query 2: User's personal entries.
      sql.append(subSql).append(" WHERE ").append(dateSql);
      // Personal entries belong to the user through the entry's users_pk1 column.
      sql.append("  ( c.event_type = ? AND  c.users_pk1 = ? )");

      sql.append(" UNION ALL ");

      // Query 3: User's course entries, courses without honor-term
      sql.append(subSql);
      // Course membership cu and course cm are joined by comma, and the join conditions are in the
      // WHERE text that follows.
      sql.append("," + CourseMembershipDbMap.MAP.getTableName() + " cu,"); //$NON-NLS-1$ //$NON-NLS-2$
      sql.append(CourseDbMap.MAP.getTableName() + " cm"); //$NON-NLS-1$
      sql.append(" WHERE "); //$NON-NLS-1$
      sql.append(dateSql);
      sql.append(" ( c.event_type = ? AND c.crsmain_pk1=cu.crsmain_pk1"); //$NON-NLS-1$
      sql.append("   AND cm.pk1 = c.crsmain_pk1"); //$NON-NLS-1$
      // This branch covers courses without term-based availability. An entry shows only when the
      // course is available with row_status 0 and the user's membership is available with
      // row_status 0.
      sql.append("   AND cm.honor_term_avail_ind = 'N' and cm.available_ind = 'Y' AND cm.row_status = 0"); //$NON-NLS-1$
      sql.append("   AND cu.row_status = 0 AND cu.available_ind = 'Y'"); //$NON-NLS-1$
      sql.append("   AND cu.users_pk1 = ?"); //$NON-NLS-1$
      sql.append(" )"); //$NON-NLS-1$

      sql.append(" UNION ALL "); //$NON-NLS-1$

      // Query 4: User's course entries, courses with honor-term
      sql.append(subSql);
      sql.append("," + CourseMembershipDbMap.MAP.getTableName() + " cu,"); //$NON-NLS-1$ //$NON-NLS-2$
      sql.append(CourseDbMap.MAP.getTableName() + " cm,"); //$NON-NLS-1$ 
      // The term table t and the course-term link ct take their table names from the annotation
      // mapping factory rather than hand-written maps.
      sql.append(AnnotationMappingFactory.getMap(Term.class).getTableName() + " t,"); //$NON-NLS-1$
      sql.append(AnnotationMappingFactory.getMap(CourseTerm.class).getTableName() + " ct"); //$NON-NLS-1$
      sql.append(" WHERE "); //$NON-NLS-1$
      sql.append(dateSql);
      sql.append(" ( c.event_type = ? "); //$NON-NLS-1$
      sql.append(      "AND c.crsmain_pk1=cu.crsmain_pk1"); //$NON-NLS-1$
      sql.append("   AND cm.pk1 = c.crsmain_pk1"); //$NON-NLS-1$
      // For honor-term courses there is no cm.available_ind test. Which entries show depends on
      // the term duration conditions that follow.
      sql.append("   AND cm.honor_term_avail_ind = 'Y' AND cm.row_status = 0"); //$NON-NLS-1$
      sql.append("   AND cu.row_status = 0 AND cu.available_ind = 'Y'"); //$NON-NLS-1$
      sql.append("   AND ct.crsmain_pk1 = c.crsmain_pk1 AND ct.term_pk1 = t.pk1"); //$NON-NLS-1$
      // Duration 'C' shows every entry of the course. 'R' shows only entries lying wholly between
      // the term's start and end dates. 'D' shows all entries to roles other than 'S' and, for
      // role 'S', only those passing the days-of-use test appended next.
      sql.append("   AND ( t.duration = 'C' OR"); //$NON-NLS-1$
      sql.append("         ( t.duration = 'R' AND c.start_date >= t.start_date AND c.end_date <= t.end_date ) OR"); //$NON-NLS-1$
      sql.append("         ( t.duration = 'D' AND ( cu.role != 'S' OR ( cu.role = 'S' AND");
      sql.append("         "); //$NON-NLS-1$

      //Here, we check that the calendar entry's start date lies within the term's days of use after enrollment.
      sql.append(functions.timestampNotOlderThanNDays("c.start_date", "t.days_of_use", "cu.enrollment_date"));
      // The closing parentheses close, in order, the role 'S' group, the role disjunction, the 'D'
      // group and the duration disjunction. The trailing " )" after the user test closes the group
      // opened at c.event_type. The binds below reserve no position for the days-of-use
      // expression.
      sql.append(" ) ) ) )");
      sql.append("   AND cu.users_pk1 = ?");
      sql.append(" )"); //$NON-NLS-1$

      // The ORDER BY sorts the whole UNION result, so it names the column aliases built for prefix
      // c. Entries with the same start date are ordered by subject.
      sql.append(" ORDER BY "); //$NON-NLS-1$
      sql.append(MappingUtils.buildColumnAlias("c", "start_date"));
      sql.append(", "); //$NON-NLS-1$
      sql.append(MappingUtils.buildColumnAlias("c", "subject"));

      // pos walks the placeholders in text order. With a date range there are fifteen: 1-2 dates,
      // 3 INSTITUTION, 4-5 dates, 6 PERSONAL, 7 user, 8-9 dates, 10 COURSE, 11 user, 12-13 dates,
      // 14 COURSE, 15 user. Without a range there are seven, from 1 INSTITUTION to 7 user.
      PreparedStatement stmt = con.prepareStatement(sql.toString());

      //Here we start setting values.
      int pos = 1;

      //Query 1.
      //bind _endDate & _startDate when we have a date range.
      if(haveDateRange)
      {
        // Every branch binds the end before the start, and this order must agree with the
        // placeholder order in the text that timestampBetween produced.
        DbUtil.setCalendar(stmt, pos++, _endDate);
        DbUtil.setCalendar(stmt, pos++, _startDate);
      }
      // The type is bound through the mapped Type field, so the stored column form matches what
      // the map reads back when rows are unmarshalled.
      CalendarEntryDbMap.MAP.getMapping("Type").marshall(getContainer(), stmt, pos++,
          CalendarEntry.Type.INSTITUTION);

      //User's personal entries.
      if(haveDateRange)
      {
        DbUtil.setCalendar(stmt, pos++, _endDate);
        DbUtil.setCalendar(stmt, pos++, _startDate);
      }
      // The personal branch binds its type, then the owning user.
      CalendarEntryDbMap.MAP.getMapping("Type").marshall(getContainer(), stmt, pos++,
          CalendarEntry.Type.PERSONAL);
      Bb5Util.setId(stmt, pos++, _userId);

      //User's course entries without honor-term.
      if(haveDateRange)
      {
        DbUtil.setCalendar(stmt, pos++, _endDate);
        DbUtil.setCalendar(stmt, pos++, _startDate);
      }
      CalendarEntryDbMap.MAP.getMapping("Type").marshall(getContainer(), stmt, pos++,
          CalendarEntry.Type.COURSE);
      Bb5Util.setId(stmt, pos++, _userId);

      //User's course entries with honor-term.
      if(haveDateRange)
      {
        DbUtil.setCalendar(stmt, pos++, _endDate);
        DbUtil.setCalendar(stmt, pos++, _startDate);
      }
      // Both course branches bind COURSE and then the user; they differ only in their SQL
      // conditions.
      CalendarEntryDbMap.MAP.getMapping("Type").marshall(getContainer(), stmt, pos++,
          CalendarEntry.Type.COURSE);
      Bb5Util.setId(stmt, pos++, _userId);

      return stmt;

    }
  }

  /**
   * Loads institution, personal and course entries restricted to one course for one user. It uses
   * a single query with OR'd branches over a left join to course membership rather than a union.
   */
  private static class LoadByCourseIdAndUserIdQuery extends UnmarshallSelectQuery
  {
    private Id _userId = Id.UNSET_ID;
    private Id _courseId = Id.UNSET_ID;
    private Calendar _startDate = null;
    private Calendar _endDate = null;

    /**
     * The constructor widens the range to whole days in the same way as LoadByUserIdQuery and
     * changes the passed Calendar objects.
     */
    @SuppressWarnings("hiding")
    public LoadByCourseIdAndUserIdQuery(Id courseId, Id userId, Calendar startDate, Calendar endDate)
    {
      _courseId = courseId;
      _userId = userId;
      _startDate = startDate;
      _endDate = endDate;

      if(_startDate != null)
      {
        _startDate.set(Calendar.HOUR_OF_DAY, _startDate.getActualMinimum(Calendar.HOUR_OF_DAY));
        _startDate.set(Calendar.MINUTE, _startDate.getActualMinimum(Calendar.MINUTE));
      }
      if(_endDate != null)
      {
        _endDate.set(Calendar.HOUR_OF_DAY, _endDate.getActualMaximum(Calendar.HOUR_OF_DAY));
        _endDate.set(Calendar.MINUTE, _endDate.getActualMaximum(Calendar.MINUTE));
      }
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "c" ties the unmarshaller to the calendar columns selected under that prefix.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CalendarEntryDbMap.MAP, "c"); //$NON-NLS-1$
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();

      sql.append("select " + CalendarEntryDbMap.MAP.getSelectColumnListSql("c")); //$NON-NLS-1$ //$NON-NLS-2$
      sql.append(" from " + CalendarEntryDbMap.MAP.getTableName() + " c "); //$NON-NLS-1$ //$NON-NLS-2$
      // The course test below sits outside the parenthesised OR group, so it constrains all three
      // branches, including the institution and personal ones.
      sql.append(" LEFT JOIN " + CourseMembershipDbMap.MAP.getTableName() + " cu"); //$NON-NLS-1$ //$NON-NLS-2$
      sql.append(" ON c.crsmain_pk1 = cu.crsmain_pk1 "); //$NON-NLS-1$    
      sql.append(" WHERE ( "); //$NON-NLS-1$

      sql.append(" c.event_type = ? OR "); //$NON-NLS-1$
      sql.append(" ( c.event_type = ? AND c.users_pk1  = ? ) OR "); //$NON-NLS-1$
      sql.append(" ( c.event_type = ? AND cu.users_pk1 = ? ) "); //$NON-NLS-1$
      sql.append("       )"); //$NON-NLS-1$
      sql.append(" AND cu.crsmain_pk1 = ? "); //$NON-NLS-1$

      // Each bound adds its own plain comparison, so a lone bound gives a one-sided filter:
      // entries ending at or after the start, or starting at or before the end.
      if (_startDate != null)
        sql.append(" and c.end_date >= ? ");
      if (_endDate != null)
        sql.append(" and c.start_date <= ? ");

      sql.append(" order by "); //$NON-NLS-1$
      // Plain column names work in this ORDER BY because the query has no UNION.
      sql.append(" c.start_date, c.subject"); //$NON-NLS-1$

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Binds use fixed positions regardless of call order: 1 INSTITUTION, 2 PERSONAL, 3 user, 4
      // COURSE, 5 user, 6 course id. Any date binds start at 7.
      CalendarEntryDbMap.MAP.getMapping("Type").marshall(getContainer(), stmt, 1,
                                                         CalendarEntry.Type.INSTITUTION);

      CalendarEntryDbMap.MAP.getMapping("Type").marshall(getContainer(), stmt, 2,
                                                         CalendarEntry.Type.PERSONAL);
      _userId.assertIsSet();
      Bb5Util.setId(stmt, 3, _userId);
      Bb5Util.setId(stmt, 6, _courseId);

      CalendarEntryDbMap.MAP.getMapping("Type").marshall(getContainer(), stmt, 4,
                                                         CalendarEntry.Type.COURSE);
      Bb5Util.setId(stmt, 5, _userId);

      // This mirrors the SQL built above. Each date value is bound only when that date was given,
      // start before end.
      int datePos = 7;
      if (_startDate!= null)
        DbUtil.setCalendar(stmt, datePos++, _startDate);
      // With only an end date, it takes position 7, matching the single " and c.start_date <= ? "
      // placeholder.
      if (_endDate != null)
        DbUtil.setCalendar(stmt, datePos++, _endDate);

      return stmt;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByUserId(blackboard.persist.Id, java.util.Calendar, java.util.Calendar, java.sql.Connection)
   */
  @Override
  public final BbList<CalendarEntry> loadByUserId(Id userId, Calendar startDate, Calendar endDate, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The query widens the Calendar objects when it is constructed, so the caller's dates have
    // already changed by the time loadList runs the query.
    LoadByUserIdQuery query = new LoadByUserIdQuery(userId, startDate, endDate);
    return super.loadList(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCourseIdAndUserId(blackboard.persist.Id, blackboard.persist.Id, java.util.Calendar, java.util.Calendar)
   */
  @Override
  public final BbList<CalendarEntry> loadByCourseIdAndUserId(Id courseId, Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndUserId(courseId, userId, startDate, endDate, (Connection) null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadByCourseIdAndUserId(blackboard.persist.Id, blackboard.persist.Id, java.util.Calendar, java.util.Calendar, java.sql.Connection)
   */
  @Override
  public final BbList<CalendarEntry> loadByCourseIdAndUserId(Id courseId, Id userId, Calendar startDate, Calendar endDate,
      java.sql.Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Construction widens the dates and changes them in the caller's objects; the query runs on
    // the given connection, or on null when the shorter overload is used.
    LoadByCourseIdAndUserIdQuery query = new LoadByCourseIdAndUserIdQuery(courseId, userId, startDate, endDate);
    return super.loadList(query, con);
  }

  /**
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadPersonalByUserId(blackboard.persist.Id, java.util.Calendar, java.util.Calendar)
   */
  @Override
  public BbList<CalendarEntry> loadPersonalByUserId(Id userId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException
  {
    // Passes null as the connection to the four-argument overload.
    return loadPersonalByUserId(userId, startDate, endDate, null);
  }

  /**
   * @param con database connection
   * @see blackboard.persist.calendar.CalendarEntryDbLoader#loadPersonalByUserId(blackboard.persist.Id, java.util.Calendar, java.util.Calendar, java.sql.Connection)
   */
  @Override
  public BbList<CalendarEntry> loadPersonalByUserId(Id userId, Calendar startDate, Calendar endDate, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CalendarEntryDbMap.MAP);
    // Only PERSONAL entries whose CreatorUserId is this user match. The date handling follows
    // loadByType, including the change to the caller's Calendar objects.
    query.addWhere("Type", CalendarEntry.Type.PERSONAL);
    query.addWhere("CreatorUserId", userId);
    if (endDate != null)
    {
      Calendar date = endDate;
      date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
      date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
      query.addDateBeforeWhere("StartDate", date);
    }
    if (startDate != null)
    {
      Calendar date = startDate;
      date.set(Calendar.HOUR_OF_DAY, date.getActualMinimum(Calendar.HOUR_OF_DAY));
      date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
      query.addDateAfterWhere("EndDate", date);
    }
    query.addOrderBy("StartDate");
    return super.loadList(query, con);
  }

  /**
   * Load modified calendar entry count since given modifiedTime for given coursePk for given userId.
   */
  public Integer loadModifiedSinceCountByUserIdByCourseId(Id userId, Calendar time, Id courseId) throws PersistenceException
  {
    // Wrapping the single course id in a list makes the multi-course query take its one-id "
    // c.crsmain_pk1 = ? " form.
    List<Id> pkList = new ArrayList<Id>();
    pkList.add(courseId);

    return loadModifiedSinceCountByUserIdByCourseIds(userId, time, pkList);
  }

  /**
   * Load modified calendar entry count since given modifiedTime for given coursePks for given userId.
   * With a null or empty course list, entries of all courses the user is enrolled in are counted.
   */
  public Integer loadModifiedSinceCountByUserIdByCourseIds(Id userId, Calendar time, List<Id> courseIdList)
    throws PersistenceException
  {
    // The query runs through a QueryLoader with a null connection. count(pk1) without GROUP BY
    // yields exactly one row, whose value processRow stores as the result.
    LoadModifiedSinceCountByUserQuery query = new LoadModifiedSinceCountByUserQuery(userId, time, courseIdList);
    return new QueryLoader<Integer>().loadObject(this, query, null);
  }

  /**
   * Load calendar entries modified since given modifiedTime for specified coursePks for given userId.
   */
  public List<CalendarEntry> loadModifiedSinceByUserIdByCourseIds(Id userId, Calendar time, List<Id> courseIdList)
      throws PersistenceException
  {
    // A null connection is passed. The entries are filled only from the columns of the five fields
    // in the query's filtered map.
    LoadModifiedSinceByUserQuery query = new LoadModifiedSinceByUserQuery(userId, time, courseIdList);
    return super.loadList(query, null);
  }

  /**
   * Load calendar entries modified since given modifiedTime for given userId for all associated coursePks.
   * Same as loadModifiedSinceByUserIdByCourseIds(Id userId, Calendar time, List<Id> courseIdList) with
   * a null course list.
   */
  public List<CalendarEntry> loadModifiedSinceByUserId(Id userId, Calendar time) throws PersistenceException
  {
    // The two-argument constructor leaves _coursePks null, so the course condition becomes the
    // user's enrolled courses.
    LoadModifiedSinceByUserQuery query = new LoadModifiedSinceByUserQuery(userId, time);
    return super.loadList(query, null);
  }

  /**
   * Query to load a count of calendar entries modified since a given time.
   */
  private static class LoadModifiedSinceCountByUserQuery extends SelectQuery
  {
    Id _userId;
    Calendar _time;
    List<Id> _coursePks = null;

    public LoadModifiedSinceCountByUserQuery(Id userId, Calendar time, List<Id> coursePks)
    {
      _userId = userId;
      _time = time;
      _coursePks = coursePks;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // The single column of the single count row becomes the result.
      addResult(rst.getInt(1));
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select count(pk1) ");
      // An entry counts when it was modified strictly after _time and either meets the course
      // condition, or has event type 'I', or has type 'P' and belongs to the user. Table names and
      // type codes are literal here, not taken from the maps.
      sql.append(" from calendar c where c.dtmodified > ? and ( ");

      // Depending on coursePks list
      // if null (or empty coursePk list), then use the user's enrolled courses
      // if single entry, then clause has a single pk
      // if multiple coursePks, clause has multiple pks.
      if (_coursePks != null && !_coursePks.isEmpty())
      {
        // numPks picks the clause shape. For example, three ids give " c.crsmain_pk1 in ( ?,?,?  )
        // ", and the comma is skipped after the last placeholder.
        int numPks = _coursePks.size();
        if (numPks == 1)
          sql.append(" c.crsmain_pk1 = ? ");
        else
        {
          sql.append(" c.crsmain_pk1 in ( ");
          for (int i = 0; i < numPks; i++)
          {
            sql.append("?");
            if (i < (numPks -1))
              sql.append(",");
          }
          sql.append("  ) \n");
        }
      }
      // Null coursePk case: searching across all courses of the user, so don't use course list
      else
        sql.append("  c.crsmain_pk1 in ( select crsmain_pk1 from course_users where users_pk1 = ? ) \n");

      sql.append(" or event_type = 'I' or ( event_type = 'P' and users_pk1 = ? ) )");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Binding follows the clause chosen above. The time goes at 1, then either the user for the
      // enrolment subquery or one position per course id, then the user for the personal test. For
      // example, two ids bind 1 time, 2-3 courses, 4 user; an empty or null list binds 1 time, 2
      // user, 3 user.
      int bindCount = 1;
      DbUtil.setCalendar(stmt, bindCount, _time);
      bindCount++;

      if (_coursePks == null || _coursePks.isEmpty())
      {
        Bb5Util.setId(stmt, bindCount, _userId);
        bindCount++;
      }
      // Bind coursePks as needed, might be one, might be none
      if (_coursePks != null)
      {
        // An empty list reaches this loop but binds nothing, so the positions still line up with
        // the subquery branch chosen above.
        for (Id crsPk : _coursePks)
        {
          Bb5Util.setId(stmt, bindCount, crsPk);
          bindCount++;
        }
      }

      // The last placeholder is always the owner in the personal-entry test.
      Bb5Util.setId(stmt, bindCount, _userId);

      return stmt;
    }
  }

  /**
   * Query to load a list of calendar entries modified since a given time.
   */
  private static class LoadModifiedSinceByUserQuery extends UnmarshallSelectQuery
  {
    Id _userId;
    Calendar _time;
    DbObjectMap _map;
    List<Id> _coursePks = null;
    // Create filtered map based on a subset of fields from CalendarEntry map.
    final String[] _fields = { "id", "Title", "CourseId", "Type", "modifiedDate" };

    /**
     * Field initializers run before this constructor body, so _fields is already set when the
     * filtered map is built. This constructor leaves _coursePks null.
     */
    public LoadModifiedSinceByUserQuery(Id userId, Calendar time)
    {
      _userId = userId;
      _time = time;
      _map = new FilteredDbObjectMap(CalendarEntryDbMap.MAP, _fields);
    }
    public LoadModifiedSinceByUserQuery(Id userId, Calendar time, List<Id> coursePks)
    {
      _userId = userId;
      _time = time;
      // Both constructors build the same filtered map; only the course list differs.
      _map = new FilteredDbObjectMap(CalendarEntryDbMap.MAP, _fields);
      _coursePks = coursePks;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The unmarshaller uses the same filtered map that supplies the select list, so the columns
      // it reads match those selected.
      return new DbBbObjectMapUnmarshaller(_map, "c"); //$NON-NLS-1$
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The select list holds only the filtered map's columns, under alias c.
      sql.append("select ").append(_map.getSelectColumnListSql("c"));
      // This builds the same condition and bind sequence as LoadModifiedSinceCountByUserQuery;
      // only the select list differs.
      sql.append(" from calendar c where c.dtmodified > ? and ( ");

      // Depending on coursePks list
      // if null (or empty coursePk list), then use the user's enrolled courses
      // if single entry, then clause has a single pk
      // if multiple coursePks, clause has multiple pks.
      if (_coursePks != null && !_coursePks.isEmpty())
      {
        int numPks = _coursePks.size();
        if (numPks == 1)
          sql.append(" c.crsmain_pk1 = ? ");
        else
        {
          sql.append(" c.crsmain_pk1 in ( ");
          for (int i = 0; i < numPks; i++)
          {
            sql.append("?");
            if (i < (numPks -1))
              sql.append(",");
          }
          sql.append("  ) \n");
        }
      }
      // Null coursePk case: searching across all courses of the user, so don't use course list
      else
        sql.append(" c.crsmain_pk1 in ( select crsmain_pk1 from course_users where users_pk1 = ? ) \n");

      // There is no ORDER BY, so rows come back in whatever order the database returns.
      sql.append(" or event_type = 'I' or ( event_type = 'P' and users_pk1 = ? ) )");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Same positions as the count query: the time, then either the user or the course ids, then
      // the user again.
      int bindCount = 1;
      DbUtil.setCalendar(stmt, bindCount, _time);
      bindCount++;

      if (_coursePks == null || _coursePks.isEmpty())
      {
        Bb5Util.setId(stmt, bindCount, _userId);
        bindCount++;
      }
      // Bind coursePks as needed, might be one, might be none
      if (_coursePks != null)
      {
        for (Id crsPk : _coursePks)
        {
          Bb5Util.setId(stmt, bindCount, crsPk);
          bindCount++;
        }
      }

      Bb5Util.setId(stmt, bindCount, _userId);

      return stmt;
    }
  }

}
