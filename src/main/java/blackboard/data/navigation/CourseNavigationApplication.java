/*
 * Extends the application label with a course id and flags for observers, guests, enablement and
 * visibility, all kept in the inherited attribute map. It resolves its label against its own
 * bundle instead of the parent's, and validate requires both a set course id and a non-empty
 * application string, gathering every missing field into one exception.
 */
package blackboard.data.navigation;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;

@SuppressWarnings("unused")
public class CourseNavigationApplication extends ApplicationLabel
{
  private static final long serialVersionUID = -8707373971836232495L;
  public static final DataType DATA_TYPE = new DataType(CourseNavigationApplication.class);
  private static final String RESOURCE_BUNDLE = "application";
  
  @SuppressWarnings({ "nls" })  
  public CourseNavigationApplication()
  {
    // Starts with an unset course id, so validate reports the course as missing until setCourseId
    // is called; observers and guests start disallowed, and the application starts enabled and
    // visible.
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setBoolean("AllowObservers", false);
    _bbAttributes.setBoolean("AllowGuests", false);
    _bbAttributes.setBoolean("IsEnabled", true);
    _bbAttributes.setBoolean("IsVisible", true);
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
  @Override
  public String getPersistentLabel()
  {
    // Reads the same Label attribute that the inherited setLabel writes.
    return(_bbAttributes.getSafeString("Label"));
  }

  @SuppressWarnings({ "nls" })
  @Override
  public String getLabel()
  {
    // Needed because the parent's getLabel uses the parent's private bundle name; without this
    // override labels here would resolve against application_label instead of application.
    return(LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentLabel()));
  }

  @SuppressWarnings({ "nls" })
  public boolean getAllowObservers()
  {
    return(_bbAttributes.getSafeBoolean("AllowObservers"));
  }

  @SuppressWarnings({ "nls" })  
  public void setAllowObservers(boolean bAllowObservers)
  {
    _bbAttributes.setBoolean("AllowObservers", bAllowObservers);
  }

  @SuppressWarnings({ "nls" })
  public boolean getAllowGuests()
  {
    return(_bbAttributes.getSafeBoolean("AllowGuests"));
  }

  @SuppressWarnings({ "nls" })  
  public void setAllowGuests(boolean bAllowGuests)
  {
    _bbAttributes.setBoolean("AllowGuests", bAllowGuests);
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

  @SuppressWarnings({ "nls" })  
  public boolean getIsVisible()
  {
    return(_bbAttributes.getSafeBoolean("IsVisible"));
  }

  @SuppressWarnings({ "nls" })  
  public void setIsVisible(boolean bIsVisible)
  {
    _bbAttributes.setBoolean("IsVisible", bIsVisible);
  }

  /*
   * Overridden to specify CourseNavigationApplication DataType
   */
  @SuppressWarnings({ "nls" }) 
  public DataType getDataType()
  {
    return(CourseNavigationApplication.DATA_TYPE);
  }

  /*
   * Throws an exception when required fields are not filled in.
   */
  @SuppressWarnings({ "nls" })
  public void validate() throws ValidationException
  {
    // Warnings are collected before anything is thrown, so a caller sees every missing field at
    // once: with neither a course id nor an application set, the exception carries two warnings,
    // the course one first.
    ValidationException ve = new ValidationException();
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("data_validation");

    String required = bundle.getString("required");
    String courseId =  bundle.getString("required.courseid");
    String application =  bundle.getString("required.application");       

    // Checks isSet rather than null because the constructor fills in Id.UNSET_ID.
    if (!getCourseId().isSet())
      ve.addWarning(new ValidationWarning(required, courseId));

    if (getApplication() == null || getApplication().length() == 0)
      ve.addWarning(new ValidationWarning(required, application));

    if (ve.getWarnings().size() > 0)
      throw ve;
  }
  //CHECKSTYLE:SUPPRESS FINAL LINE  
}
