package blackboard.platform.course;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

public interface CourseWelcomePageHelp
{
  /**
   * Key under which implementations that supply welcome page help are registered.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseWelcomePageHelp";

  /**
   * Returns the welcome page help text for a course.
   * 
   * @param courseId the id of the course
   * @return help text
   */
  public FormattedText getHelp(Id courseId);

}
