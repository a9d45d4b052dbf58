/*
 * Builds the fixed list of optional course settings that a user can choose to include, and decides
 * whether a given setting is included. getPossibleInclusions creates one DisplayVO per setting,
 * with a localized label that names either course or organization. It also records two historic
 * flags and the entitlements a user needs for that setting. Callers can filter the list per user
 * with checkEntitlements. isSettingIncluded then tests a chosen key against the set of keys the
 * user picked.
 */
package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helper for the course related settings that can optionally be included in a content exchange.
 * 
 */
public class CourseSettingCXHelper
{
  /**
   * One selectable setting: its key, its label, the historic import and copy flags as passed by
   * the builder, and the entitlements that gate it.
   */
  public static class DisplayVO
  {
    private String _setting;
    private String _displayName;
    private boolean _historicImport;
    private boolean _historicCopy;
    /**
     * Null means the setting needs no entitlement, and checkEntitlements then always allows it.
     */
    private Entitlement[] _entitlements;
    
    public DisplayVO(String setting, String displayName, boolean historicImport, boolean historicCopy, Entitlement[] entitlements)
    {
      _setting = setting;
      _displayName = displayName;
      _historicImport = historicImport;
      _historicCopy = historicCopy;
      _entitlements = entitlements;
    }

    public String getSetting()
    {
      return _setting;
    }

    public String getDisplayName()
    {
      return _displayName;
    }

    public boolean isHistoricImport()
    {
      return _historicImport;
    }
    
    public boolean isHistoricCopy()
    {
      return _historicCopy;
    }
    
    /**
     * Requires the user to hold every listed entitlement in the course and stops at the first one
     * missing; a null array returns true without any lookup.
     */
    public boolean checkEntitlements(Id userId, Id courseId)
    {
      if(_entitlements == null)
        return true;
      
      for(Entitlement e : _entitlements)
      {
        if(!SecurityUtil.userHasEntitlement(userId, courseId, e))
          return false;
      }
      
      return true;
    }
  }

  /**
   * Marker key: only when it is in the caller's set does isSettingIncluded restrict inclusion to
   * the keys listed there.
   */
  public static String LIMITED_SETTINGS = "limited";
  public static String NAV_SETTINGS = "navSettings";
  public static String BANNER_IMAGE = "bannerImage";
  public static String LANGUAGE_PACK = "language_pack";
  public static String AVAILABILITY = "availability";
  public static String DURATION = "duration";
  public static String ALLOW_GUESTS = "allow_guests";
  public static String ALLOW_OBSERVERS = "allow_observers";
  public static String ENROLLMENT = "enrollment";
  
  /**
   * Joined to a setting key to form its bundle key, for example "jsp_settings_" + "duration" gives
   * "jsp_settings_duration".
   */
  private static String LANGKEY_PREFIX = "jsp_settings_";

  /**
   * Get a list of settings that can optionally be included
   * 
   * @param isOrg
   *          true if handling an org
   * @return List<DisplayVO> of things that can be optionally exported
   */
  public static List<DisplayVO> getPossibleInclusions(boolean isOrg)
  {
    // The localized word for course or organization, passed as the message argument to every label
    // below.
    String courseOrg = BundleManagerFactory.getInstance().getBundle("common").getString(isOrg ? "common.service_level_label.organization" : "common.service_level_label.course");
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("copy");
    
    List<DisplayVO> inclusions = new ArrayList<DisplayVO>();
    
    // Navigation settings and banner image are flagged true for both import and copy, language
    // pack only for copy, and every later entry for neither.
    inclusions.add(new DisplayVO(NAV_SETTINGS, bundle.getString(LANGKEY_PREFIX + NAV_SETTINGS, courseOrg), true, true, null));
    inclusions.add(new DisplayVO(BANNER_IMAGE, bundle.getString(LANGKEY_PREFIX + BANNER_IMAGE, courseOrg), true, true, null));
    inclusions.add(new DisplayVO(LANGUAGE_PACK, bundle.getString(LANGKEY_PREFIX + LANGUAGE_PACK, courseOrg), false, true, null));
    // Availability and duration each need the configure-properties entitlement plus their own
    // specific one.
    inclusions.add(new DisplayVO(AVAILABILITY, bundle.getString(LANGKEY_PREFIX + AVAILABILITY, courseOrg), false, false, 
        new Entitlement[] { CourseEntitlement.COURSE_CONFIGURE_PROPERTIES_EXECUTE.getEntitlement(), CourseEntitlement.COURSE_AVAILABILITY_MODIFY.getEntitlement() }));
    inclusions.add(new DisplayVO(DURATION, bundle.getString(LANGKEY_PREFIX + DURATION, courseOrg), false, false,
        new Entitlement[] { CourseEntitlement.COURSE_CONFIGURE_PROPERTIES_EXECUTE.getEntitlement(), CourseEntitlement.COURSE_CONFIGURE_DURATION_EXECUTE.getEntitlement() }));
    inclusions.add(new DisplayVO(ALLOW_GUESTS, bundle.getString(LANGKEY_PREFIX + ALLOW_GUESTS, courseOrg), false, false, new Entitlement[] { CourseEntitlement.MODIFY_GUEST_ACCESS.getEntitlement() }));
    inclusions.add(new DisplayVO(ALLOW_OBSERVERS, bundle.getString(LANGKEY_PREFIX + ALLOW_OBSERVERS, courseOrg), false, false, new Entitlement[] { CourseEntitlement.MODIFY_GUEST_ACCESS.getEntitlement() }));
    inclusions.add(new DisplayVO(ENROLLMENT, bundle.getString(LANGKEY_PREFIX + ENROLLMENT, courseOrg), false, false, new Entitlement[] { CourseEntitlement.COURSE_ENROLLMENT_MODIFY.getEntitlement() }));
    
    return inclusions;
  }
  
  /**
   * A null set or a set without the "limited" marker includes everything. For example,
   * {"limited","duration"} includes "duration" but not "enrollment".
   */
  public static boolean isSettingIncluded(Set<String> inclusions, String setting)
  {
   if(inclusions == null)
    return true;
    
   if(!inclusions.contains(LIMITED_SETTINGS))
    return true;
   
   return inclusions.contains(setting);
  }
}
