package blackboard.data.course;

import java.util.regex.Pattern;

/**
 * Internal extension of {@link CourseManager}.
 */
public interface CourseManagerEx extends CourseManager
{
  /**
   * Matches any character not allowed in a course id (allowed: a-z, A-Z, 0-9, dot, dash, underscore).
   */
  public static final Pattern COURSE_ID_PATTERN = Pattern.compile("[^a-zA-Z0-9._\\-]");
}
