package blackboard.platform.batch.userenroll;

import blackboard.data.BbAttributes;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.batch.BatchUtil;

import java.util.Calendar;

/**
 * A user row from a batch enrollment feed, carrying the course role and
 * course availability in addition to the user attributes.
 */
public class BatchUserEnrollment extends User
{
  /**
   * Generated serial version UID
   */
  private static final long serialVersionUID = -798483717674687985L;

  // Public

  /** The data type for this data object. */
  public static final DataType DATA_TYPE = new DataType(BatchUserEnrollment.class);

  /** bb attribute key for course availability - in excess of user attributes */
  public static final String COURSE_AVAILABILITY = "Course Availablity";


  /**
   * Default constructor
   */
  public BatchUserEnrollment()
  {
    super();
    // Course availability defaults to true, so a row without the availability column enrolls the
    // user as available.
    _bbAttributes.setBoolean(COURSE_AVAILABILITY, true);
  }



  /* (non-Javadoc)
   * @see blackboard.persist.PersistenceObject#getDataType()
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }



  /**
   * Exposes the attribute map so feed columns, including the course availability column, can be
   * written into this object by name.
   */
  public BbAttributes getBbAttributes()
  {
    return _bbAttributes;
  }



  // No-ops

  public Calendar getCreatedDate()
  {
    return null;

  }

  public Calendar getModifiedDate()
  {
    return null;
  }

  public void setCreatedDate(Calendar d)
  {
    return;
  }

  public void setModifiedDate(Calendar d)
  {
    return;
  }

  /**
   * The id is ignored, and both dates always read as null.
   */
  public void setId(Id id)
  {
    return;
  }


  /**
   * The course role is read from the InstitutionRole column, not from a separate course role
   * column.
   */
  public String getRawRole()
  {
    return _bbAttributes.getString("InstitutionRole");
  }

  public CourseMembership.Role getRole(boolean isOrg)
  {
    // Returns null when the raw value is not a role recognised for a course or, with isOrg, an
    // organization.
    return BatchUtil.getRoleFromString(getRawRole(), isOrg);
  }

  public boolean getCourseAvailable()
  {
    return _bbAttributes.getBoolean(COURSE_AVAILABILITY);
  }
}
