package blackboard.data.course.size;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.log.LogServiceFactory;

import java.util.List;

/**
 * The CourseSizeManager provides access to set and retrieve course size information
 */
public class CourseSizeManager
{
  /** The singleton instance of this class */
  private static final CourseSizeManager INSTANCE = new CourseSizeManager();

  /**
   * Get the singleton instance of this class
   * @return  The singleton instance of this class
   */
  public static final CourseSizeManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Private constructor - don't allow outsiders to create a manager object
   */
  private CourseSizeManager()
  {
  }

  /**
   * Load the size information for a single course given the course ID
   * 
   * @param courseId
   *          The course id
   * @return The CourseSize object containing the size info for the course
   * @throws KeyNotFoundException
   *           Raised if no course size information was found for the course id
   */
  public CourseSize loadByCourseId(Id courseId) throws KeyNotFoundException
  {
    return CourseSizeDAO.getInstance().loadByCourseId(courseId);
  }
  
  /**
   * Load the size information for all courses
   * @return  A list of the size information of all courses
   */
  public List<CourseSize> loadAll()
  {
    return CourseSizeDAO.getInstance().loadAll();
  }

  public List<CourseSize> search(CourseSizeSearch search)
  {
    return CourseSizeDAO.getInstance().search(search);
  }
  
  /**
   * Save course size information to the database
   * @param courseSize  The size
   */
  public void save(CourseSize courseSize)
  {
    // Persists the row as given; the total already follows from the parts through the setters.
    CourseSizeDAO.getInstance().persist(courseSize);
  }

  /**
   * Save new course size information
   * @param courseId The course id
   * @param sizeCourseFiles  The course files size
   * @param sizeLegacyFiles  The legacy files size
   * @param sizeProtectedFiles  The protected files size
   */
  public void setCourseSizes(String courseId, Long sizeCourseFiles, Long sizeLegacyFiles, Long sizeProtectedFiles)
  {
    // The course is looked up by its textual course id; a missing course or load error is logged
    // and the call returns without saving.
    Course course;
    try
    {
      course = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
    }
    catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logWarning("Course did not exist: " + courseId, e);
      return;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logWarning("Error loading course " + courseId, e);
      return;
    }
    
    CourseSizeDAO dao = CourseSizeDAO.getInstance();
    CourseSize courseSize;
    try
    {
      // An existing row is updated in place; otherwise a new one is created, so each course keeps
      // one size row.
      courseSize = dao.loadByCourseId(course.getId());
    }
    catch (KeyNotFoundException e)
    {
      // Create a new size object
      courseSize = new CourseSize(course.getId());
    }
    
    // Save the sizes
    courseSize.setSizeCourseFiles(sizeCourseFiles);
    // Each setter clamps negatives to 0 and recomputes the total, so the order of these three
    // calls does not change the result.
    courseSize.setSizeLegacyFiles(sizeLegacyFiles);
    courseSize.setSizeProtectedFiles(sizeProtectedFiles);
    
    dao.persist(courseSize);
  }
}
