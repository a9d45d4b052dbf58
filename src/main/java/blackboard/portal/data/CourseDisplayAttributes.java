package blackboard.portal.data;

import blackboard.data.course.Course;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.servlet.PortalUtil;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to store display data associated with a course.
 * Used to easily pass around a list of course-specific portfolio attributes.
 * 
 */
public class CourseDisplayAttributes
{
  /*
   * external references of the modules whose admin-level extra info
   * holds the module-wide display defaults
   */
  public static final String MY_ORGS_MODULE_EXT_REF = "community/my-organizations";
  public static final String MY_COURSES_MODULE_EXT_REF = "learning/advancedcourses";
  
  // extra info key prefixes for the display settings
  public static final String SHOW_COURSE_NAME_PREFIX = "amc.showcourse";
  /**
   * "amc.showcourse" is itself a prefix of this key, so
   * ExtraInfo.clearAllStartingWith(SHOW_COURSE_NAME_PREFIX) also removes course-id entries.
   */
  public static final String SHOW_COURSE_ID_PREFIX = "amc.showcourseid";
  public static final String SHOW_INSTRUCTORS_PREFIX = "amc.showinstructors";
  public static final String SHOW_ANNOUNCEMENTS_PREFIX = "amc.showannouncements";
  public static final String SHOW_TASKS_PREFIX = "amc.showtasks";
  public static final String SHOW_CALENDAR_ENTRIES_PREFIX = "amc.showcalentries";
  
  // built-in defaults, overwritten by refreshModuleSettingsCache()
  // when an admin has set a module-wide default
  private static Map<String, Boolean> _courseDisplayAttributes = new HashMap<String, Boolean>();
  private static Map<String, Boolean> _orgDisplayAttributes = new HashMap<String, Boolean>();
  
  /**
   * Runs once at class load. The built-in defaults are put in first, so they stay in effect when
   * no admin value exists or loading fails.
   */
  static
  {
    // default display settings for courses
    _courseDisplayAttributes.put(SHOW_COURSE_NAME_PREFIX, Boolean.TRUE);
    _courseDisplayAttributes.put(SHOW_COURSE_ID_PREFIX, Boolean.FALSE);
    _courseDisplayAttributes.put(SHOW_INSTRUCTORS_PREFIX, Boolean.FALSE);
    _courseDisplayAttributes.put(SHOW_ANNOUNCEMENTS_PREFIX, Boolean.TRUE);
    _courseDisplayAttributes.put(SHOW_TASKS_PREFIX, Boolean.FALSE);
    _courseDisplayAttributes.put(SHOW_CALENDAR_ENTRIES_PREFIX, Boolean.FALSE);
    
    // default display settings for organizations
    _orgDisplayAttributes.put(SHOW_COURSE_NAME_PREFIX, Boolean.TRUE);
    _orgDisplayAttributes.put(SHOW_COURSE_ID_PREFIX, Boolean.FALSE);
    _orgDisplayAttributes.put(SHOW_INSTRUCTORS_PREFIX, Boolean.FALSE);
    _orgDisplayAttributes.put(SHOW_ANNOUNCEMENTS_PREFIX, Boolean.TRUE);
    _orgDisplayAttributes.put(SHOW_TASKS_PREFIX, Boolean.FALSE);
    _orgDisplayAttributes.put(SHOW_CALENDAR_ENTRIES_PREFIX, Boolean.FALSE);
    
    try
    {
      // Both modules are loaded before either extra info is read. Only a PersistenceException is
      // caught here.
      ModuleDbLoader mdl = ModuleDbLoader.Default.getInstance();
      Module courseModule = mdl.loadByExtRef(MY_COURSES_MODULE_EXT_REF);
      Module orgModule = mdl.loadByExtRef(MY_ORGS_MODULE_EXT_REF);
      
      // load the admin-level module preferences for display settings
      // names of preferences:
      // amc.showcourse, amc.showcourseid, amc.showinstructors, amc.showannouncements, amc.showtasks, amc.showcalentries
      // possible values: true/false
      
      PortalExtraInfo coursePEI = PortalUtil.loadPortalExtraInfo(courseModule.getId(), null);
      
      // The course-name key alone decides whether admin defaults exist. If it is set, all six keys
      // are copied, and any missing one becomes false, not its built-in default.
      if (StringUtil.notEmpty(coursePEI.getExtraInfo().getValue(SHOW_COURSE_NAME_PREFIX)))
      {
        // DEFAULT selects the course map; any level other than COMMUNITY does.
        refreshModuleSettingsCache(ServiceLevel.DEFAULT, coursePEI);
      }
      
      PortalExtraInfo orgPEI = PortalUtil.loadPortalExtraInfo(orgModule.getId(), null);
      
      if (StringUtil.notEmpty(orgPEI.getExtraInfo().getValue(SHOW_COURSE_NAME_PREFIX)))
      {
        refreshModuleSettingsCache(ServiceLevel.COMMUNITY, orgPEI);
      }
      
    }
    catch (PersistenceException e)
    {
      // The class still loads after this error, keeping the built-in defaults.
      LogServiceFactory.getInstance().logError("An error occurred while initializing course/org module default portal extra info cache", e);
    }
  }
  
  /**
   * Refreshes the display settings cache.
   * 
   * This cache stores the module-wide information on which information to display,
   * for courses or, with the community service level, for organizations.
   * 
   * @param serviceLevel
   * @param adminPEI
   */
  public static void refreshModuleSettingsCache(ServiceLevel serviceLevel, PortalExtraInfo adminPEI)
  {
    // Only admin-level extra info with no viewer id set is accepted. Otherwise one user's choices
    // would become the module-wide defaults for everyone.
    if (adminPEI.getPortalViewerId() != null && adminPEI.getPortalViewerId().getIsSet())
    {
      throw new IllegalArgumentException("you cannot pass a user level portal extra info to the display settings cache.");
    }
    
    Map<String, Boolean> displayAttributes = _courseDisplayAttributes;
    
    if (serviceLevel == ServiceLevel.COMMUNITY)
    {
      displayAttributes = _orgDisplayAttributes;
    }
    
    // Boolean.valueOf is true only for "true" in any case. For example, "TRUE" gives true, while
    // "yes", "" or null give false.
    displayAttributes.put(CourseDisplayAttributes.SHOW_COURSE_NAME_PREFIX, Boolean.valueOf(adminPEI.getExtraInfo().getValue(CourseDisplayAttributes.SHOW_COURSE_NAME_PREFIX)));
    displayAttributes.put(CourseDisplayAttributes.SHOW_COURSE_ID_PREFIX, Boolean.valueOf(adminPEI.getExtraInfo().getValue(CourseDisplayAttributes.SHOW_COURSE_ID_PREFIX)));
    displayAttributes.put(CourseDisplayAttributes.SHOW_INSTRUCTORS_PREFIX, Boolean.valueOf(adminPEI.getExtraInfo().getValue(CourseDisplayAttributes.SHOW_INSTRUCTORS_PREFIX)));
    displayAttributes.put(CourseDisplayAttributes.SHOW_ANNOUNCEMENTS_PREFIX, Boolean.valueOf(adminPEI.getExtraInfo().getValue(CourseDisplayAttributes.SHOW_ANNOUNCEMENTS_PREFIX)));
    displayAttributes.put(CourseDisplayAttributes.SHOW_TASKS_PREFIX, Boolean.valueOf(adminPEI.getExtraInfo().getValue(CourseDisplayAttributes.SHOW_TASKS_PREFIX)));
    displayAttributes.put(CourseDisplayAttributes.SHOW_CALENDAR_ENTRIES_PREFIX, Boolean.valueOf(adminPEI.getExtraInfo().getValue(CourseDisplayAttributes.SHOW_CALENDAR_ENTRIES_PREFIX)));
  }
  
  /**
   * Tuple class retrieving the given key (e.g., amc.showcourse.23451)
   * with the given value.
   *
   */
  public static class Tuple
  {
    /**
     * This is the full per-course key, such as amc.showcourse.23451, not the bare prefix.
     */
    private String key;
    private boolean show;
    
    /**
     * Creates a Tuple object with the given key/show.
     * 
     * @param key The Portfolio attribute key, e.g., amc.showcourse.23451
     * @param show The value
     */
    public Tuple(String key, boolean show)
    {
      this.key = key;
      this.show = show;
    }
    
    /**
     * Returns the key, e.g., amc.showcourse.23451.
     * @return
     */
    public String getKey()
    {
      return key;
    }
    
    /**
     * Returns whether to show the attribute or not.
     * @return
     */
    public boolean getShow()
    {
      return show;
    }
  }
  
  /**
   * Leaves the course and every Tuple null.
   */
  public CourseDisplayAttributes()
  {
    
  }
  
  public CourseDisplayAttributes(Course course, PortalExtraInfo userPEI)
  {
    // This must be assigned before the getPeiValue calls, which read this.course. userPEI must not
    // be null.
    this.course = course;
    
    showCourse = getPeiValue(SHOW_COURSE_NAME_PREFIX, userPEI);
    showCourseId = getPeiValue(SHOW_COURSE_ID_PREFIX, userPEI);
    showInstructors = getPeiValue(SHOW_INSTRUCTORS_PREFIX, userPEI);
    showAnnouncements = getPeiValue(SHOW_ANNOUNCEMENTS_PREFIX, userPEI);
    showTasks = getPeiValue(SHOW_TASKS_PREFIX, userPEI);
    showCalEntries = getPeiValue(SHOW_CALENDAR_ENTRIES_PREFIX, userPEI);
  }
  
  /**
   * Gets the default display attributes for the given service level.
   * 
   * @param serviceLevel
   * @return
   */
  public static Map<String, Boolean> getDefaultDisplayAttributes(ServiceLevel serviceLevel)
  {
    if (serviceLevel == ServiceLevel.COMMUNITY)
    {
      // This is the cached map itself, so later refreshModuleSettingsCache calls show through to
      // holders of it.
      return _orgDisplayAttributes;
    }
    else
    {
      return _courseDisplayAttributes;
    }
  }
  
  private Course course;
  private Tuple showCourse;
  private Tuple showCourseId;
  private Tuple showInstructors;
  private Tuple showAnnouncements;
  private Tuple showTasks;
  private Tuple showCalEntries;
  
  public Course getCourse()
  {
    return course;
  }
  
  public Tuple getShowCourse()
  {
    return showCourse;
  }
  
  public Tuple getShowCourseId()
  {
    return showCourseId;
  }
  
  public Tuple getShowInstructors()
  {
    return showInstructors;
  }
  
  public Tuple getShowAnnouncements()
  {
    return showAnnouncements;
  }
  
  public Tuple getShowTasks()
  {
    return showTasks;
  }
  
  public Tuple getShowCalEntries()
  {
    return showCalEntries;
  }
  
  /**
   * Determines the correct user preference based on course ID.
   * 
   * @param keyPrefix (e.g., amc.showcourse)
   * @param userPEI
   * @return The correct tuple of the user value or the default administrator value, or the original administrator-less default
   */
  private Tuple getPeiValue(String keyPrefix, PortalExtraInfo userPEI)
  {
    // The service level only chooses which default map to fall back on.
    boolean isOrg = (course.getServiceLevelType() == ServiceLevel.COMMUNITY);
    
    // is there a user value?
    String key = keyPrefix + "." + course.getId().toExternalString();
    String value = userPEI.getExtraInfo().getValue(key);
    
    // is there an administrator value?
    if (value == null)
    {
      // The bare prefix key is the fallback used for every course.
      value = userPEI.getExtraInfo().getValue(keyPrefix);
    }
    
    // no administrator value? use the default values
    return new Tuple(key, value == null ? (isOrg ? _orgDisplayAttributes.get(keyPrefix) : _courseDisplayAttributes.get(keyPrefix)) : Boolean.valueOf(value));
  }
}
