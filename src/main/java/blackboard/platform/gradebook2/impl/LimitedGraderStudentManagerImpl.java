/*
 * Replaces a grader's whole set of assigned students inside a single transaction, by deleting
 * every existing row and then inserting the new list. The DAO is kept in a static field that is
 * created on first use and shared by all instances.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.LimitedGraderStudentManager;

import java.util.List;

public class LimitedGraderStudentManagerImpl implements LimitedGraderStudentManager
{
  private static LimitedGraderStudentDAO _limitedGraderStudentDAO;
  /**
   * Replaces the student list for a grader (course user id)
   * @param graderCourseUserId
   * @param studentCourseUserIds
   */
  @Override
  @Transaction
  public void updateStudentsForGrader(Id graderCourseUserId, List<Id> studentCourseUserIds)
  {    
    // The delete has to run before the insert. In the reverse order it would also remove the rows
    // just added.
    getLimitedGraderStudentDAO().deleteByGraderUserId(graderCourseUserId);
    getLimitedGraderStudentDAO().addStudentsForGrader(graderCourseUserId, studentCourseUserIds);
  }

  /**
   * Creates the DAO on the first call and returns that same instance on every later call.
   */
  private static LimitedGraderStudentDAO getLimitedGraderStudentDAO()
  {
    if (null == _limitedGraderStudentDAO)
    {
       _limitedGraderStudentDAO = LimitedGraderStudentDAO.get();
    }
    return _limitedGraderStudentDAO;
  }
}
