package blackboard.platform.gradebook2.impl;

/**
 * Column alias names shared by limited-grader queries and result mapping. Keep them in step with
 * the queries that use them.
 */
public class LimitedGraderDef
{

  /**
   * Column alias for the grader's course user id.
   */
  public static final String GRADER_COURSE_USER_ID = "graderCourseUserId";

  /**
   * Column alias for the student's course user id.
   */
  public static final String STUDENT_COURSE_USER_ID = "studentCourseUserId";
}
