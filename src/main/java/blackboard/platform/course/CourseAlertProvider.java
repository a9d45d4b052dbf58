package blackboard.platform.course;

import blackboard.persist.Id;

import java.util.List;

/**
 * This interface is for providers which can fetch a list of messages for the given course. The list of messages does
 * not take into account any messages that have been dismissed. A {@link CourseAlertProvider} is a
 * {@link blackboard.platform.plugin.PlatformServletExtensionPoint}
 *
 */
public interface CourseAlertProvider
{
  /**
   * Extension point identifier under which CourseAlertProvider implementations are registered.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseAlertProvider";

  /**
   * Returns a list of course alert messages for the given course and user. The messages can be formatted with HTML tags
   * for display.
   *
   * @param courseId - the ID of the course under consideration
   * @param userId - the ID of the user who is logged into the course
   * @return a list of messages, possibly empty
   */
  public List<String> getMessages(Id courseId, Id userId);
}
