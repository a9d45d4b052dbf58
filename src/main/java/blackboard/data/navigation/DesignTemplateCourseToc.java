/*
 * Models one menu entry of a course design template, keeping every value in the inherited
 * _bbAttributes map under a string key rather than in fields. The constructor seeds each key with
 * a default, the getters and setters read and write those same keys, and validate checks whichever
 * fields the chosen Target makes required. Target is a closed set of entry kinds whose DEFAULT
 * aliases CONTENT, and DATA_TYPE identifies the class to the persistence layer.
 */
package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

public class DesignTemplateCourseToc extends BbObject implements Positionable
{

  /**
   * Seeds every attribute so each getter finds a stored value on a new object: target CONTENT via
   * Target.DEFAULT, position -1, launch in new window, enabled and relabel on, observers and
   * guests off, and all string keys null.
   */
  public DesignTemplateCourseToc()
  {
    _bbAttributes.setString("Label", null);
    _bbAttributes.setString("Url", null);
    _bbAttributes.setBbEnum("TargetType", Target.DEFAULT);
    _bbAttributes.setInteger("Position", -1);
    _bbAttributes.setBoolean("LaunchInNewWindow", true);
    _bbAttributes.setBoolean("IsEnabled", true);
    _bbAttributes.setBoolean("RelabelInd", true);
    _bbAttributes.setBoolean("AllowObservers", false);
    _bbAttributes.setString("InternalHandle", null);
    _bbAttributes.setBoolean("AllowGuests", false);
    _bbAttributes.setString("TemplateUid", null);
    _bbAttributes.setString("ContentHandler", null);
  }

  public String getLabel()
  {
    return _bbAttributes.getSafeString("Label");
  }

  public void setLabel(String strLabel)
  {
    _bbAttributes.setString("Label", strLabel);
  }

  public String getTemplateUid()
  {
    return _bbAttributes.getSafeString("TemplateUid");
  }

  public void setTemplateUid(String strTemplateUid)
  {
    _bbAttributes.setString("TemplateUid", strTemplateUid);
  }

  public String getUrl()
  {
    return _bbAttributes.getSafeString("Url");
  }

  public void setUrl(String strUrl)
  {
    _bbAttributes.setString("Url", strUrl);
  }

  public Target getTargetType()
  {
    return (Target)_bbAttributes.getBbEnum("TargetType");
  }

  public void setTargetType(Target eTargetType)
  {
    _bbAttributes.setBbEnum("TargetType", eTargetType);
  }

  public int getPosition()
  {
    return _bbAttributes.getSafeInteger("Position");
  }

  public void setPosition(int nPos)
  {
    _bbAttributes.setInteger("Position", nPos);
  }

  public boolean getLaunchInNewWindow()
  {
    return _bbAttributes.getSafeBoolean("LaunchInNewWindow");
  }

  public void setLaunchInNewWindow(boolean bLaunchInNewWindow)
  {
    _bbAttributes.setBoolean("LaunchInNewWindow", bLaunchInNewWindow);
  }

  /**
   * Backed by the RelabelInd key, so a search for this method's spelling will not find the stored
   * attribute name.
   */
  public boolean getRelableInd()
  {
    return _bbAttributes.getSafeBoolean("RelabelInd");
  }

  public void setRelableInd(boolean bRelableInd)
  {
    _bbAttributes.setBoolean("RelabelInd", bRelableInd);
  }

  public boolean getIsEnabled()
  {
    return _bbAttributes.getSafeBoolean("IsEnabled");
  }

  public void setIsEnabled(boolean bIsEnabled)
  {
    _bbAttributes.setBoolean("IsEnabled", bIsEnabled);
  }

  public boolean getAllowObservers()
  {
    return _bbAttributes.getSafeBoolean("AllowObservers");
  }

  public void setAllowObservers(boolean bAllowObservers)
  {
    _bbAttributes.setBoolean("AllowObservers", bAllowObservers);
  }

  public String getInternalHandle()
  {
    return _bbAttributes.getSafeString("InternalHandle");
  }

  public void setInternalHandle(String strInternalHandle)
  {
    _bbAttributes.setString("InternalHandle", strInternalHandle);
  }

  public String getContentHandler()
  {
    return _bbAttributes.getSafeString("ContentHandler");
  }

  public void setContentHandler(String contentHandler)
  {
    _bbAttributes.setString("ContentHandler", contentHandler);
  }

  public boolean getAllowGuests()
  {
    return _bbAttributes.getSafeBoolean("AllowGuests");
  }

  public void setAllowGuests(boolean bAllowGuests)
  {
    _bbAttributes.setBoolean("AllowGuests", bAllowGuests);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Collects at most one warning, since the two checks sit in exclusive branches: APPLICATION
   * needs a non-empty internal handle and URL needs a non-empty URL, while every other Target
   * passes with no checks. Messages come from the data_validation bundle, with the shared required
   * text as the first argument. For example, a URL entry with an empty URL gets one warning and
   * the exception is thrown; with a URL set, the method returns normally.
   */
  public void validate()
    throws ValidationException
  {
    ValidationException ve = new ValidationException();
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("data_validation");
    String required = bundle.getString("required");
    String internal_handle = bundle.getString("required.internalhandle");
    String url = bundle.getString("required.url");
    if(getTargetType() == Target.APPLICATION)
    {
      if(getInternalHandle() == null || getInternalHandle().length() == 0)
        ve.addWarning(new ValidationWarning(required, internal_handle));
    } else
    if(getTargetType() == Target.URL)
    {
      if(getUrl() == null || getUrl().length() == 0)
        ve.addWarning(new ValidationWarning(required, url));
    }
    // Thrown only when a warning was added, so callers see an exception exactly when a required
    // field is missing.
    if(ve.getWarnings().size() > 0)
      throw ve;
    else
      return;
  }

  public static final DataType DATA_TYPE;
  /**
   * Same bundle name that DesignTemplateCourseTocItem passes as a literal when it localizes
   * labels.
   */
  public static final String RESOURCE_BUNDLE = "design_template_item";
  private static final long serialVersionUID = 5921589993060638626L;

  static
  {
    DATA_TYPE = new DataType(blackboard.data.navigation.DesignTemplateCourseToc.class);
  }

  /**
   * Typed enumeration of entry kinds built on BbEnum; instances exist only as the constants below
   * because the constructor is private.
   */
  public static final class Target extends BbEnum
  {

    public static Target[] getValues()
    {
      return (Target[])BbEnum.getValues(blackboard.data.navigation.DesignTemplateCourseToc.Target.class);
    }

    /**
     * Maps a stored string back to its constant through BbEnum, and declares
     * IllegalArgumentException for strings that match none.
     */
    public static Target fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      return (Target)BbEnum.fromExternalString(externalString, blackboard.data.navigation.DesignTemplateCourseToc.Target.class);
    }

    public static final Target APPLICATION = new Target("APPLICATION");
    public static final Target CONTENT = new Target("CONTENT");
    public static final Target CONTENT_ITEM = new Target("CONTENT_ITEM");
    public static final Target LINK = new Target("LINK");
    public static final Target STAFF_INFO = new Target("STAFF_INFO");
    public static final Target URL = new Target("URL");
    public static final Target DIVIDER = new Target("DIVIDER");
    public static final Target SUBHEADER = new Target("SUBHEADER");
    public static final Target MODULE = new Target("MODULE");
    public static final Target DEFAULT;

    private Target(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Runs after the constant initializers above because static initialization follows textual
     * order, so CONTENT already exists when it is registered as the default; moving this block
     * earlier would pass null.
     */
    static 
    {
      DEFAULT = (Target)defineDefault(blackboard.data.navigation.DesignTemplateCourseToc.Target.CONTENT);
    }
  }

}
