/*
 * Represents one entry in a course's table of contents, storing a course id, content id, label,
 * URL, target type, position and several flags in the inherited attribute map. The target type
 * decides what else the entry needs: validate always requires a course id, then requires an
 * internal handle, content id or URL only for the APPLICATION, CONTENT or URL targets
 * respectively. Labels are stored raw and resolved through the design_template_item bundle by
 * getLabel, and position access comes through the Positionable interface.
 */
package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

@SuppressWarnings({ "nls", "unused" })

@PublicAPI
public class CourseToc extends BbObject implements Positionable
{
  private static final long serialVersionUID = 7657130675369425612L;
  /** Data type */
  public static final DataType DATA_TYPE = new DataType(CourseToc.class);
  // Public so code outside the class can resolve persisted labels against the same bundle getLabel
  // uses.
  public static final String RESOURCE_BUNDLE = "design_template_item";
  /**
   * Enumeration of target types
   */
  public static final class Target extends BbEnum
  {

    /** Application */
    public static final Target APPLICATION = new Target("APPLICATION");

    /** Content */
    public static final Target CONTENT = new Target("CONTENT");

    /** Content Item */
    public static final Target CONTENT_ITEM = new Target("CONTENT_ITEM");

    /** URL Link */
    public static final Target LINK = new Target("LINK");

    /** Staff Info */
    public static final Target STAFF_INFO = new Target("STAFF_INFO");

    /** URL */
    public static final Target URL = new Target("URL");

    /** Divider */
    public static final Target DIVIDER = new Target("DIVIDER");

    /** Subheader */
    public static final Target SUBHEADER = new Target("SUBHEADER");

    /** Module */
    public static final Target MODULE = new Target("MODULE");

    /** Default target type */
    public static final Target DEFAULT = (Target)defineDefault(CONTENT);

    /**
     * Private in a final class, so the constants declared above are the only Target instances that
     * can exist.
     */
    private Target(String s)
    {
      super(s);
    }

    public static Target[] getValues()
    {
      // Delegates to BbEnum.getValues with this class and casts the result to a Target array.
      return (Target[])BbEnum.getValues(Target.class);
    }

    /**
     * Returns Target for supplied external string, if valid.
     *
     * @param externalString the external string version of the Target
     * @return Target with same external string
     * @throws IllegalArgumentException if supplied string does not correspond to a valid Target
     */
    public static Target fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (Target)BbEnum.fromExternalString(externalString, Target.class);
    }
  }

  /**
   * Default constructor to initialize TOC attributes
   */
  public CourseToc()
  {
    // Course and content ids start as Id.UNSET_ID, so validate can tell they were never assigned
    // by checking isSet.
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setId("ContentId", Id.UNSET_ID);
    _bbAttributes.setString("Label", null);
    _bbAttributes.setString("Url", null);
    // Target.DEFAULT is defined from CONTENT, so a new entry validates as content and needs a
    // content id unless setTargetType changes it.
    _bbAttributes.setBbEnum("TargetType", Target.DEFAULT);
    // Position starts at -1 and stays there until setPosition is called.
    _bbAttributes.setInteger("Position", -1);
    // New entries open in a new window, are enabled and are entry points by default, while
    // observers and guests are excluded and both content flags start false.
    _bbAttributes.setBoolean("LaunchInNewWindow", true);
    _bbAttributes.setBoolean("IsEnabled", true);
    _bbAttributes.setBoolean("IsEntryPoint", true);
    _bbAttributes.setBoolean("AllowObservers", false);
    _bbAttributes.setString("InternalHandle", null);
    _bbAttributes.setBoolean("AllowGuests", false);
    _bbAttributes.setBoolean("ContentAvailable", false);
    _bbAttributes.setBoolean("ContentEmpty", false);
  }

  public Id getCourseId()
  {
    return(_bbAttributes.getSafeId("CourseId"));
  }

  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId("CourseId", iCourseId);
  }

  public Id getContentId()
  {
    return(_bbAttributes.getSafeId("ContentId"));
  }

  public void setContentId(Id iContentId)
  {
    _bbAttributes.setId("ContentId", iContentId);
  }

  public String getPersistentLabel()
  {
    return (_bbAttributes.getSafeString("Label"));
  }

  public String getLabel()
  {
    // The raw Label attribute is the lookup key, so changing either the bundle or the stored value
    // changes the text returned.
    return(LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentLabel()));
  }

  public void setLabel(String strLabel)
  {
    _bbAttributes.setString("Label", strLabel);
  }

  public String getUrl()
  {
    return(_bbAttributes.getSafeString("Url"));
  }

  public void setUrl(String strUrl)
  {
    _bbAttributes.setString("Url", strUrl);
  }

  public Target getTargetType()
  {
    // Casts the stored BbEnum back to Target; the constructor and setTargetType only ever store
    // Target values.
    return((Target)_bbAttributes.getBbEnum("TargetType"));
  }

  public void setTargetType(Target eTargetType)
  {
    _bbAttributes.setBbEnum("TargetType", eTargetType);
  }

  public int getPosition()
  {
    return(_bbAttributes.getSafeInteger("Position"));
  }

  public void setPosition(int nPos)
  {
    _bbAttributes.setInteger("Position", nPos);
  }

  public boolean getLaunchInNewWindow()
  {
    return(_bbAttributes.getSafeBoolean("LaunchInNewWindow"));
  }

  public void setLaunchInNewWindow(boolean bLaunchInNewWindow)
  {
    _bbAttributes.setBoolean("LaunchInNewWindow", bLaunchInNewWindow);
  }

  public boolean getIsEnabled()
  {
    return(_bbAttributes.getSafeBoolean("IsEnabled"));
  }

  public void setIsEnabled(boolean bIsEnabled)
  {
    _bbAttributes.setBoolean("IsEnabled", bIsEnabled);
  }

  public boolean getIsEntryPoint()
  {
    return(_bbAttributes.getSafeBoolean("IsEntryPoint"));
  }

  public void setIsEntryPoint(boolean bIsEntryPoint)
  {
    _bbAttributes.setBoolean("IsEntryPoint", bIsEntryPoint);
  }

  public boolean getAllowObservers()
  {
    return(_bbAttributes.getSafeBoolean("AllowObservers"));
  }

  public void setAllowObservers(boolean bAllowObservers)
  {
    _bbAttributes.setBoolean("AllowObservers", bAllowObservers);
  }

  public String getInternalHandle()
  {
    return(_bbAttributes.getSafeString("InternalHandle"));
  }

  public void setInternalHandle(String strInternalHandle)
  {
    _bbAttributes.setString("InternalHandle", strInternalHandle);
  }

  public boolean getAllowGuests()
  {
    return(_bbAttributes.getSafeBoolean("AllowGuests"));
  }

  public void setAllowGuests(boolean bAllowGuests)
  {
    _bbAttributes.setBoolean("AllowGuests", bAllowGuests);
  }

  /**
   * Set content available
   *
   * @param bValue
   */
  public void setContentAvailable(boolean bValue)
  {
    _bbAttributes.setBoolean("ContentAvailable", bValue);
  }

  /**
   * @return The availability of the content attached to the item
   */
  public boolean getContentAvailable()
  {
    return(_bbAttributes.getSafeBoolean("ContentAvailable"));
  }

  /**
   * Set content empty
   *
   * @param bValue
   */
  public void setContentEmpty(boolean bValue)
  {
    _bbAttributes.setBoolean("ContentEmpty", bValue);
  }

  /**
   * @return True if the content attached to the item is empty
   */
  public boolean getContentEmpty()
  {
    return(_bbAttributes.getSafeBoolean("ContentEmpty"));
  }

  /*
   * Overridden to specify CourseToc DataType
   */
  @Override
  public DataType getDataType()
  {
    return(CourseToc.DATA_TYPE);
  }

  /*
   * Throws an exception when required fields are not filled in.
   */
  @Override
  public void validate() throws ValidationException
  {
    // All bundle strings are fetched up front, even those the chosen target type does not need.
    ValidationException ve = new ValidationException();
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("data_validation");

    String required = bundle.getString("required");
    String courseId =  bundle.getString("required.courseid");
    String internal_handle =  bundle.getString("required.internalhandle");
    String contentid = bundle.getString("required.contentid");
    String url = bundle.getString("required.url");

    // The course id is required for every target type.
    if (!getCourseId().isSet())
      ve.addWarning(new ValidationWarning(required, courseId));

    // Targets are compared by reference, so only the shared Target constants match; LINK,
    // STAFF_INFO, DIVIDER, SUBHEADER, MODULE and CONTENT_ITEM fall through all branches and need
    // only the course id.
    if (getTargetType() == CourseToc.Target.APPLICATION)
    {
      // For applications, StringUtil.isEmpty decides whether the handle counts as missing.
      if (StringUtil.isEmpty(getInternalHandle()))
        ve.addWarning(new ValidationWarning(required, internal_handle));
    }
    else if (getTargetType() == CourseToc.Target.CONTENT)
    {
      // Example: a fresh entry with only setCourseId called keeps the CONTENT target and an unset
      // content id, so exactly one warning is added and validate throws.
      if (!getContentId().isSet())
        ve.addWarning(new ValidationWarning(required, contentid));
    }
    else if (getTargetType() == CourseToc.Target.URL)
    {
      // Null and empty URLs are both rejected; the URL's format is not checked.
      if (getUrl() == null || getUrl().length() == 0)
        ve.addWarning(new ValidationWarning(required, url));
    }

    // Throwing only after every check means the caller gets all missing fields in one exception.
    if (ve.getWarnings().size() > 0)
      throw ve;
  }
  //CHECKSTYLE:SUPPRESS FINAL LINE
}
