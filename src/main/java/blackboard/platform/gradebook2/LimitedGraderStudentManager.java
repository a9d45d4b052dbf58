package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.util.List;

/**
 * This type defines operations that manage the students of the limited graders for courses.
 */
public interface LimitedGraderStudentManager {

  /**
   * Updates the list of LimitedGraderStudents for the given grader.
   *
   * @param graderCourseUserId
   * @param studentCourseUserIds
   */
  void updateStudentsForGrader(Id graderCourseUserId, List<Id> studentCourseUserIds);

}
