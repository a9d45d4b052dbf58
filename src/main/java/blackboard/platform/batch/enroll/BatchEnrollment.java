package blackboard.platform.batch.enroll;

import blackboard.data.BbAttributes;
import blackboard.data.IBbObject;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.batch.BatchUtil;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.Calendar;

/**
 * BatchEnroll is a BbObject containing information about the connection between
 * a User, Course and organization.
 */
@SuppressWarnings("squid:S1104")
public class BatchEnrollment implements IBbObject
{
  /**
   * This data type is required by all Blackboard Objects
   */
  public static final DataType DATA_TYPE = new DataType(BatchEnrollment.class);

  /**
   * All state lives in this attribute bag, keyed by the string constants below, so the batch
   * framework can fill fields by header name.
   */
  private final BbAttributes _bbAttributes;

  // Keys for attributes.

  public static final String COURSE_ID = "Course ID";
  /**
   * These key strings double as the column header names in BatchEnrollmentEntityHelper, so
   * renaming one changes the accepted header row.
   */
  public static final String USER_NAME = "User Name";
  public static final String COURSE_ROLE = "Course Role";
  public static final String SYSTEM_AVAILABILITY = "System Availability";
  public static final String COURSE_AVAILABILITY = "Course Availability";

  public BatchEnrollment()
  {
    this._bbAttributes = new BbAttributes();

    this._bbAttributes.setString(COURSE_ID, null);
    this._bbAttributes.setString(USER_NAME, null);
    this._bbAttributes.setString(COURSE_ROLE, null);
    // Both availability flags default to true, so a row that leaves these columns out enrolls the
    // user as available.
    this._bbAttributes.setBoolean(SYSTEM_AVAILABILITY, true);
    this._bbAttributes.setBoolean(COURSE_AVAILABILITY, true);
  }

  @Override
  public DataType getDataType()
  {
    return BatchEnrollment.DATA_TYPE;
  }

  @Override
  public BbAttributes getBbAttributes()
  {
    return this._bbAttributes;
  }

  @Override
  public Calendar getCreatedDate()
  {
    // This object is never stored itself, so it has no dates or id; the framework gets null here
    // and from getModifiedDate and getId.
    return null;
  }

  @Override
  public Calendar getModifiedDate()
  {
    return null;
  }

  @Override
  public void setCreatedDate(Calendar createdDate)
  {
    //not implemented
  }

  @Override
  public void setModifiedDate(Calendar modifiedDate)
  {
    //not implemented
  }

  @Override
  public void validate()
  {
    //not implemented
  }

  @Override
  public Id getId()
  {
    return null;
  }

  @Override
  public void setId(Id id)
  {
    //not implemented
  }


  /**
   * Returns the user name of this batch connection
   */
  public String getRawUserName()
  {
    String userName = this._bbAttributes.getString(USER_NAME);
    return userName;
  }

  /**
   * Returns the user associated with this batch enrollment
   */
  public User getUser() throws ValidationException
  {
    String userName = getRawUserName();
    if(null == userName){
      // A missing user name fails validation, whereas a missing course id in getCourse just yields
      // null.
      throw new ValidationException("User name not specified");
    }
    
    try
    {
      UserDbLoader userLoader = UserDbLoader.Default.getInstance(); 
      User user = userLoader.loadByUserName(userName);
      return user;
    }
    catch(PersistenceException e)
    {
      // Only a load failure is turned into the "no user" message; a null result from the loader is
      // returned as is.
      throw new ValidationException(BundleManagerFactory.getInstance().getBundle("batch_tools").getString("error.no_user.new", userName));
    }
  }


  /**
   * Returns the course id for this batch connection
   */
  public String getRequestedCourse()
  {
    String courseId = this._bbAttributes.getString(COURSE_ID);
    return courseId;
  }

  /**
   * Returns the course associated with this batch enrollment
   */
  public Course getCourse()
  {
    String courseId = getRequestedCourse();
    if(null == courseId)
    {
      // Null covers both an unset course id and a failed or empty lookup, so callers cannot tell
      // them apart; persist reports all of them as "course not found".
      return null;
    }
    
    Course course = null;
    try
    {
      CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
      course = courseLoader.loadByCourseId(courseId);

    }
    catch(PersistenceException pe)
    {
      return null;
    }
    if(course == null)
    {
      return null;
    }
    else
    {
      return course;
    }
  }


  /**
   * Returns the role name for this batch connection
   */
  public String getRawRole()
  {
    String role = this._bbAttributes.getString(COURSE_ROLE);
    return role;
  }


  /**
   * Returns the role associated with this batch enrollment
   */
  public CourseMembership.Role getRole(boolean isOrg)
  {
    // A null result means the raw text did not match a known role for the course or organization
    // mode.
    return BatchUtil.getRoleFromString(getRawRole(), isOrg);
  }

  /**
   * Whether or not the course is available
   */
  public boolean getCourseAvailable()
  {
    boolean avail = this._bbAttributes.getBoolean(COURSE_AVAILABILITY);
    return avail;
  }
  
  
  /**
   * Whether or not the system is available
   */
  public boolean getSystemAvailable()
  {
    boolean avail = this._bbAttributes.getBoolean(SYSTEM_AVAILABILITY);
    return avail;
  }
}
