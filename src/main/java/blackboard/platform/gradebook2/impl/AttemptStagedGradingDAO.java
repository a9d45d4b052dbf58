/*
 * Reads, deletes and updates the staged grading rows that delegated graders keep per attempt.
 * Lookups by attempt, grader or anonymous flag go through the mapped select query. Item-wide and
 * course-wide work runs named external queries with values bound by name. The score update is
 * plain JDBC. The DAO keeps no state between calls.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DAO for attempt staged grading rows.
 */
public class AttemptStagedGradingDAO extends SimpleDAO<AttemptStagedGrading>
{
  private AttemptStagedGradingDAO()
  {
    super(AttemptStagedGrading.class, "Grade");
  }


  public static AttemptStagedGradingDAO get()
  {
    return new AttemptStagedGradingDAO();
  }

  /**
   * Loads the attempt's row flagged pendingAnonymous; when there is none, load throws
   * KeyNotFoundException and the method returns null instead.
   */
  public AttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId)
  {

    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    q.addWhere("pendingAnonymous", Boolean.TRUE);
    try {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e) {
      return null;
    }
  }

  /**
   * Counterpart of loadAnonymousRowByAttemptId: the attempt's rows whose pendingAnonymous flag is
   * false.
   */
  public List<AttemptStagedGrading> loadAllButAnonymousRowByAttemptId(Id attemptId)
  {

    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    q.addWhere("pendingAnonymous", Boolean.FALSE);
    return getDAOSupport().loadList(q);
  }

  /**
   * Gives the one grader's row on the attempt, or null when that grader has none, since the
   * KeyNotFoundException is caught.
   */
  public AttemptStagedGrading loadByAttemptAndGrader(Id attemptId, Id graderUserId)
  {

    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    q.addWhere("graderUserId", graderUserId);
    try {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e) {
      return null;
    }
  }

  public List<AttemptStagedGrading> loadByAttemptId(Id attemptId)
  {

    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    return getDAOSupport().loadList(q);
  }

  public List<AttemptStagedGrading> loadByGradableItemId(Id gradableItemId, boolean anonymous)
  {
    String queryName = "gradebook2/gradebook/gradebook.get_attempt_staged_grading_by_item";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    // The named query takes the anonymous flag as a string rather than a boolean: true binds "Y"
    // and false binds "N".
    query.setValue("anonymous", new StringWrapper(anonymous ? "Y" : "N", false));
    return getDAOSupport().loadList(query);
  }

  /**
   * Ids are gathered inside the result handler, which returns an empty list on purpose. The
   * returned list is filled only as a side effect. The alias "asg" is a template variable in the
   * named query and must match it.
   */
  public List<Id> loadNeedsGradingByItemIdAndGrader(final Id gradableItemId, final Id graderUserId)
  {
    String queryName = "gradebook2/gradebook/gradebook.load_staged_needs_grading_attempts_by_item_and_grader";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);
    query.setVariable("staged_table_alias", "asg");
    final List<Id> stagedAttemptIds = new ArrayList<Id>();
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery selectQuery, ResultSet rst)
          throws SQLException, PersistenceException
      {
        JdbcQueryHelper resultSetHelper = new JdbcQueryHelper(rst);
        while (resultSetHelper.next())
        {
          // Column 1 of each result row is read as an id typed as an AttemptStagedGrading id.
          stagedAttemptIds.add(resultSetHelper.getId(1,
              AttemptStagedGrading.DATA_TYPE));
        }
        return Collections.emptyList();
      }
    });
    try
    {
      // A failing run is logged and not rethrown, so the caller gets the ids gathered before the
      // failure, possibly none, and cannot tell a failure from an empty result.
      query.run();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError(
          "Failed to load staged attempt ids", e);
    }
    return stagedAttemptIds;
  }

  public void deleteNeedsGradingByGradableItemAndGrader(Id gradableItemId, Id graderUserId)
  {
    String queryName = "gradebook2/gradebook/gradebook.delete_staged_needs_grading_attempts_by_item_and_grader";
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);
    // Binds the same "asg" alias template variable as loadNeedsGradingByItemIdAndGrader, for the
    // same reason.
    query.setVariable("staged_table_alias", "asg");
    getDAOSupport().delete(query);
  }

  public boolean isAllCompletedForAttempt(Id attemptId)
  {
    String queryName = "gradebook2/gradebook/gradebook.count_not_completed_staged_by_attempt";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("attempt_id", attemptId);

    // The 1L is the value used when the query yields no value, so an empty result reads as not all
    // completed. A count of 0 returns true; a count of 2 returns false.
    Long notCompleted = ExternalQueryPatterns.getFirstLong(query, 1L);
    return notCompleted == 0;
  }
  public void deleteByGradableItemId(Id gradableItemId, boolean anonymous)
  {
    String queryName = "gradebook2/gradebook/gradebook.delete_staged_attempts_by_item";
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    // Same "Y"/"N" encoding of the anonymous flag as in loadByGradableItemId.
    query.setValue("anonymous", new StringWrapper(anonymous ? "Y" : "N", false));
    getDAOSupport().delete(query);
  }

  /**
   * Ids of the items of the course where the grader still has staged rows that need grading.
   */
  public List<Id> loadNeedsGradingGradableItemIdsByCourseIdAndGrader(Id courseId, Id graderUserId)
  {
    String queryName = "gradebook2/gradebook/gradebook.load_staged_needs_grading_item_ids_by_course_and_grader";
    // This select is loaded without the DAO's map, because getIdList reads the result only as
    // plain ids typed as GradableItem ids.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);
    query.setValue("course_id", courseId);
    query.setValue("grader_user_id", graderUserId);
    return ExternalQueryPatterns.getIdList(query, GradableItem.DATA_TYPE);
  }

  /**
   * Deletes the grader's needs-grading staged rows of one student (course membership) on the item.
   */
  public void deleteNeedsGradingByGradableItemAndGraderAndStudent(Id gradableItemId, Id graderUserId, Id courseUserId)
  {
    String queryName = "gradebook2/gradebook/gradebook.delete_staged_needs_grading_attempts_by_item_grader_and_student";
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);
    query.setValue("course_user_id", courseUserId);
    getDAOSupport().delete(query);
  }

  /**
   * Updates only the staged score, used when the primary schema of the column changes.
   */
  public void updateScoreForColumnSchemaChange(AttemptStagedGrading staged)
  {
    // A direct JDBC update keyed on pk1 that changes only the score column and leaves every other
    // column of the staged row as it was.
    JdbcQueryHelper query = new JdbcQueryHelper("update attempt_staged_grading set score = ? where pk1 = ?");
    query.setDouble(1, staged.getScore());
    query.setId(2, staged.getId());
    query.execute();
  }
}
