package blackboard.persist.navigation;

import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loads whether tools' navigation items are enabled in courses.
 */
public interface CourseNavigationItemDbLoader extends Loader
{
  public static final String TYPE = "CourseNavigationItemDbLoader";

  /**
   * The accessor is named Default_2, not Default, so callers must use this exact name.
   */
  public static final DbLoaderFactory<CourseNavigationItemDbLoader> Default_2 = DbLoaderFactory.newInstance(CourseNavigationItemDbLoader.class, TYPE);

  /**
   * @return the course's setting for the navigation item, or null when the course has none
   */
  public CourseNavigationItem loadByCourseIdAndInternalHandle(Id courseId, String internalHandle) throws PersistenceException;
}
