package blackboard.util;

import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.resolver.Resolver;

/**
 * A utility to help build image URLs.
 */
public class ImageUrlUtil
{
  /*
  /*-------------------------------------------------------------------------
  -----
  -----     Public Constants
  -----
   */
  public static final String ORG_ICONSET_SETTING = ("C_icon_themes");
  public static final String COURSE_ICONSET_SETTING = ("F_icon_themes");
  public static final String ICONSET_2016 = "12";
  /*
  /*-------------------------------------------------------------------------
  -----
  -----     Private Constants
  -----
   */
  private static final String DEFAULT_TITLEBAR = "blackboard_on.gif";
  private static final String ICON_SET_STUB = "/images/ci/sets/set";
  public static final String ICON_STUB = "/images/ci/icons/";

  /*
  /*-------------------------------------------------------------------------
  -----
  -----     Public Methods
  -----
   */

  /**
   * Creates a relative path to an icon located under /images/ci/icons/.
   *
   * @param iconName The icon name.
   * @return The relative icon path.
   */
  public static String getRelativeIconPath(String iconName)
  {
    return ICON_STUB + iconName;
  }

  /**
   * return the iconset stub for a given SL
   * @param serviceLevelType
   * @return
   */
  public static String getIconSetStub(Course.ServiceLevel serviceLevelType)
  {
    return ICON_SET_STUB + getIconSet(serviceLevelType) + "/";
  }

  public static String getTitlebarIcon(NavigationItem ni, NavigationApplication na, Course.ServiceLevel serviceLevelType)
  {
    String icon = "";

    // first try the NI
    icon = ni.getSrc();

    // if not then try the NApp
    if (StringUtil.isEmpty(icon) && na != null)
    {
      icon = na.getLargeIcon();
    }

    // if its set
    if (StringUtil.notEmpty(icon) && !icon.startsWith("/") && !UrlUtil.isFullUrl(icon))
    {
      // add the value to the set path
      icon = getIconSetStub(serviceLevelType) + icon;

      // for iconset 12, switch to svg instead
      icon = convertIconSetImageNameToSvgIfNeeded(icon, serviceLevelType);
    }
    else
    {
      icon = Resolver.getDefaultResolver().resolve(icon);
    }

    return icon;
  }

  /**
   * If the current icon set uses svg files, change a gif file name
   * to the matching svg file name.
   * @param icon
   */
  public static String convertIconSetImageNameToSvgIfNeeded(String icon)
  {
    return convertIconSetImageNameToSvgIfNeeded(icon, getServiceLevel());
  }

  private static String convertIconSetImageNameToSvgIfNeeded(String icon, Course.ServiceLevel serviceLevelType)
  {
    String returnIcon = icon;
    String iconSet = getIconSet(serviceLevelType);
    if (StringUtil.isEqual(iconSet, ICONSET_2016))
    {
      // The whole path is lowercased, not just the extension, so mixed-case directory names change
      // too.
      returnIcon = icon.toLowerCase().replace(".gif", ".svg");
    }
    return returnIcon;
  }

  /**
   * Gets the icon set in use for the given Org and Course
   * @param serviceLevelType
   * @return
   */
  public static String getIconSet(Course.ServiceLevel serviceLevelType)
  {
    // Any service level other than FULL or COMMUNITY, including null, uses this system key.
    String regKey = "S_icon_themes";

    if (serviceLevelType == Course.ServiceLevel.FULL)
    {
      regKey = COURSE_ICONSET_SETTING;
    }
    else if (serviceLevelType == Course.ServiceLevel.COMMUNITY)
    {
      regKey = ORG_ICONSET_SETTING;
    }

    String strIconSet = SystemRegistryUtil.getString(regKey, "01");
    // Single-digit settings are zero-padded so "1" becomes "01" and matches values such as
    // ICONSET_2016.
    if (strIconSet.length() == 1)
    {
      strIconSet = "0" + strIconSet;
    }
    return strIconSet;
  }

  /**
   * Compute the titlebar icon based on the icon set settings
   * and the serviceLevelType
   * @param iconName
   * @param serviceLevel
   */
  public static String getTitlebarIcon(String iconName, Course.ServiceLevel serviceLevel)
  {
    if (StringUtil.isEmpty(iconName))
    {
      iconName = DEFAULT_TITLEBAR;
    }
    return getIconSetStub(serviceLevel) + convertIconSetImageNameToSvgIfNeeded(iconName, serviceLevel);
  }

  public static String getTitlebarIcon(String iconName)
  {
    Course.ServiceLevel sl = getServiceLevel();
    return getTitlebarIcon(iconName, sl);
  }

  /**
   *
   * @return the service level
   */
  private static Course.ServiceLevel getServiceLevel()
  {
    Course.ServiceLevel sl = Course.ServiceLevel.SYSTEM;
    // Any failure reading the context falls back to the system level, and so does the absence of a
    // course.
    try
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      if (null != ctx)
      {
        Course c = ctx.getCourse();
        if (null != c)
        {
          sl = c.getServiceLevelType();
        }
      }
    }
    catch (Exception e)
    {
      // fall back to the system service level
      sl = Course.ServiceLevel.SYSTEM;
    }
    return sl;
  }
}
