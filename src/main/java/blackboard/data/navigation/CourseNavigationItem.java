/*
 * Represents a course-scoped navigation item identified by an internal handle, with an enabled
 * flag, all stored in the inherited attribute map. Callers set the course id and handle, then call
 * validate, which throws with one warning per missing required field.
 */
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

@SuppressWarnings("unused")
public class CourseNavigationItem extends BbObject
{
  private static final long serialVersionUID = 3206404574483143696L;
  public static final DataType DATA_TYPE = new DataType(CourseNavigationItem.class);

  /**
   * Default constructor
   */
  @SuppressWarnings({ "nls" })
  public CourseNavigationItem()
  {
    // Defaults leave the item enabled but with no course and no handle, so a fresh instance fails
    // validate with two warnings.
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setString("InternalHandle", null);
    _bbAttributes.setBoolean("IsEnabled", true);
  }

  @SuppressWarnings({ "nls" })
  public Id getCourseId()
  {
    return(_bbAttributes.getSafeId("CourseId"));
  }

  @SuppressWarnings({ "nls" })
  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId("CourseId", iCourseId);
  }

  @SuppressWarnings({ "nls" })
  public String getInternalHandle()
  {
    // Returns the stored handle; validate treats null or empty as missing.
    return(_bbAttributes.getSafeString("InternalHandle"));
  }

  @SuppressWarnings({ "nls" })
  public void setInternalHandle(String strInternalHandle)
  {
    _bbAttributes.setString("InternalHandle", strInternalHandle);
  }

  @SuppressWarnings({ "nls" })
  public boolean getIsEnabled()
  {
    return(_bbAttributes.getSafeBoolean("IsEnabled"));
  }

  @SuppressWarnings({ "nls" })
  public void setIsEnabled(boolean bIsEnabled)
  {
    _bbAttributes.setBoolean("IsEnabled", bIsEnabled);
  }

  @Override
  @SuppressWarnings({ "nls" })
  public DataType getDataType()
  {
    return(CourseNavigationItem.DATA_TYPE);
  }

  /*
   * Throws an exception when required fields are not filled in.
   */
  @SuppressWarnings({ "nls" })
  public void validate() throws ValidationException
  {
    // All required-field checks run before the throw, so the exception lists every problem at once
    // rather than only the first.
    ValidationException ve = new ValidationException();
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("data_validation");

    String required = bundle.getString("required");
    String courseId =  bundle.getString("required.courseid");
    String internal_handle =  bundle.getString("required.internalhandle");       	

    // An id equal to Id.UNSET_ID, as set by the constructor, counts as missing here.
    if (!getCourseId().isSet())
      ve.addWarning(new ValidationWarning(required, courseId));

    if (getInternalHandle() == null || getInternalHandle().length() == 0)
      ve.addWarning(new ValidationWarning(required, internal_handle));

    // Throws only when at least one warning was added; with course id and handle both set,
    // validate returns normally.
    if (ve.getWarnings().size() > 0)
      throw ve;
  }
}
