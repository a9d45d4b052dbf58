/*
 * Turns the rows of two named queries into lookup items for one grader on one gradable item: one
 * query for plain attempts, one for group attempts. Both public methods go through load, which
 * binds the item and grader ids and reads each row in a result handler. The handler appends to a
 * list kept outside it, while its own return value stays empty. The two methods differ only in the
 * query name and the data type given to the staged row id.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the staged grading rows of a delegated grader on an item, one lookup item per student.
 * The named queries return course_users_pk1, the staged row pk1, its status and its score.
 */
public class StudentToStagedAttemptLookupItemDAO
{
  /**
   * Returns a new, stateless DAO on every call.
   */
  public static StudentToStagedAttemptLookupItemDAO get()
  {
    return new StudentToStagedAttemptLookupItemDAO();
  }

  public List<StudentToStagedAttemptLookupItem> loadStagedAttemptLookupItems(Id gradableItemId, Id graderUserId)
  {
    return load("gradebook2/gradebook/gradebook.load_staged_attempt_lookup_items", gradableItemId, graderUserId,
                AttemptStagedGrading.DATA_TYPE);
  }

  /**
   * Group attempts give one lookup item per member of the group.
   */
  public List<StudentToStagedAttemptLookupItem> loadStagedGroupAttemptLookupItems(Id gradableItemId, Id graderUserId)
  {
    return load("gradebook2/gradebook/gradebook.load_staged_group_attempt_lookup_items", gradableItemId,
                graderUserId, GroupAttemptStagedGrading.DATA_TYPE);
  }

  /**
   * stagedType types the staged row id from column 2, so ids from the group query become
   * GroupAttemptStagedGrading ids and the others AttemptStagedGrading ids.
   */
  private List<StudentToStagedAttemptLookupItem> load(String queryName, Id gradableItemId, Id graderUserId,
                                                      final blackboard.persist.DataType stagedType)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);
    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);
    final List<StudentToStagedAttemptLookupItem> items = new ArrayList<StudentToStagedAttemptLookupItem>();
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery selectQuery, ResultSet rst)
          throws SQLException, PersistenceException
      {
        JdbcQueryHelper row = new JdbcQueryHelper(rst);
        while (row.next())
        {
          // Status may come back null, and a null status never matches COMPLETED. Examples: status
          // COMPLETED with no score is graded; a pending status with score 7.5 is graded; null
          // status and null score is not graded.
          Integer status = row.getInt(3);
          // Draft graded: a score is saved while the row still waits for grading.
          boolean graded = (status != null && status.intValue() == AttemptStatus.COMPLETED.getDbIntValue())
                           || row.getDouble(4) != null;
          items.add(new StudentToStagedAttemptLookupItem(row.getId(1, CourseMembership.DATA_TYPE),
                                                         row.getId(2, stagedType), graded));
        }
        return Collections.emptyList();
      }
    });
    try
    {
      // A failing query is logged, not thrown, so the caller receives the items read before the
      // failure, possibly none.
      query.run();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load staged attempt lookup items", e);
    }
    return items;
  }
}
