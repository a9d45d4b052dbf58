/*
 * Loads gradebook grade rows and related attempt data by course, item, student or set of ids, and
 * returns them as GradeWithAttemptScore objects, as maps keyed by grade or course id, as counts or
 * as yes/no answers. Three query styles appear: criteria queries over the mapped grade object,
 * named external queries, and literal SQL run through JdbcQueryHelper. The external queries'
 * result handlers fill a list or map declared outside the handler, and the method returns that
 * collection after the run. Several loaders choose between the full grade mapping and a shared
 * clone without the comment and feedback mappings. Several external queries bind the user of the
 * current request context as grader_user_id.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Read-only data access for grade rows built on SimpleDAO, whose default mapping is registered
 * under the name "Grade". Most methods build a fresh query per call. The only state shared between
 * calls is the singleton and the lazily built comment-free map.
 */
public class GradeDAO extends SimpleDAO<GradeWithAttemptScore>
{
  /**
   * The default grade mapping with the comment and feedback mappings removed. Built lazily from a clone of the
   * default map so the shared map is left unchanged.
   */
  private static DbObjectMap ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS = null;
  /**
   * Initial capacity only for the result lists; lists still grow past 100 entries as rows arrive.
   */
  private static final int INITIAL_NEW_LIST_SIZE = 100;
  /**
   * Shared instance handed out by get(); the public constructor still lets callers create separate
   * instances that reuse the same static comment-free map.
   */
  private static final GradeDAO INSTANCE = new GradeDAO();
  public GradeDAO()
  {
    super(GradeWithAttemptScore.class, "Grade");
  }

  /**
   * Returns the eagerly created singleton, so every caller of get() shares one DAO and its default
   * DAOSupport.
   */
  public static GradeDAO get()
  {
    return INSTANCE;
  }

  /**
   * Retrieves the map with the comments based on the flag. If the map is already loaded, then it will
   * give the stored value else it fetches map.
   */
  private DAOSupport<GradeWithAttemptScore> getGradeWithAttemptScoreDAOSupport(boolean isIncludeAllCommentsAndFeedback)
  {
    // With comments requested, the default DAOSupport and its full map are returned unchanged, so
    // no clone is made.
    if(isIncludeAllCommentsAndFeedback)
    {
      return getDAOSupport();
    }

    // The stripped map is built only on the first call that asks for no comments and is reused
    // afterwards; each call still wraps it in a new DAOSupport.
    if(ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS == null)
    {
      // We clone the map so we don't change the main/shared/default map.
      DbObjectMap map = (DbObjectMap)getDAOSupport().getMap().clone();
      // Removing these four mappings keeps instructor comments, student feedback and attempt
      // feedback out of the selected columns and leaves them unset on the unmarshalled grades.
      map.removeMapping("instructorComments");
      map.removeMapping("studentFeedbackComment");
      map.removeMapping("attemptFeedback");
      map.removeMapping("attemptFeedbackPublic");
      ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS = map;
    }
    return new DAOSupport<GradeWithAttemptScore>(ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS);
  }

  /**
   * Uses the default map, comments and feedback included, and filters only on the item, so every
   * grade row of that item comes back whatever its version.
   */
  public List<GradeWithAttemptScore> getAllGradesByGrabableItem(Id gradableItemId)
    throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("gradableItemId", gradableItemId));
    return getDAOSupport().loadList(q);
  }

  /**
   * A version of 0 is passed on, which skips the version filter in the three-argument overload and
   * loads all grades of the item.
   */
  public List<GradeWithAttemptScore> getGradeBookGradesForItem(Id gradableItemId, boolean showComments)
      throws PersistenceRuntimeException
  {
    return getGradeBookGradesForItem(gradableItemId, showComments, 0L);
  }

  /**
   * The query is built on the map chosen by showComments; any positive version adds a strict
   * greater-than filter, so a caller passing the last version it saw gets only rows changed after
   * it.
   */
  public List<GradeWithAttemptScore> getGradeBookGradesForItem(Id gradableItemId, boolean showComments, long version)
    throws PersistenceRuntimeException
  {
    DbObjectMap map = null;

    final DAOSupport<GradeWithAttemptScore> daoSupportWithOUTComments = getGradeWithAttemptScoreDAOSupport(showComments);
    map = daoSupportWithOUTComments.getMap(); 
    SimpleSelectQuery q = new SimpleSelectQuery(map);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("gradableItemId", gradableItemId));

    if (version > 0)
    {
      crit.add(activityBuilder.greaterThan("version", version));
    }

    return getDAOSupport().loadList(q);
  }

  /**
   * Retrieves the grades of the gradebook modified after the given version; a zero version loads all grades.
   */
  @SuppressWarnings("unchecked")
  public List<GradeWithAttemptScore> getAllGradesForGradeBook(Id bookId, long version, boolean includeReadyToPost) throws PersistenceRuntimeException
  {
    // A zero version means no earlier snapshot, so the full load runs with no grading period
    // filter; any other value runs the modified-grades query instead.
    if (version == 0)
    {
      return getAllGradesForGradeBook(bookId, null, includeReadyToPost);
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "gradebook2/gradebook/gradebook.get_modified_grades");
    query.setValue("course_id", bookId);
    query.setValue("version", version);
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId() );
    
    // Adding the comment-free map lets the query's unmarshaller build each grade from the mapped
    // columns without comment or feedback fields.
    query.addMap(getGradeWithAttemptScoreDAOSupport(false).getMap());

    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<GradeWithAttemptScore>(INITIAL_NEW_LIST_SIZE);

    // The handler reads every row into listOfGrades, which the method returns once the run
    // finishes.
    query.setResultHandler(new ResultHandler()
    {
      @SuppressWarnings("unchecked")
      public List processResults(SelectQuery qry, ResultSet rst) throws SQLException, PersistenceException
      {
        DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();

        while (rst.next())
        {
          GradeWithAttemptScore grade = (GradeWithAttemptScore)um.unmarshall();
          // can_grade is not part of the grade mapping, so it is read from its own column for each
          // row after unmarshalling.
          grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));

          listOfGrades.add(grade);
        }

        return Arrays.asList(listOfGrades.toArray());
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // Checked persistence failures are rethrown unchecked so the method can keep its
      // PersistenceRuntimeException signature.
      throw new PersistenceRuntimeException(e);
    }

    return listOfGrades;
  }

  /**
   * Delegates with forComputedGradeRefresh false, so grades are not limited to those needing a
   * calculated grade update.
   */
  public List<GradeWithAttemptScore> getAllGradesForGradeBook(final Id bookId, final Id gradingPeriodId, final boolean includeReadyToPost)
    throws PersistenceRuntimeException
  {
    return this.getAllGradesForGradeBook(bookId, gradingPeriodId, false, includeReadyToPost);
  }

  /**
   * Loads grades of the whole book with no grading period, limited through
   * onlyIfNeedsCalcGradeUpdate, and without the ready-to-post column.
   */
  public List<GradeWithAttemptScore> getGradesForCalculatedGradesRefresh(Id bookId) throws PersistenceRuntimeException
  {
    return this.getAllGradesForGradeBook(bookId, null, true, false);
  }

  /**
   * Retrieves all grades of the gradebook, reading the columns of each row directly.
   *
   * Note: If grading period is set, then this method will query only the grades with the given grading period.
   */
  @SuppressWarnings("unchecked")
  public List<GradeWithAttemptScore> getAllGradesForGradeBook(final Id bookId, final Id gradingPeriodId,
                                                              final boolean forComputedGradeRefresh, final boolean includeReadyToPost)
    throws PersistenceRuntimeException
  {
    // The named query returns a fixed column order that the handler reads by position, so the SQL
    // and the index list below must change together.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "gradebook2/gradebook/gradebook.get_all_grades");

    query.setValue("course_id", bookId);

    // An invalid or null grading period id switches the period filter off instead of binding a
    // value, so the query then covers all periods.
    if (Id.isValid(gradingPeriodId))
    {
      query.setVariable("with_grading_period", true);
      query.setValue("grading_period_id", gradingPeriodId);
    }
    else
    {
      query.setVariable("with_grading_period", false);
    }
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId() );
    // These two flags are template variables rather than bound values; include_ready_to_post also
    // adds a column, which shifts the position of the performance code read below.
    query.setVariable("onlyIfNeedsCalcGradeUpdate", forComputedGradeRefresh);
    query.setVariable("include_ready_to_post", includeReadyToPost);
    
    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<GradeWithAttemptScore>(INITIAL_NEW_LIST_SIZE);

    query.setResultHandler(new ResultHandler()
    {
      // Builds each grade field by field instead of through a mapping; bookId comes from the
      // method argument since the rows carry no book column.
      public List processResults(SelectQuery query, ResultSet rst)
      {
        JdbcQueryHelper getAllGrades = new JdbcQueryHelper(rst);

        while( getAllGrades.next())
        {
          GradeWithAttemptScore grade = new GradeWithAttemptScore();
          grade.setBookPk1(bookId);
          grade.setId(getAllGrades.getId(1, GradeWithAttemptScore.DATA_TYPE));
          grade.setGradableItemId(getAllGrades.getId(2, GradableItem.DATA_TYPE));
          grade.setGradingPeriod(getAllGrades.getId(3, GradingPeriod.DATA_TYPE));
          grade.setCourseUserId(getAllGrades.getId(4, CourseUserInformation.DATA_TYPE));
          grade.setAttemptId(getAllGrades.getId(5, AttemptDetail.DATA_TYPE));
          grade.setStatus(getAllGrades.getString(6));
          grade.setAttemptStatus(getAllGrades.getInt(7));
          grade.setAttemptScore( getAllGrades.getDouble(8));
          grade.setAttemptGrade(getAllGrades.getString(9));
          grade.setLastAttemptDate(getAllGrades.getCalendar(10));
          grade.setAttemptLastGradedDate(getAllGrades.getCalendar(11));
          grade.setManualScore( getAllGrades.getDouble(12));
          grade.setManualGrade(getAllGrades.getString(13));
          grade.setOverrideDate(getAllGrades.getCalendar(14));
          grade.setExempt(getAllGrades.getYesNo(15));
          grade.setExcluded(getAllGrades.getYesNo(16));
          grade.setHasExemptAttempt(getAllGrades.getYesNo(17));
          grade.setAttemptCardinality(getAllGrades.getString(18));
          grade.setVersion(getAllGrades.getRowVersion(19));
          grade.setCanGrade(getAllGrades.getYesNo(20));
          // Anonymous grading defaults to false when the column yields no yes/no value.
          grade.setGradedAnonymously(getAllGrades.getYesNo(21, false));
          grade.setPendingManualScore( getAllGrades.getDouble(22));
          grade.setPendingManualGrade(getAllGrades.getString(23));
          // Column 24 is ready-to-post when includeReadyToPost is set, pushing the performance
          // code to 25; otherwise the performance code is column 24.
          int pos = 24;
          if(includeReadyToPost)
          {
            grade.setReadyToPost(getAllGrades.getYesNo(pos, false));
            pos++;
          }
          grade.setPerfCodeId(getAllGrades.getId(pos, PerformanceCode.DATA_TYPE));

          listOfGrades.add(grade);
        }

        // The returned list is not used by callers of this method, since the grades are collected
        // in listOfGrades.
        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // Unlike most loaders here, failures surface as a plain RuntimeException wrapping the
      // persistence error.
      throw new RuntimeException(e);
    }

    return listOfGrades;
  }

  /**
   * Attempt statuses for the whole course, filtered to grades changed after version when it is
   * positive; no BookData is updated.
   */
  public Map<Id, AttemptStatus> getAttemptStatus(Id courseId, long version)
    throws PersistenceRuntimeException
  {
    return getAttemptStatus(courseId, version, null, null, null);
  }

  /**
   * Queries by item and student with version 0, so the single-item and single-student filters both
   * apply.
   */
  public AttemptStatus getGradeAttemptStatus(Id itemId, Id studentId)
    throws PersistenceRuntimeException
  {
    //forSingleItem
    Map<Id, AttemptStatus> statuses = getAttemptStatus(null, 0, studentId, itemId, null);

    // No matching grade gives null; otherwise the first map value is returned, which is the only
    // one when the item and student identify a single grade.
    if (statuses.isEmpty())
    {
      return null;
    }
    else
    {
      return statuses.values().iterator().next();
    }
  }

  /**
   * Get all attempt status for all items for the course id and student id.
   */
  public Map<Id, AttemptStatus> getAttemptStatus(Id courseId, Id studentId)
    throws PersistenceRuntimeException
  {
    return getAttemptStatus(courseId, 0, studentId, null, null);
  }

  /**
   * If a valid item id is passed, only the statuses for that item are fetched.
   * If a non zero version is passed, only the grades modified after that version will be fetched.
   * If a valid student id is passed, only the grades for that course user id is returned.  Otherwise all grades
   * for the given course id is returned.
   */
  @SuppressWarnings("unchecked")
  private Map<Id, AttemptStatus> getAttemptStatus(Id courseId, long version, Id studentId, Id itemId, BookData bookData)
    throws PersistenceRuntimeException
  {
    // Filled by the result handler while rows are read, and handed to bookData only after the
    // query has run.
    final Map<Id, Boolean> needsReconcileMap = new HashMap<Id, Boolean>();
    String queryKey = "gradebook2/gradebook/gradebook.get_attempt_status_by_course";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( queryKey);

    if (Id.isValid(itemId))
    {
      query.setVariable("forSingleItem", true);
      query.setValue("item_id", itemId);
    }
    else
    {
      query.setValue("course_id", courseId);
    }

    // The version and student branches are exclusive: a positive version takes the delta path and
    // never sets forSingleStudent.
    if (version > 0)
    {
      query.setValue("version", version);
      query.setVariable("delta", true);
    }
    else if (Id.isValid(studentId))
    {
      query.setVariable("delta", false);
      query.setVariable("forSingleStudent", true);
      query.setValue("student_id", studentId);
    }
    else
    {
      query.setVariable("delta", false);
      query.setVariable("forSingleStudent", false);
    }

    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId() );

    query.setResultHandler(new ResultHandler()
    {
      // The status column is decoded through the mapping of AttemptDetail's status property, so
      // the database value is turned into an AttemptStatus the same way attempts are loaded.
      private DbObjectMap _objectMap = AnnotationMappingFactory.getMap(AttemptDetail.class);
      @SuppressWarnings("unchecked")
      public List processResults(SelectQuery innerQuery, ResultSet rst) throws SQLException, PersistenceException
      {
        Map<Id, AttemptStatus> result = new HashMap<Id, AttemptStatus>();
        while (rst.next())
        {
          AttemptStatus status = (AttemptStatus) _objectMap.getMapping("status").unmarshall(null, rst, "");
          Id gradeId = Id.generateId(GradeWithAttemptScore.DATA_TYPE, rst.getLong("pk1"));

          // A grade needs reconciling when its needs_reconcile count is above zero, with a missing
          // value read as 0; for a grade on several rows the last row decides.
          needsReconcileMap.put(gradeId, DbUtil.getInteger(rst, "needs_reconcile", 0) > 0);

          // a grade already marked as needing grading keeps that status
          AttemptStatus prevStatus = result.get(gradeId);
          // A grade can appear on several rows, one per attempt; the last row's status wins unless
          // an earlier row gave NEEDS_GRADING. For rows G:NEEDS_GRADING then G:another status, G
          // stays NEEDS_GRADING.
          if (prevStatus == null || !prevStatus.equals(AttemptStatus.NEEDS_GRADING))
          {
            result.put(gradeId, status);
          }
        }
        // The map is wrapped in a one-element list so it can travel through the handler's list
        // return value and be read back after the run.
        List<Object> results = new ArrayList<Object>();
        results.add(result);
        return results;
      }
    });

    try
    {
      query.run();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }

    // Only the setBookDataAttemptStatus path passes bookData; the delegated-attempt map is loaded
    // and set only when the current user may reconcile grades.
    if (bookData != null)
    {
      if (GradebookSecurityUtil.userCanReconcileGrades())
      {
        Map<Id, Id> attemptIdsAndGradeIds = getAttemptIdsAndGradeIds(courseId);

        if (attemptIdsAndGradeIds != null)
        {
          bookData.setAttemptNeedsReconcile(attemptIdsAndGradeIds);
        }
      }

      bookData.setNeedsReconcile(needsReconcileMap);
    }

    // The first element read back is the status map built by the handler; an empty or missing
    // result gives null rather than an empty map.
    List<Map<Id, AttemptStatus>> results = new QueryLoader<Map<Id, AttemptStatus>>().getResults(query);
    if (results != null && !results.isEmpty())
    {
      return results.get(0);
    }
    else
    {
      return null;
    }
  }

  /**
   * Maps each delegated, graded attempt id of the course to its grade id, with column 1 read as
   * the attempt and column 2 as the grade; a repeated attempt id keeps its last grade.
   */
  private Map<Id, Id> getAttemptIdsAndGradeIds(Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "gradebook2/gradebook/gradebook.get_all_graded_delegated_attempts");

    query.setValue("course_id", courseId);

    final Map<Id, Id> attemptIdsAndGradeIds = new HashMap<Id, Id>();
    query.setResultHandler(new ResultHandler()
    {
      public List processResults(SelectQuery query, ResultSet rst)
      {
        JdbcQueryHelper helper = new JdbcQueryHelper(rst);

        while( helper.next())
        {
          attemptIdsAndGradeIds.put(helper.getId(1, AttemptDetail.DATA_TYPE), helper.getId(2, GradeWithAttemptScore.DATA_TYPE));
        }

        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }

    return attemptIdsAndGradeIds;
  }

  /**
   * Finds the single grade row for one item and one course user using the full map, comments
   * included; load is declared to throw KeyNotFoundException when nothing matches.
   */
  public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId)
      throws KeyNotFoundException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("gradableItemId", gradeableItemId));
    crit.add(activityBuilder.equal("courseUserId", courseUserId));

    return getDAOSupport().load(q);
  }

  public Id getGradeId(Id courseUserId, Id itemId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_grade_id");

    // Only the first row is kept, so a duplicate item/user pair still yields one id.
    query.setResultHandler(new ResultHandler()
    {
      @SuppressWarnings("unchecked")
      public List processResults(SelectQuery innerQuery, ResultSet rst) throws SQLException
      {
        List<Object> results = new ArrayList<Object>();
        if (rst.next())
        {
          results.add(rst.getLong(1));
        }
        return results;
      }
    });

    query.setValue("item_id", itemId);
    query.setValue("course_user_id", courseUserId);

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    // The handler's list holds at most one primary key; it is turned into an Id of GradeDetail's
    // data type, and no row gives null.
    List<Long> results = new QueryLoader<Long>().getResults(query);

    if (results.isEmpty())
    {
      return null;
    }

    try
    {
      return Id.generateId(GradeDetail.DATA_TYPE, results.get(0));
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

  }

  /**
   * Null or empty input returns an immutable empty map without touching the database.
   */
  public Map<Id, GradeWithAttemptScore> getGradesByIds(Set<Id> gradeIds)
  {
    if (gradeIds == null || gradeIds.isEmpty())
    {
      return Collections.emptyMap();
    }

    final Map<Id, GradeWithAttemptScore> grades = new HashMap<Id, GradeWithAttemptScore>();

    // The ids are split into groups for separate IN clauses, each run as its own query, and every
    // group adds to one shared map.
    QueryUtil.createGroupsForInClause(gradeIds).stream().forEach(idSubList -> {
      // One placeholder per id in the group; for three ids this yields "(?,?,?)".
      String inClause = idSubList.stream().map(id -> "?").collect(Collectors.joining(",", "(", ")"));

      // Only grades that have an attempt or manual grade and no pending manual grade are returned,
      // so some requested ids may be missing from the map.
      String sql = "select pk1, attempt_grade, manual_grade, gradebook_main_pk1 from gb2_score_and_attempt_vw" +
          " where pk1 in " + inClause +
          " and (attempt_grade is not null or manual_grade is not null) " +
          "and pending_manual_grade is null";

      JdbcQueryHelper query = new JdbcQueryHelper(sql);

      try
      {
        // An AtomicInteger serves as a counter the lambda can change; incrementAndGet starts at 1,
        // matching JDBC's 1-based parameter indexes.
        AtomicInteger index = new AtomicInteger();
        idSubList.stream().forEach(id -> query.setId(index.incrementAndGet(), id));

        query.executeQuery();

        while (query.next())
        {
          GradeWithAttemptScore grade = new GradeWithAttemptScore();
          grade.setId(query.getId(1, GradeWithAttemptScore.DATA_TYPE));
          grade.setAttemptGrade(query.getString(2));
          grade.setManualGrade(query.getString(3));
          grade.setGradableItemId(query.getId(4, GradableItem.DATA_TYPE));

          grades.put(grade.getId(), grade);
        }
      }
      finally
      {
        // Closing in finally frees the statement for each group even when a read fails.
        query.close();
      }
    });

    return grades;
  }

  /**
   * Loads every grade of one course membership with the unmarshaller on the map chosen by
   * showComments; can_grade and the anonymous grading flag, defaulting to false, are read from
   * their own columns.
   */
  public List<GradeWithAttemptScore> getStudentGrades(Id studentId, boolean showComments, final boolean includeReadyToPost)
  {
    final DbObjectMap map = getGradeWithAttemptScoreDAOSupport(showComments).getMap();

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "gradebook2/gradebook/gradebook.getFullStudentGrades");
    query.setValue("course_user_id", studentId);
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId() );
    query.setVariable("include_ready_to_post", includeReadyToPost);

    query.addMap(map);

    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<GradeWithAttemptScore>(INITIAL_NEW_LIST_SIZE);

    query.setResultHandler(new ResultHandler()
    {
      @SuppressWarnings("unchecked")
      public List processResults(SelectQuery qry, ResultSet rst) throws SQLException, PersistenceException
      {
        DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();

        while (rst.next())
        {
          GradeWithAttemptScore grade = (GradeWithAttemptScore)um.unmarshall();
          grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));
          grade.setAnonymousGrading(DbUtil.getBoolean(rst, "anonymous_grading_ind", false));
          listOfGrades.add(grade);
        }

        return Arrays.asList(listOfGrades.toArray());
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    return listOfGrades;
  }
  

  /**
   * Delegates with feedback off, so column 18 is never read.
   */
  public List<GradeWithAttemptScore> getStudentGrades(Id userId, long lastGradedDate)
  {
    return getStudentGrades(userId, lastGradedDate, false);
  }

  /**
   * Loads a user's grades across courses along with a partly filled GradableItem for each: course,
   * titles, points and grading schema. A lastGradedDate of 0 or 1 turns the date filter off;
   * larger values are taken as epoch milliseconds and bound as a Calendar.
   */
  public List<GradeWithAttemptScore> getStudentGrades(Id userId, long lastGradedDate, final boolean getFeedback)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "gradebook2/gradebook/gradebook.getStudentGrades");

    query.setValue("user_id", userId);

    // For example, 0 loads all grades while a value such as 1500000000000 binds that instant as
    // lastGradedDate.
    boolean checkAgainstGivenDate = lastGradedDate > 1;

    if (checkAgainstGivenDate)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(lastGradedDate);

      query.setValue("lastGradedDate", cal);
    }

    // The flag is set in both cases so the query template always knows whether the date parameter
    // is present.
    query.setVariable("checkLastGradedDate", checkAgainstGivenDate);
    query.setVariable("getFeedback", getFeedback);

    final boolean feedback = getFeedback;
    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>();

    query.setResultHandler(new ResultHandler()
    {
      public List processResults(SelectQuery query, ResultSet rst)
      {
        JdbcQueryHelper getAllGrades = new JdbcQueryHelper(rst);

        while( getAllGrades.next())
        {
          GradeWithAttemptScore grade = new GradeWithAttemptScore();
          grade.setId(getAllGrades.getId(1, GradeWithAttemptScore.DATA_TYPE));
          grade.setGradableItemId(getAllGrades.getId(2, GradableItem.DATA_TYPE));
          grade.setCourseUserId(getAllGrades.getId(3, CourseUserInformation.DATA_TYPE));
          grade.setAttemptGrade(getAllGrades.getString(4));
          grade.setAttemptLastGradedDate(getAllGrades.getCalendar(5));
          grade.setManualGrade(getAllGrades.getString(6));

          // The item carries only the columns read here, and the grade holds it, so callers can
          // show titles and points without loading the item separately.
          GradableItem item = new GradableItem();
          item.setCourseId(getAllGrades.getId(7, Course.DATA_TYPE));
          item.setTitle(getAllGrades.getString(8));
          item.setDisplayTitle(getAllGrades.getString(9));
          grade.setOverrideDate(getAllGrades.getCalendar(10));
          grade.setAttemptId(getAllGrades.getId(11, AttemptDetail.DATA_TYPE));
          grade.setAttemptGrade(getAllGrades.getString(12));
          grade.setAttemptScore(getAllGrades.getDouble(13));
          item.setPoints(getAllGrades.getDouble(14));
          item.setGradingSchemaId(getAllGrades.getId(15, GradingSchema.DATA_TYPE));
          grade.setAttemptStatus(getAllGrades.getInt(16));
          grade.setGradableItem(item);
          grade.setManualScore(getAllGrades.getDouble(17));

          // Column 18 is read only when feedback was requested, matching the getFeedback variable
          // given to the query, and the feedback is marked public.
          if (feedback)
          {
            grade.setAttemptFeedback(new FormattedText(getAllGrades.getString(18), null));
            grade.setAttemptFeedbackPublic(true);
          }

          listOfGrades.add(grade);
        }

        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }

    return listOfGrades;
  }

  /**
   * Returns one Calendar per course id for the user, as column 1 and column 2 of each row; if a
   * course id repeats, its last row wins.
   */
  public Map<Id, Calendar> getLastGradedDateInCourse(Id userId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "gradebook2/gradebook/gradebook.getLastGradedDate");

    query.setValue("user_id", userId);

    final Map<Id, Calendar> lastGradedDates = new HashMap<Id, Calendar>();

    query.setResultHandler(new ResultHandler()
    {
      public List processResults(SelectQuery query, ResultSet rst)
      {
        JdbcQueryHelper getAllDates = new JdbcQueryHelper(rst);

        while( getAllDates.next())
        {
          lastGradedDates.put(getAllDates.getId(1, Course.DATA_TYPE), getAllDates.getCalendar(2));
        }

        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }

    return lastGradedDates;
  }

  /**
   * Despite the name, the ids returned are grade row ids of type GradeWithAttemptScore: the user's
   * grades whose gradebook column is deleted or not visible in the membership's own course.
   */
  public List<Id> getUnavailableColumnIds(Id userId)
  {
    String queryString = "SELECT gb.pk1" +
                          " FROM gradebook_grade gb " +
                          " INNER JOIN course_users cu ON gb.course_users_pk1=cu.pk1 " +
                          " INNER JOIN gradebook_main gm ON gm.pk1 = gb.gradebook_main_pk1 AND cu.crsmain_pk1 = gm.crsmain_pk1 " +
                          " WHERE ( gm.deleted_ind = 'Y' or gm.visible_ind = 'N' ) and cu.users_pk1 = ? ";

    JdbcQueryHelper query = new JdbcQueryHelper(queryString);
    query.setId(1, userId);

    return query.getAllIds(GradeWithAttemptScore.DATA_TYPE);
  }

  /**
   * Returns one course id per matching grade row with no DISTINCT, so a course appears once for
   * each qualifying grade. A lastViewTime of 0 or 1 leaves out the time condition.
   */
  public List<Id> getGradeActivityCount(Id userId, long lastViewTime)
  {
    String queryString = " SELECT cu.crsmain_pk1 " +
                          " FROM course_users cu " +
                          " INNER JOIN gradebook_grade gb ON ( gb.course_users_pk1 = cu.pk1 and gb.status=1 ) " +
                          " INNER JOIN gradebook_main gm ON ( gb.gradebook_main_pk1 = gm.pk1 AND gm.visible_ind = 'Y' AND cu.crsmain_pk1 = gm.crsmain_pk1 ) " +
                          " WHERE cu.users_pk1 = ? " +
                          " AND cu.row_status = 0 " +
                          " AND cu.available_ind = 'Y' " +
                          " AND cu.role = 'S' " +
                          " AND gb.exempt_ind = 'N' " +
                          " AND gm.deleted_ind = 'N' ";
    // The condition matches a grade when its override date, or the latest known date of any of its
    // attempts, is after lastViewTime.
    if(lastViewTime > 1)
    {
      queryString += "    AND ( gb.last_override_date > ? " +
                      " OR EXISTS ( " +
                      " SELECT 1 FROM attempt a " +
                      " WHERE a.gradebook_grade_pk1 = gb.pk1 " +
                      " AND COALESCE (a.last_graded_date , a.first_graded_date ,a.date_modified , a.attempt_date ) > ? " +
                      " ) " +
                      " ) ";
    }

    JdbcQueryHelper query = new JdbcQueryHelper(queryString);
    query.setId(1, userId);

    if(lastViewTime > 1)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(lastViewTime);

      // The same instant is bound twice because the added SQL has two placeholders: the override
      // date check and the attempt date check.
      query.setCalendar(2, cal);
      query.setCalendar(3, cal);
    }

    return query.getAllIds(Course.DATA_TYPE);
  }

  /**
   * True when the grade has at least one attempt whose status is neither 6 nor 7.
   */
  public boolean hasAttemptInProgress(Id gradeId)
  {
    String sql = "select count(1) from attempt where gradebook_grade_pk1=? and status<>6 and status<>7";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradeId);

    return query.getFirstInt(0).intValue() > 0;
  }

  /**
   * As part of CP grade, here is the list of things which will ensure a grade exists.
   * There is an attempt or score if score can be entered for the item
   * OR
   *
   * If a grade is exempted.
   *
   * OR
   * If a grade is manually graded.
   *
   * exempt_attempt_ind is set to 'Y' if auto-exempted due to attempt
   */
  public boolean hasGrades(Id gradableItemId)
  {
    // Counts rows of the item with an attempt, an auto or manual exemption, or a manual grade; any
    // nonzero count means the item has grades.
    String sql = "select count( 1 ) from gradebook_grade where gradebook_main_pk1 = ? and " +
                   "( last_attempt_pk1 is not null or exempt_attempt_ind = 'Y' or manual_grade is not null or exempt_ind = 'Y' )";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);

    return query.getFirstInt(0).intValue() > 0;
  }

  public boolean isExempted(Id gradeId)
  {
    // A missing row reads as false through the default passed to getFirstYesNo.
    JdbcQueryHelper query = new JdbcQueryHelper("select exempt_ind from gradebook_grade where pk1 = ?");
    query.setId(1, gradeId);

    return query.getFirstYesNo(false);
  }

  /**
   * True when the item belongs to the course, is not deleted, is not calculated or is the course's
   * public item, and the membership is in that same course. Both course placeholders take the same
   * id.
   */
  public boolean isValidCombination(Id courseId, Id gradableItemId, Id courseMembershipId)
  {
    String sql = "select gm.pk1 from gradebook_main gm where gm.pk1 = ? and " +
                 "(calculated_ind = 'N' or (gm.pk1 in (select public_item_pk1 from gradebook_settings gs where gs.crsmain_pk1 = ?))) " +
                 "and deleted_ind= 'N' and gm.crsmain_pk1 = ? and gm.crsmain_pk1 in (select crsmain_pk1 from course_users cu where cu.pk1 = ?)";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    query.setId(2, courseId);
    query.setId(3, courseId);
    query.setId(4, courseMembershipId);

    try
    {
      query.executeQuery();

      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  public int getCountOfGradeRecords(Id itemId)
  {
    // Unlike hasGrades, an exempt_ind of any non-null value counts here, not only 'Y'.
    String sql = "select count(1) from gradebook_grade where gradebook_main_pk1=? and (last_attempt_pk1 is not null " +
      "or manual_grade is not null or exempt_ind is not null)";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, itemId);

    try
    {
      // A count query always yields one row, so next() is called once without a check before
      // reading column 1.
      query.executeQuery();
      query.next();
      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }

  public void setBookDataAttemptStatus(BookData bookData, Id courseId, long version)
  {
    // Passing bookData makes the private loader also fill the needs-reconcile and
    // delegated-attempt maps on it before the statuses are set.
    bookData.setAttemptStatus(getAttemptStatus(courseId, version, null, null, bookData));
  }

  /**
   * Loads grades for chosen memberships and columns from the posted view, or the unposted view
   * when isPosted is false. Each id list becomes an IN criteria on its own throw-away mapping; an
   * empty list leaves its criteria null.
   */
  public List<GradeWithAttemptScore> getGradesWithoutAnonymous(final List<Id> studentMembershipIds,
      final List<Id> columnIds, final long version, boolean isPosted, final boolean isIncludeInstructorFeedback)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "gradebook2/gradebook/gradebook.get_modified_grades_from_students_columns");

    String tableName = "gb2_score_and_attempt_vw";

    if (!isPosted)
    {
      tableName = "gb2_up_score_and_attempt_vw";
    }

    // This ad hoc mapping exists only so createInCriteria can name the course_users_pk1 column
    // under alias "v"; it is not used to unmarshall rows.
    DbBbObjectMap gradeWithScoredbMap = new DbBbObjectMap(GradeWithAttemptScore.class, tableName);
    gradeWithScoredbMap.addMapping(new IdMapping("courseUsersId", CourseMembership.DATA_TYPE, "course_users_pk1",
        Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

    Criteria studentMembershipCriteria = null;

    if (!studentMembershipIds.isEmpty())
    {
      studentMembershipCriteria = QueryUtil.createInCriteria(gradeWithScoredbMap, "v", "courseUsersId", studentMembershipIds);
    }

    query.setVariable("studentmembership_ids", studentMembershipCriteria);

    // Same idea for columns: the pk1 of gradebook_main under alias "gm" is used only to build the
    // column IN criteria.
    DbBbObjectMap gradeDbMap = new DbBbObjectMap(GradableItem.class, "gradebook_main");
    gradeDbMap.addMapping(new IdMapping("columnId", GradableItem.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
        Mapping.Use.OUTPUT, false));

    Criteria columnCriteria = null;

    if (!columnIds.isEmpty())
    {
      columnCriteria = QueryUtil.createInCriteria(gradeDbMap, "gm", "columnId", columnIds);
    }

    query.setVariable("column_ids", columnCriteria);

    query.setValue("version", version);
    query.setVariable("gradeTableName", tableName);
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());

    query.addMap(getGradeWithAttemptScoreDAOSupport(isIncludeInstructorFeedback).getMap());
    // The statement preparer binds the parameters of both criteria, so the id values reach the
    // statement alongside the named values set above.
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), studentMembershipCriteria, columnCriteria));

    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>(INITIAL_NEW_LIST_SIZE);

    query.setResultHandler(new ResultHandler()
    {
      @SuppressWarnings("unchecked")
      public List processResults(SelectQuery qry, ResultSet rst) throws SQLException, PersistenceException
      {
        DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();

        while (rst.next())
        {
          GradeWithAttemptScore grade = (GradeWithAttemptScore) um.unmarshall();
          grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));

          listOfGrades.add(grade);
        }

        return Arrays.asList(listOfGrades.toArray());
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    return listOfGrades;
  }

  /**
   * Pulls the grades of the given students from the posted or the unposted grade view.
   */
  public List<GradeWithAttemptScore> getAllGradesForStudents(final List<Id> studentMembershipIds, final long version,
      boolean isPosted, final boolean isIncludeInstructorFeedback)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( "gradebook2/gradebook/gradebook.get_all_grades_from_students");

    String tableName = "gb2_score_and_attempt_vw";
    if (!isPosted)
    {
      tableName = "gb2_up_score_and_attempt_vw";
    }

    DbBbObjectMap dbMap = new DbBbObjectMap(GradeWithAttemptScore.class, tableName);
    dbMap.addMapping(new IdMapping("courseUsersId", CourseMembership.DATA_TYPE, "course_users_pk1", Mapping.Use.OUTPUT,
        Mapping.Use.OUTPUT, false));

    Criteria studentMembershipCriteria = null;
    if (!studentMembershipIds.isEmpty())
    {
      studentMembershipCriteria = QueryUtil.createInCriteria(dbMap, null, "courseUsersId", studentMembershipIds);
    }

    query.setVariable("studentmembership_ids", studentMembershipCriteria);

    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
    query.setVariable("gradeTableName", tableName);
    query.setValue("version", version);

    query.addMap(getGradeWithAttemptScoreDAOSupport(isIncludeInstructorFeedback).getMap());
    // Only the membership criteria has parameters to bind here; when the list is empty a null
    // criteria is passed.
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), studentMembershipCriteria));

    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>(INITIAL_NEW_LIST_SIZE);

    query.setResultHandler(new ResultHandler()
    {
      @SuppressWarnings("unchecked")
      @Override
      public List processResults(SelectQuery qry, ResultSet rst) throws SQLException, PersistenceException
      {
        DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();

        while (rst.next())
        {
          GradeWithAttemptScore grade = (GradeWithAttemptScore) um.unmarshall();
          grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));

          listOfGrades.add(grade);
        }

        return Arrays.asList(listOfGrades.toArray());
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    return listOfGrades;
  }

  /**
   * Counts attempts per grade id using the named query for all attempts.
   */
  public Map<Id, Integer> getGradeAttemptCount(List<Id> gradeIds)
  {
    return getGradeAttemptCount(gradeIds, "gradebook2/gradebook/gradebook.get_grades_attempt_count");
  }

  /**
   * Same counting, using the query limited to attempts needing grading.
   */
  public Map<Id, Integer> getGradeNeedingsGradingAttemptCount(List<Id> gradeIds)
  {
    return getGradeAttemptCount(gradeIds, "gradebook2/gradebook/gradebook.get_grades_needs_grading_attempt_count");
  }

  /**
   * Null or empty input returns an empty mutable map without querying. Grades with no counted rows
   * are absent from the result rather than mapped to zero.
   */
  private Map<Id, Integer> getGradeAttemptCount(List<Id> gradeIds, String externalSql)
  {
    final Map<Id, Integer> attemptCount = new HashMap<>();

    if(gradeIds == null || gradeIds.size() == 0)
    {
      return attemptCount;
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(externalSql);

    // The attempt mapping is used only to build the IN criteria on attempt.gradebook_grade_pk1.
    DbBbObjectMap attemptMap = new DbBbObjectMap(AttemptDetail.class, "attempt");
    attemptMap.addMapping(new IdMapping("gradebook_grade_pk1", GradeDetail.DATA_TYPE, "gradebook_grade_pk1",
        Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

    Criteria attemptGradeCriteria = QueryUtil.createInCriteria(attemptMap, null, "gradebook_grade_pk1", gradeIds);
    query.setVariable("grade_ids", attemptGradeCriteria);
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), attemptGradeCriteria));

    query.setResultHandler(new ResultHandler()
    {
      public List processResults(SelectQuery query1, ResultSet rst)
      {
        JdbcQueryHelper ret = new JdbcQueryHelper(rst);

        while (ret.next())
        {
          // Column 1 is the grade id and column 2 its count; a repeated grade id keeps the last
          // count read.
          attemptCount.put(ret.getId(1, GradeWithAttemptScore.DATA_TYPE), ret.getInt(2));
        }

        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    return attemptCount;
  }

  /**
   * Returns the last attempt date per grade id, converted from Calendar to Date; null or empty
   * input gives an empty map with no query run.
   */
  public Map<Id, Date> getGradeAttemptLastDate(List<Id> gradeIds)
  {
    final Map<Id, Date> attemptsDate = new HashMap<>();

    if (gradeIds == null || gradeIds.size() == 0)
    {
      return attemptsDate;
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance()
        .loadSelect("gradebook2/gradebook/gradebook.get_grades_last_attempt_date");

    DbBbObjectMap attemptMap = new DbBbObjectMap(AttemptDetail.class, "attempt");
    attemptMap
        .addMapping(new IdMapping("gradebook_grade_pk1", GradeDetail.DATA_TYPE, "gradebook_grade_pk1",
            Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

    // Same IN criteria construction as the attempt count query, binding every grade id through the
    // statement preparer.
    Criteria attemptGradeCriteria = QueryUtil.createInCriteria(attemptMap, null, "gradebook_grade_pk1", gradeIds);
    query.setVariable("grade_ids", attemptGradeCriteria);
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), attemptGradeCriteria));

    query.setResultHandler(new ResultHandler()
    {
      public List processResults(SelectQuery query1, ResultSet rst)
      {
        JdbcQueryHelper ret = new JdbcQueryHelper(rst);

        while (ret.next())
        {
          // Grades without a row in the result are absent from the map.
          attemptsDate.put(ret.getId(1, GradeWithAttemptScore.DATA_TYPE), ret.getCalendar(2).getTime());
        }

        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    return attemptsDate;
  }
}
