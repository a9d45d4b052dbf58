package blackboard.persist.course;

import blackboard.data.course.CourseCourse;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads the cross-listing of child courses under master courses.
 */
public interface CourseCourseDbLoader extends Loader
{
  /**
   * The name Default resolves this loader by.
   */
  public static final String TYPE = "CourseCourseDbLoader";

  /**
   * Resolves the loader registered under TYPE.
   */
  public static final DbLoaderFactory<CourseCourseDbLoader> Default = DbLoaderFactory.newInstance(CourseCourseDbLoader.class, TYPE);

  /**
   * The children cross-listed under a master course.
   */
  public List<CourseCourse> loadByParentId(Id parentCourseId) throws PersistenceException;

  /**
   * The cross-listing of a child course, or null when the course is not a child.
   */
  public CourseCourse loadParent(Id childCourseId) throws PersistenceException;
}
