package blackboard.platform.course;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.course.impl.CourseThemeManagerImpl;

import java.util.List;

public interface CourseThemeManager
{
  /**
   * A single shared CourseThemeManagerImpl instance is used by all callers.
   */
  public static final IFactory<? extends CourseThemeManager> Factory = SingletonFactory
      .getFactory(CourseThemeManagerImpl.class);

  /**
   * Return CourseTheme for the Id specified
   * 
   * @param courseThemeId Id of the CourseTheme being requested
   * @return CourseTheme Object
   */
  public CourseTheme getTheme(Id courseThemeId);

  /**
   * Return theme for a course.
   * 
   * @param course {@link Course} to lookup theme for
   * @return {@link CourseTheme}
   */
  public CourseTheme getThemeForCourse(Course course);

  /**
   * Return CourseTheme Id for the Name Key specified
   * 
   * @param nameKey the nameKey of the CourseTheme being requested
   * @return the Id of the CourseTheme requested
   */
  public Id getThemeIdByNameKey(String nameKey);

  /**
   * Return CourseTheme name for the Id specified
   * 
   * @param courseThemeId Id of the CourseTheme being requested
   * @return CourseTheme name
   */
  public String getThemeNameKey(Id courseThemeId);

  /**
   * Sets the theme for a course based on themeId
   * 
   * @param courseId The id of the course to set theme for
   * @param themeId The theme.
   */
  @Transaction
  public void setThemeForCourse(Id courseId, Id themeId);

  /**
   * Load course themes
   * 
   * @return List of course themes
   */
  public List<CourseTheme> loadAll();
}
