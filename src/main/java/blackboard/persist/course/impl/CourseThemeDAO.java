/*
 * Holds a single SimpleDAO of CourseTheme, created when the class loads. get always returns that
 * same instance.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.CourseTheme;
import blackboard.persist.dao.impl.SimpleDAO;

/**
 * Reads the course themes (table course_theme).
 */
public final class CourseThemeDAO extends SimpleDAO<CourseTheme>
{
  private static final CourseThemeDAO INSTANCE = new CourseThemeDAO();

  private CourseThemeDAO()
  {
    super(CourseTheme.class);
  }

  public static CourseThemeDAO get()
  {
    return INSTANCE;
  }
}
