/*
 * Loads gradebook Outcome objects, each with its attempts and its outcome definition, through five
 * private SelectQuery subclasses that the public methods hand to the inherited loadObject or
 * loadList. Every query joins the outcome table to the definition table and outer-joins the
 * attempt table. The result set therefore holds one row per attempt, or a single row with empty
 * attempt columns for an outcome that has none. Each query's processRow folds those rows back into
 * Outcome objects, using three unmarshallers it creates on the first row. The public overloads
 * without a Connection pass null to the overload that takes one.
 */
package blackboard.persist.gradebook.impl;

import blackboard.base.ListFilter;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FilteredList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Db Persistence Manager for Outcome entities
 *
 */

@Deprecated
public class OutcomeDbLoaderImpl extends NewBaseDbLoader<Outcome> implements OutcomeDbLoader
{

  public Outcome loadById(Id id)
  throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * Runs LoadByIdQuery through the inherited loadObject, which receives the one Outcome that
   * processRow registers with addResult.
   */
  public Outcome loadById(Id id, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    LoadByIdQuery query = new LoadByIdQuery(id);
    Outcome outcome = super.loadObject(query, con);
    return outcome;
  }


  public List<Outcome> loadByOutcomeDefinitionId(Id outcomeDefinitionId)
  throws KeyNotFoundException, PersistenceException
  {
    return loadByOutcomeDefinitionId(outcomeDefinitionId, null);
  }

  /**
   * Unlike the other convenience methods, this one has no Connection overload and passes null
   * directly. With onlyStudent true, the query keeps only outcomes whose course user row has role
   * 'S'. With false, it builds the same query as loadByOutcomeDefinitionId.
   */
  public List<Outcome> loadByOutcomeDefinitionIdOnlyStudents(Id outcomeDefinitionId, boolean onlyStudent)
  throws KeyNotFoundException, PersistenceException
  {
	  LoadByOutcomeDefinitionIdQuery query = new LoadByOutcomeDefinitionIdQuery(outcomeDefinitionId ,onlyStudent);
   List<Outcome> outcomes = super.loadList(query, null);
   return outcomes;
  }
  
  /**
   * Returns every outcome for one definition, each with its attempts in attempt-date order. An
   * outcome with no attempts still appears because the attempt table is outer-joined.
   */
  public List<Outcome> loadByOutcomeDefinitionId(Id outcomeDefinitionId, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    LoadByOutcomeDefinitionIdQuery query = new LoadByOutcomeDefinitionIdQuery(outcomeDefinitionId);
    List<Outcome> outcomes = super.loadList(query, con);
    return outcomes;
  }

  public List<Outcome> loadByCourseUserId(Id courseUserId)
  throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseUserId(courseUserId, null);
  }

  /**
   * Returns all outcomes of one course user across definitions; the query merges repeated outcome
   * rows by outcome id.
   */
  public List<Outcome> loadByCourseUserId(Id courseUserId, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    LoadByCourseUserIdQuery query = new LoadByCourseUserIdQuery(courseUserId);
    List<Outcome> outcomes = super.loadList(query, con);
    return outcomes;
  }

  public Outcome loadByOutcomeDefinitionIdAndCourseUserId(
    Id outcomeDefinitionId,
    Id courseUserId)
  throws KeyNotFoundException, PersistenceException
  {
    return loadByOutcomeDefinitionIdAndCourseUserId(outcomeDefinitionId, courseUserId, null);
  }


  /**
   * Expects the pair to identify one outcome: processRow keeps only the outcome from the first row
   * and attaches every row's attempt to it.
   */
  public Outcome loadByOutcomeDefinitionIdAndCourseUserId(
    Id outcomeDefinitionId,
    Id courseUserId,
    Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    LoadByOutcomeDefinitionIdAndCourseUserIdQuery query = new LoadByOutcomeDefinitionIdAndCourseUserIdQuery(outcomeDefinitionId, courseUserId);
    Outcome outcome = super.loadObject(query, con);
    return outcome;
  }


  public List<Outcome> loadByOutcomeDefinitionIdsAndCourseUserIds(
    List<Id> outcomeDefinitionIds,
    List<Id> courseUserIds)
  throws PersistenceException
  {
    return loadByOutcomeDefinitionIdsAndCourseUserIds(
      outcomeDefinitionIds,
      courseUserIds,
      null);
  }


  /**
   * Runs one database query per definition id, then filters the combined list in memory by course
   * membership instead of putting the user ids into SQL. An empty definition list returns an empty
   * list without querying. A definition id listed twice is queried twice, so its outcomes appear
   * twice. Example: definitions [D1, D2] and users [U1] give two queries, and only outcomes whose
   * course membership id is U1 survive the filter.
   */
  public List<Outcome> loadByOutcomeDefinitionIdsAndCourseUserIds(
    List<Id> outcomeDefinitionIds,
    List<Id> courseUserIds,
    Connection con)
  throws PersistenceException
  {
    List<Outcome> outcomes;
    List<Outcome> filteredOutcomes;
    ListFilter filter;

    //Query for matching outcome definition ids only
    outcomes = new ArrayList<Outcome>();

    // Each iteration builds a fresh query object because its outcome map and unmarshallers hold
    // state for a single result set.
    int iMax = outcomeDefinitionIds.size();
    for (int i = 0; i < iMax; i++) {

      LoadByOutcomeDefinitionIdQuery query = new LoadByOutcomeDefinitionIdQuery(outcomeDefinitionIds.get(i));
      outcomes.addAll(super.loadList(query, con));
    }

    // Filter the result outcomes according to the course users ids specified
    final Set<Id> courseMembershipIds = new HashSet<Id>(courseUserIds);
    // The anonymous filter reads the set built just above, which makes each membership test a hash
    // lookup and makes duplicate user ids harmless. A null user list throws NullPointerException
    // in the HashSet constructor.
    filter = new ListFilter()
    {
      @Override
      protected boolean passesFilter(Object element)
      {
        // The cast holds because the list being filtered was filled only from loadList calls typed
        // to Outcome.
        return (courseMembershipIds.contains(((Outcome)element).getCourseMembershipId()));
      }
    };

    FilteredList<Outcome> filteredList = new FilteredList<Outcome>(outcomes, filter);
    filteredOutcomes = filteredList.apply();

    return filteredOutcomes;
  }

   
   
   /**
    * Passes a null connection to loadList. The category filter id may be unset, and then the query
    * filters by course alone. An unset courseId makes the query constructor throw
    * IllegalArgumentException.
    */
   public List<Outcome> loadByCategoryFilterIdAndCourseId (Id categoryFilterId , Id courseId ) throws PersistenceException
   {   
       LoadByCategoryFilterIdAndCourseId query = new LoadByCategoryFilterIdAndCourseId(categoryFilterId , courseId);
       List<Outcome> outcomes = super.loadList(query, null);
       return outcomes;
   }
   
  /**
   * Fetches one outcome by primary key, joined to its definition and outer-joined to its attempts.
   */
  private static class LoadByIdQuery extends SelectQuery
  {
    Id _id = null;
    Outcome _outcome = null;

    /**
     * Created lazily on the first row because init needs the live ResultSet; later rows of the
     * same query reuse them.
     */
    DbBbObjectMapUnmarshaller _outcomeUnmarshaller;
    DbBbObjectMapUnmarshaller _attemptUnmarshaller;
    DbBbObjectMapUnmarshaller _outcomeDefinitionUnmarshaller;

    public LoadByIdQuery(Id id)
    {
      _id = id;
    }

    protected Statement prepareStatement(java.sql.Connection con)
    throws java.sql.SQLException
    {
      StringBuilder sqlColumns = new StringBuilder();
      sqlColumns.append(OutcomeDbMap.MAP.getSelectColumnListSql("O") + ", ");
      sqlColumns.append(OutcomeDefinitionDbMap.MAP.getSelectColumnListSql("OD") + ", ");
      sqlColumns.append(AttemptDbMap.MAP.getSelectColumnListSql("A"));

      StringBuilder sqlTables = new StringBuilder();
      StringBuilder sql = new StringBuilder();
      sqlTables.append(OutcomeDefinitionDbMap.MAP.getTableName() + " OD, ");
      sqlTables.append(OutcomeDbMap.MAP.getTableName() + " O");
      sqlTables.append( " left join ");
      sqlTables.append(AttemptDbMap.MAP.getTableName() + " A");
      // The left join keeps the outcome even when it has no attempts. That row's attempt columns
      // are empty, and the null check in processRow skips it.
      sqlTables.append( " on (O.pk1 = A.gradebook_grade_pk1) ");
      sql.append("select " + sqlColumns.toString());
      sql.append(" from " + sqlTables.toString());
      sql.append(" where O.pk1 = ? ");
      sql.append(" and O.gradebook_main_pk1= OD.pk1");
      // Ordering by attempt date makes addAttempt receive attempts in ascending date order.
      sql.append(" order by A.attempt_date");
      java.sql.PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);
      return stmt;
    }

    protected void processRow(ResultSet rst)
      throws SQLException, PersistenceException
    {
      if (null == _outcomeDefinitionUnmarshaller)
      {
        _outcomeDefinitionUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionDbMap.MAP, "OD");
        _outcomeDefinitionUnmarshaller.init(getContainer(), rst);
      }
      if (null == _outcomeUnmarshaller)
      {
        _outcomeUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDbMap.MAP, "O");
        _outcomeUnmarshaller.init(getContainer(), rst);
      }
      if (null == _attemptUnmarshaller)
      {
        _attemptUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptDbMap.MAP, "A");
        _attemptUnmarshaller.init(getContainer(), rst);
      }

      // The key matches one outcome, so every row repeats the same outcome columns. Only the first
      // row's copy is unmarshalled and registered; later rows contribute their attempt.
      if (null == _outcome)
      {
        _outcome = (Outcome)_outcomeUnmarshaller.unmarshall();

        addResult(_outcome);
      }

      Attempt attempt = (Attempt) _attemptUnmarshaller.unmarshall();
      if (null != attempt)
      {
        _outcome.addAttempt(attempt);
      }

      // The definition columns appear on every row, so addOutcomeDefinition is called once per row
      // with the same definition data.
      OutcomeDefinition outcomeDef = (OutcomeDefinition)_outcomeDefinitionUnmarshaller.unmarshall();
      if (null != outcomeDef)
      {
        _outcome.addOutcomeDefinition(outcomeDef);
      }

    }
  }


  /**
   * Loads all outcomes of one definition. Rows are ordered by attempt date rather than by outcome,
   * so rows of different outcomes interleave, and a map keyed by outcome id ties each row back to
   * its outcome.
   */
  private static class LoadByOutcomeDefinitionIdQuery extends SelectQuery
  {
    Id _outcomeDefinitionId = null;
    /**
     * Holds the first Outcome object seen for each id; copies unmarshalled from later rows are
     * discarded.
     */
    Map<Id,Outcome> _outcomeMap = null;
    boolean _onlyStudents = false;

    DbBbObjectMapUnmarshaller _outcomeUnmarshaller;
    DbBbObjectMapUnmarshaller _attemptUnmarshaller;
    DbBbObjectMapUnmarshaller _outcomeDefinitionUnmarshaller;

    public LoadByOutcomeDefinitionIdQuery(Id outcomeDefinitionId)
    {
      _outcomeDefinitionId = outcomeDefinitionId;
      _outcomeMap = new HashMap<Id,Outcome>();
    }

    /**
     * onlyStudents adds a join to course_users and a role condition. The single-argument
     * constructor leaves it false.
     */
    public LoadByOutcomeDefinitionIdQuery(Id outcomeDefinitionId,boolean onlyStudents)
    {
      _outcomeDefinitionId = outcomeDefinitionId;
      _outcomeMap = new HashMap<Id,Outcome>();
      _onlyStudents = onlyStudents;
    }

    protected Statement prepareStatement(java.sql.Connection con)
    throws java.sql.SQLException
    {
      StringBuilder sqlColumns = new StringBuilder();
      sqlColumns.append(OutcomeDbMap.MAP.getSelectColumnListSql("O") + ", ");
      sqlColumns.append(OutcomeDefinitionDbMap.MAP.getSelectColumnListSql("OD") + ", ");
      sqlColumns.append(AttemptDbMap.MAP.getSelectColumnListSql("A"));

      StringBuilder sqlTables = new StringBuilder();
      StringBuilder sql = new StringBuilder();
      sqlTables.append(OutcomeDefinitionDbMap.MAP.getTableName() + " OD, ");
      sqlTables.append(OutcomeDbMap.MAP.getTableName() + " O");
      sqlTables.append( " left join ");
      sqlTables.append(AttemptDbMap.MAP.getTableName() + " A");
      sqlTables.append( " on (O.pk1 = A.gradebook_grade_pk1) ");
      sql.append("select " + sqlColumns.toString());
      sql.append(" from " + sqlTables.toString());
      // The join is appended after the attempt join's ON clause, and the matching role condition
      // is added to the WHERE clause below.
      if(_onlyStudents){
    	  sql.append( " inner join course_users cu on ");
    	  sql.append(" O.course_users_pk1 = cu.pk1  ");
      }
      sql.append(" where O.gradebook_main_pk1 = ? ");
      sql.append(" and O.gradebook_main_pk1= OD.pk1 ");
      
      if(_onlyStudents){
    	  sql.append(" and cu.role = 'S' ");
      }
      sql.append(" order by A.attempt_date");
      // Logs the statement text at debug level; the id is bound as a parameter afterwards, so it
      // does not appear in the log.
      LogServiceFactory.getInstance().logDebug("The sql generated in LoadByOutcomeDefinitionIdQuery is =" + sql.toString());
      java.sql.PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _outcomeDefinitionId);
      return stmt;
    }

    protected void processRow(ResultSet rst)
      throws SQLException, PersistenceException
    {

      if (null == _outcomeDefinitionUnmarshaller)
      {
        _outcomeDefinitionUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionDbMap.MAP, "OD");
        _outcomeDefinitionUnmarshaller.init(getContainer(), rst);
      }
      if (null == _outcomeUnmarshaller)
      {
        _outcomeUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDbMap.MAP, "O");
        _outcomeUnmarshaller.init(getContainer(), rst);
      }
      if (null == _attemptUnmarshaller)
      {
        _attemptUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptDbMap.MAP, "A");
        _attemptUnmarshaller.init(getContainer(), rst);
      }

      // Example: rows (O1,A1), (O2,A2), (O1,A3) register O1 and then O2. The third row's O1 object
      // is a duplicate and is dropped, while A3 reaches the stored O1 through the map.
      Outcome outcome = (Outcome)_outcomeUnmarshaller.unmarshall();
      if (!_outcomeMap.containsKey(outcome.getId()))
      {
        _outcomeMap.put(outcome.getId(), outcome);
        addResult(outcome);
      }

      Attempt attempt = (Attempt) _attemptUnmarshaller.unmarshall();
      if (null != attempt)
      {
        // Attempts are routed by their own outcome id rather than by the object unmarshalled on
        // this row, so they land on the stored instance.
        _outcomeMap.get(attempt.getOutcomeId()).addAttempt(attempt);
      }

      OutcomeDefinition outcomeDef = (OutcomeDefinition)_outcomeDefinitionUnmarshaller.unmarshall();
      if (null != outcomeDef)
      {
        // A row with an attempt is routed to the stored outcome through the map. A row without one
        // can only come from an outcome that has no attempts. The outer join yields that as the
        // outcome's only row, so the outcome just unmarshalled is the one stored in the map.
        if (attempt != null)
        {
          _outcomeMap.get(attempt.getOutcomeId()).addOutcomeDefinition(outcomeDef);
        }
        else
        {
          outcome.addOutcomeDefinition(outcomeDef);

        }
      }
    }
  }


  /**
   * Loads every outcome of one course user across all definitions. It merges interleaved rows
   * through an outcome map, as the definition query does.
   */
  private static class LoadByCourseUserIdQuery extends SelectQuery
  {
    Id _courseUserId = null;
    Map<Id, Outcome> _outcomeMap = null;

    DbBbObjectMapUnmarshaller _outcomeUnmarshaller;
    DbBbObjectMapUnmarshaller _attemptUnmarshaller;
    DbBbObjectMapUnmarshaller _outcomeDefinitionUnmarshaller;

    public LoadByCourseUserIdQuery(Id courseUserId)
    {
      _courseUserId = courseUserId;
      _outcomeMap = new HashMap<Id, Outcome>();
    }

    protected Statement prepareStatement(java.sql.Connection con)
    throws java.sql.SQLException
    {
      StringBuilder sqlColumns = new StringBuilder();
      sqlColumns.append(OutcomeDefinitionDbMap.MAP.getSelectColumnListSql("OD") + ", ");
      sqlColumns.append(OutcomeDbMap.MAP.getSelectColumnListSql("O") + ", ");
      sqlColumns.append(AttemptDbMap.MAP.getSelectColumnListSql("A"));

      StringBuilder sqlTables = new StringBuilder();
      StringBuilder sql = new StringBuilder();
      sqlTables.append(OutcomeDefinitionDbMap.MAP.getTableName() + " OD, ");
      sqlTables.append(OutcomeDbMap.MAP.getTableName() + " O");
      sqlTables.append(" left join ");
      sqlTables.append(AttemptDbMap.MAP.getTableName() + " A");
      sqlTables.append( " on (O.pk1 = A.gradebook_grade_pk1) ");
      sql.append("select " + sqlColumns.toString());
      sql.append(" from " + sqlTables.toString());
      sql.append(" where O.course_users_pk1 = ? ");
      sql.append(" and O.gradebook_main_pk1= OD.pk1");
      sql.append(" order by A.attempt_date");
      LogServiceFactory.getInstance().logDebug("The sql generated in LoadByCourseUserIdQuery is =" + sql.toString());
      java.sql.PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _courseUserId);
      return stmt;
    }

    protected void processRow(ResultSet rst)
      throws SQLException, PersistenceException
    {
      if (null == _outcomeDefinitionUnmarshaller)
      {
        _outcomeDefinitionUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionDbMap.MAP, "OD");
        _outcomeDefinitionUnmarshaller.init(getContainer(), rst);
      }
      if (null == _outcomeUnmarshaller)
      {
        _outcomeUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDbMap.MAP, "O");
        _outcomeUnmarshaller.init(getContainer(), rst);
      }
      if (null == _attemptUnmarshaller)
      {
        _attemptUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptDbMap.MAP, "A");
        _attemptUnmarshaller.init(getContainer(), rst);
      }

      // For a repeated id, the fresh copy is replaced by the stored instance, so the attempt and
      // definition below always go to the outcome already returned.
      Outcome outcome = (Outcome)_outcomeUnmarshaller.unmarshall();
      if (!_outcomeMap.containsKey(outcome.getId()))
      {
        _outcomeMap.put(outcome.getId(), outcome);

        addResult(outcome);
      }
      else
      {
        outcome = _outcomeMap.get(outcome.getId());
      }

      Attempt attempt = (Attempt) _attemptUnmarshaller.unmarshall();
      if (null != attempt)
      {
        outcome.addAttempt(attempt);
      }

      OutcomeDefinition outcomeDef = (OutcomeDefinition)_outcomeDefinitionUnmarshaller.unmarshall();
      if (null != outcomeDef)
      {
        outcome.addOutcomeDefinition(outcomeDef);
      }

    }
  }


  /**
   * Loads the outcome of one definition for one course user. It relies on every returned row
   * belonging to the same outcome.
   */
  private static class LoadByOutcomeDefinitionIdAndCourseUserIdQuery extends SelectQuery
  {
    Id _outcomeDefinitionId = null;
    Id _courseUserId = null;
    Outcome _outcome = null;

    DbBbObjectMapUnmarshaller _outcomeUnmarshaller;
    DbBbObjectMapUnmarshaller _attemptUnmarshaller;
    DbBbObjectMapUnmarshaller _outcomeDefinitionUnmarshaller;

    public LoadByOutcomeDefinitionIdAndCourseUserIdQuery(Id outcomeDefinitionId, Id courseUserId)
    {
      _outcomeDefinitionId = outcomeDefinitionId;
      _courseUserId = courseUserId;
    }

    protected Statement prepareStatement(java.sql.Connection con)
    throws java.sql.SQLException
    {
      StringBuilder sqlColumns = new StringBuilder();
      sqlColumns.append(OutcomeDefinitionDbMap.MAP.getSelectColumnListSql("OD") + ", ");
      sqlColumns.append(OutcomeDbMap.MAP.getSelectColumnListSql("O") + ", ");
      sqlColumns.append(AttemptDbMap.MAP.getSelectColumnListSql("A"));

      StringBuilder sqlTables = new StringBuilder();
      StringBuilder sql = new StringBuilder();
      sqlTables.append(OutcomeDefinitionDbMap.MAP.getTableName() + " OD, ");
      sqlTables.append(OutcomeDbMap.MAP.getTableName() + " O");
      sqlTables.append( " left join ");
      sqlTables.append(AttemptDbMap.MAP.getTableName() + " A");
      sqlTables.append(" on (O.pk1 = A.gradebook_grade_pk1) ");
      sql.append("select " + sqlColumns.toString());
      sql.append(" from " + sqlTables.toString());
      sql.append(" where O.gradebook_main_pk1 = ? and ");
      sql.append("       O.course_users_pk1 = ? ");
      sql.append(" and O.gradebook_main_pk1= OD.pk1");
      sql.append(" order by A.attempt_date");
      LogServiceFactory.getInstance().logDebug("The sql generated in LoadByOutcomeDefinitionIdAndCourseUserIdQuery is =" + sql.toString());
      java.sql.PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Parameter indexes follow the placeholder order in the WHERE clause: definition id first,
      // course user id second.
      Bb5Util.setId(stmt, 1, _outcomeDefinitionId);
      Bb5Util.setId(stmt, 2, _courseUserId);
      return stmt;
    }

    protected void processRow(ResultSet rst)
      throws SQLException, PersistenceException
    {

      if (null == _outcomeDefinitionUnmarshaller)
      {
        _outcomeDefinitionUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionDbMap.MAP, "OD");
        _outcomeDefinitionUnmarshaller.init(getContainer(), rst);
      }
      if (null == _outcomeUnmarshaller)
      {
        _outcomeUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDbMap.MAP, "O");
        _outcomeUnmarshaller.init(getContainer(), rst);
      }
      if (null == _attemptUnmarshaller)
      {
        _attemptUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptDbMap.MAP, "A");
        _attemptUnmarshaller.init(getContainer(), rst);
      }

      // Only the first row creates and registers the outcome, and every row's attempt is attached
      // to it. This is correct only while all rows belong to one outcome.
      if (null == _outcome)
      {

        _outcome = (Outcome)_outcomeUnmarshaller.unmarshall();

        addResult(_outcome);
      }

      Attempt attempt = (Attempt) _attemptUnmarshaller.unmarshall();
      if (null != attempt)
      {
        _outcome.addAttempt(attempt);
      }

      OutcomeDefinition outcomeDef = (OutcomeDefinition)_outcomeDefinitionUnmarshaller.unmarshall();
      if (null != outcomeDef)
      {
        _outcome.addOutcomeDefinition(outcomeDef);
      }

    }
  }


  /**
   * Loads every outcome of a course, optionally limited to definitions of one gradebook type. Each
   * outcome carries at most the one attempt chosen by its definition's aggregation model.
   */
  private static class LoadByCategoryFilterIdAndCourseId extends SelectQuery
  {

    private static final String ATTEMPT_TABLE        = "A";
    private static final String OUTCOME_TABLE        = "O";
    private static final String OUTCOMEDEFINITION_TABLE = "OD";
    /**
     * These aliases prefix both the SQL and the unmarshallers' column names. The SQL writes the
     * definition alias as OUTCOME_TABLE + "D", so that expression must stay equal to
     * OUTCOMEDEFINITION_TABLE.
     */
    private static final String COURSE_USERS_TABLE   = "C";

    private Id _categoryFilterId = null;
    private Id _courseId = null;

    DbBbObjectMapUnmarshaller _outcomeUnmarshaller;
    DbBbObjectMapUnmarshaller _attemptUnmarshaller;
    DbBbObjectMapUnmarshaller _outcomeDefinitionUnmarshaller;

    /**
     * A null courseId throws NullPointerException here, and an unset one throws
     * IllegalArgumentException. categoryFilterId is not checked, but prepareStatement calls isSet
     * on it, so it must not be null.
     */
    public LoadByCategoryFilterIdAndCourseId(Id categoryFilterId, Id courseId)
    {
      if (!courseId.isSet())
      {
        throw new IllegalArgumentException("courseId must be set");
      }

      _categoryFilterId = categoryFilterId;
      _courseId = courseId;
    }

    protected Statement prepareStatement(java.sql.Connection con)
    throws java.sql.SQLException
    {
      StringBuilder sqlColumns = new StringBuilder();
      sqlColumns.append(OutcomeDefinitionDbMap.MAP.getSelectColumnListSql(OUTCOMEDEFINITION_TABLE));
      sqlColumns.append(", ");
      sqlColumns.append(OutcomeDbMap.MAP.getSelectColumnListSql(OUTCOME_TABLE));
      sqlColumns.append(", ");
      sqlColumns.append(AttemptDbMap.MAP.getSelectColumnListSql(ATTEMPT_TABLE));

      StringBuilder sqlTables = new StringBuilder();
      StringBuilder sql = new StringBuilder();
      sqlTables.append(OutcomeDbMap.MAP.getTableName() + " " + OUTCOME_TABLE);
      sqlTables.append( ", course_users " + COURSE_USERS_TABLE);
      sqlTables.append( ", " + AttemptDbMap.MAP.getTableName() + " " + ATTEMPT_TABLE);
      sqlTables.append( ",");
      sqlTables.append( " gradebook_main  " + OUTCOME_TABLE + "D");

      sql.append("SELECT " + sqlColumns.toString());
      sql.append(" FROM ");
      sql.append(OutcomeDbMap.MAP.getTableName() + " " + OUTCOME_TABLE);
      // Course users are joined through the outcome's course_users_pk1. The WHERE condition on
      // crsmain_pk1 then keeps only rows whose course user belongs to the requested course.
      sql.append(" inner join gradebook_main  " + OUTCOME_TABLE + "D on " + OUTCOME_TABLE + ".gradebook_main_pk1 = " + OUTCOME_TABLE + "D.pk1 ");
      sql.append(" left join course_users " + COURSE_USERS_TABLE + " on " + OUTCOME_TABLE + ".course_users_pk1 = " + COURSE_USERS_TABLE + ".pk1 ");
      sql.append(" left join " + AttemptDbMap.MAP.getTableName() + " " + ATTEMPT_TABLE +  " on " + ATTEMPT_TABLE + ".gradebook_grade_pk1 = " + OUTCOME_TABLE + ".pk1 ");
      // The extra join condition admits only the attempt whose pk the CASE picks from the outcome
      // row. AGGREGATION_MODEL 1 uses last_attempt_pk1. Value 2 uses highest_attempt_pk1 and value
      // 3 uses lowest_attempt_pk1, each falling back to last_attempt_pk1 when null. Value 4 uses
      // first_attempt_pk1, and any other value uses last_attempt_pk1. Example: model 2 with a null
      // highest_attempt_pk1 joins the last attempt.
      sql.append(" AND A.PK1 =  case " + OUTCOME_TABLE + "D.AGGREGATION_MODEL");
      sql.append(" when 1 then " + OUTCOME_TABLE + ".last_attempt_pk1 ");
      sql.append(" when 2 then case when " + OUTCOME_TABLE +".highest_attempt_pk1  is null then " + OUTCOME_TABLE  + ".last_attempt_pk1 else " + OUTCOME_TABLE  + ".highest_attempt_pk1 end");
      sql.append(" when 3 then case when " + OUTCOME_TABLE + ".lowest_attempt_pk1   is null then " + OUTCOME_TABLE  + ".last_attempt_pk1 else " + OUTCOME_TABLE  + ".lowest_attempt_pk1 end");
      sql.append(" when 4 then " + OUTCOME_TABLE + ".first_attempt_pk1 ");
      sql.append(" else " + OUTCOME_TABLE + ".last_attempt_pk1 ");
      sql.append(" end ");
      sql.append(" WHERE ");
      // The type condition and its placeholder are emitted only when the category filter id is
      // set, so the statement has one or two parameters.
      if (_categoryFilterId.isSet())
      {
        sql.append(OUTCOME_TABLE + "D.gradebook_type_pk1 = ? AND ");
      }
      sql.append(COURSE_USERS_TABLE + ".crsmain_pk1 = ?");
      sql.append(" ORDER BY " + ATTEMPT_TABLE + ".attempt_date");

      LogServiceFactory.getInstance().logDebug("The sql generated in LoadByCategoryFilterIdAndCourseId is =" + sql.toString());
      java.sql.PreparedStatement stmt = con.prepareStatement(sql.toString());

      // columnNum tracks the next placeholder, which keeps the binding aligned with the
      // conditional SQL. With a filter, the type id is bound at 1 and the course id at 2; without
      // one, the course id is bound at 1.
      int columnNum = 1;

      if (_categoryFilterId.isSet())
      {
        Bb5Util.setId(stmt, columnNum, _categoryFilterId);
        columnNum++;
      }
      // The constructor has already rejected an unset course id, so this branch is always taken.
      if (_courseId.isSet())
      {
        Bb5Util.setId(stmt, columnNum, _courseId);
      }

      return stmt;
    }

    /**
     * Unlike the other queries, this one keeps no outcome map and registers every unmarshalled
     * outcome directly. It relies on the attempt join being limited to a single attempt pk per
     * outcome, so an outcome does not repeat across rows.
     */
    protected void processRow(ResultSet rst)
        throws SQLException, PersistenceException
    {

      if (null == _outcomeDefinitionUnmarshaller)
      {
         _outcomeDefinitionUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionDbMap.MAP, OUTCOMEDEFINITION_TABLE);
         _outcomeDefinitionUnmarshaller.init(getContainer(), rst);
      }
      if (null == _outcomeUnmarshaller)
      {
         _outcomeUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDbMap.MAP, OUTCOME_TABLE);
         _outcomeUnmarshaller.init(getContainer(), rst);
      }
      if (null == _attemptUnmarshaller)
      {
         _attemptUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptDbMap.MAP, ATTEMPT_TABLE);
         _attemptUnmarshaller.init(getContainer(), rst);
      }


      Outcome outcome;

      outcome = (Outcome)_outcomeUnmarshaller.unmarshall();

      LogServiceFactory.getInstance().logDebug("In outcomedbloaderimpl, adding outcomeID=" + outcome.getId().toExternalString());

      addResult(outcome);

      // An outcome whose selected attempt pk finds no attempt row arrives with empty attempt
      // columns, and the null check leaves it without attempts.
      Attempt attempt = (Attempt) _attemptUnmarshaller.unmarshall();
      if (null != attempt)
      {
         LogServiceFactory.getInstance().logDebug("In outcomedbloaderimpl, adding attemptID=" + attempt.getId().toExternalString());
         outcome.addAttempt(attempt);
      }

      OutcomeDefinition outcomeDef = (OutcomeDefinition)_outcomeDefinitionUnmarshaller.unmarshall();
      if (null != outcomeDef)
      {
         LogServiceFactory.getInstance().logDebug("In outcomedbloaderimpl, adding outcomedefID=" + outcomeDef.getId().toExternalString());
         outcome.addOutcomeDefinition(outcomeDef);
      }

    }


  }


}
