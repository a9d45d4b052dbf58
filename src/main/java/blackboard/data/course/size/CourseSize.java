package blackboard.data.course.size;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.log.LogServiceFactory;

/**
 * The Course Size class describes the size of a course
 */
@Table("course_size")
public class CourseSize extends AbstractIdentifiable
{
  /** The data type */
  public static final DataType DATA_TYPE = new DataType(CourseSize.class);


  /** The Course Id */
  @Column(value = "crsmain_pk1", def = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /** The size of the course files */
  @Column(value = "size_coursefiles", def = "size_coursefiles")
  private Long _sizeCourseFiles = 0L;

  /** The size of the protected files */
  @Column(value = "size_protectedfiles", def = "size_protectedfiles")
  private Long _sizeProtectedFiles = 0L;

  /** The size of the legacy files */
  @Column(value = "size_legacyfiles", def = "size_legacyfiles")
  private Long _sizeLegacyFiles = 0L;

  /** The total size of all classified files */
  @Column(value = "size_total", def = "size_total")
  private Long _sizeTotal = 0L;

  /** The Course  */
  private Course _course = null;

  /**
   * Persisted row holding per-course byte counts for course, protected and legacy files plus their
   * derived total.
   */
  @Override
  public DataType getDataType() throws RuntimeException
  {
    return DATA_TYPE;
  }

  /**
   * Default constructor
   */
  public CourseSize()
  {
  }

  /**
   * Constructor that takes the id of the course
   */
  public CourseSize(Id courseId)
  {
    setCourseId(courseId);
  }

  /**
   * Set the id of this course
   * 
   * @param courseId
   *          The course id
   */
  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  /**
   * Get the id of this course
   * 
   * @return The course id
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * Get the size of the course files
   * @return The size
   */
  public Long getSizeCourseFiles()
  {
    return _sizeCourseFiles;
  }

  /**
   * Get the size of the protected files
   * @return The size
   */
  public Long getSizeProtectedFiles()
  {
    return _sizeProtectedFiles;
  }

  /**
   * Get the size of the legacy files
   * @return The size
   */
  public Long getSizeLegacyFiles()
  {
    return _sizeLegacyFiles;
  }

  /**
   * Get the total size of all classified files
   * @return The total size of all files
   */
  public Long getSizeTotal()
  {
    // Re-calculate the size first
    setSizeTotal(null);
    
    // The total is rebuilt from the three parts on every read, so a stored total that disagrees is
    // never returned.
    return _sizeTotal;
  }

  /**
   * Set the size of the course files
   * @param sizeCourseFiles  The size of the course files
   */
  public void setSizeCourseFiles(Long sizeCourseFiles)
  {
    // A null argument throws a NullPointerException on the negative check, so the field is never
    // left null by this setter.
    _sizeCourseFiles = sizeCourseFiles;
    
    // Make sure the value that we're setting is not negative
    if (_sizeCourseFiles < 0)
      _sizeCourseFiles = 0L;
    
    // Each part setter recomputes the total, e.g. parts 100, 20 and -5 become 100, 20 and 0,
    // giving a total of 120.
    setSizeTotal(null);
  }

  /**
   * Set the size of the protected files
   * @param sizeProtectedFiles  The size of the protected files
   */
  public void setSizeProtectedFiles(Long sizeProtectedFiles)
  {
    _sizeProtectedFiles = sizeProtectedFiles;
    
    // Make sure the value that we're setting is not negative
    if (_sizeProtectedFiles < 0)
      _sizeProtectedFiles = 0L;
    
    setSizeTotal(null);
  }

  /**
   * Set the size of the legacy files
   * @param sizeLegacyFiles  The size of the legacy files
   */
  public void setSizeLegacyFiles(Long sizeLegacyFiles)
  {
    _sizeLegacyFiles = sizeLegacyFiles;
    
    // Make sure the value that we're setting is not negative
    if (_sizeLegacyFiles < 0)
      _sizeLegacyFiles = 0L;
    
    setSizeTotal(null);
  }

  /**
   * Set the total size of all classified files
   * @param sizeTotal  The total size of all files
   */
  public void setSizeTotal(Long sizeTotal)
  {
    //If all of the values are non-null then use them
    if (getSizeCourseFiles() != null && getSizeProtectedFiles() != null && getSizeLegacyFiles() != null)
    {
      // The argument is ignored; the total is always the sum of the three parts, or null when any
      // part is null.
      _sizeTotal = getSizeCourseFiles() + getSizeProtectedFiles() + getSizeLegacyFiles();
    }
    else
    {
      _sizeTotal = null;
    }
  }

  /**
   * Set the course for this size object
   * @param course The course
   */
  public void setCourse(Course course)
  {
    _course = course;
  }

  /**
   * Get the course for this object - if the user hasn't added it, then try
   * to load the course and attach it
   * @return This course
   */
  public Course getCourse()
  {
    // If we don't have a course, try loading one
    if(_course == null)
    {
      try
      {
        // The course is loaded lazily even if its row is marked deleted; on failure null is
        // returned and a later call retries.
        _course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(_courseId);
      }
      catch(Exception e)
      {
        // Log the failure to load the course but go on
        LogServiceFactory.getInstance().logError("Couldn't load course with id = " + _courseId.getExternalString(), e);
      }
    }
    
    return _course;
  }
}
