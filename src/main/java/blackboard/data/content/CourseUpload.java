package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 * The CourseUpload class is used to represent individual uploads within a course
 * 
 * 
 */

@PublicAPI
public class CourseUpload extends Upload implements CourseUploadDef
{
  /**
   * Used by getDataType to identify this class.
   */
  public static final DataType DATA_TYPE = new DataType(CourseUpload.class);

  /** Serial Id */
  private static final long serialVersionUID = 5580613992462520127L;

  /**
   * Status Enum Type for a CourseUpload
   */
  public static final class Status extends BbEnum
  {
    public static final Status ADDED = new Status("ADDED");
    public static final Status SENT = new Status("SENT");
    public static final Status RECEIVED = new Status("RECEIVED");
    /**
     * New uploads start as ADDED through the constructor.
     */
    public static final Status DEFAULT = (Status)defineDefault(ADDED);

    private Status(String enumFieldName)
    {
      super(enumFieldName);
    }
  }

  /**
   * Default constructor
   */
  public CourseUpload()
  {
    //Initial values
    setComments("");
    // Comments start as an empty string instead of unset.
    setStatus(Status.DEFAULT);
  }

  /**
   * Get the comments for this upload
   * @return String - the comments
   */
  public String getComments()
  {
    return _bbAttributes.getSafeString(COMMENTS);
  }

  /**
   * Set the comments for this upload
   * @param comments - the comments
   */
  public void setComments(String comments)
  {
    _bbAttributes.setString(COMMENTS, comments);
  }

  /**
   * Get the status of this upload
   * @return Status - the enum status of this upload
   */
  public Status getStatus()
  {
    return (Status) _bbAttributes.getBbEnum(STATUS);
  }

  /**
   * Set the status of this upload
   * @param status - the new enum status of this upload
   */
  public void setStatus(Status status)
  {
    _bbAttributes.setBbEnum(STATUS, status);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Only the course membership id is required; throws with one warning when it is unset.
   */
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    if (!getCourseMembershipId().isSet())
    {
      ve
          .addWarning(new ValidationWarning("Required field not set.", "CourseMembershipId value must be set."));
    }

    if(ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }
}
