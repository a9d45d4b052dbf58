/*
 * Maps one persisted delivery-method setting: for an owner, a course, a source and event type and
 * a method code, it records whether the method is enabled and whether the user may change it.
 * Nested enums give the stored letters for the context type (course or org) and for the level at
 * which a setting applies. A second enum lists fixed settings that are not tied to an event. The
 * static helper turns these into a localized map keyed by event type. Equality and hashing cover
 * every persisted field plus the id, but not the transient localized name.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.DiscoverableModuleSettingEvent;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

@Table( "eud_method_setting" )
public class NotificationMethodSetting extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(NotificationMethodSetting.class);

  /**
   * Codes that can go in _methodType; the string itself is what gets compared, not one of these
   * constant references.
   */
  public static final String EMAIL_DISTRIBUTOR = "EM";
  public static final String DASHBOARD_DISTRIBUTOR = "DA";
  public static final String SMS_DISTRIBUTOR = "TM";
  public static final String T2V_DISTRIBUTOR = "TV";
  /**
   * Used as the field default, so a setting built with the no-arg constructor lets the user change
   * it until told otherwise.
   */
  private static final boolean DEFAULT_CAN_USER_CHANGE_METHOD_SETTINGS = true;
  /**
   * Every NonEventMethodSetting constant uses this as its source type.
   */
  public static final String SOURCE_TYPE_OF_MISC_SETTINGS = "ZZ";
  public static final String NOTIFICATION_OVERRIDE = "ALL-METHOD";

  @Column(value = "owner_pk1", def = "ownerUserId")
  @RefersTo(User.class)
  protected Id _ownerUserId;

  @Column(value = "crsmain_pk1", def = "courseId")
  @RefersTo(Course.class)
  protected Id _courseId;

  @Column(value = "source_type", def = "sourceType")
  protected String _sourceType;

  @Column(value = "event_type", def = "eventType", multiByte=true)
  protected String _eventType;

  @Column(value = "method_type", def = "methodType")
  protected String _methodType;

  /**
   * Both flags default to true, but the full constructor overwrites them with its arguments.
   */
  @Column(value = "can_user_change_ind", def = "canUserChange")
  private boolean _canUserChange = DEFAULT_CAN_USER_CHANGE_METHOD_SETTINGS;

  @Column(value = "enabled_ind", def = "isEnabled")
  private boolean _isEnabled = true;

  @Column(value = "context_type", def = "contextType")
  protected ContextType _contextType;

  @Column(value = "setting_level", def = "settingLevel")
  protected SettingLevel _settingLevel;

  private String _localizedMethodName = null;

  /**
   * Repeats the ContextType keys in declaration order.
   */
  @EnumValueMapping(values =
  { "C", "O" })
  public enum ContextType
  {
    COURSE("C"), ORG("O");

    private String _mappingKey;
    private ContextType(String mappingKey) {
      _mappingKey = mappingKey;
    }

    public String getMappingKey() {
      return _mappingKey;
    }

    // Exact, case-sensitive lookup. "O" gives ORG, while null, "" or "o" gives null.
    public static ContextType getTypeByKey(String key) {
      if(StringUtil.notEmpty(key)) {
        for(ContextType type : ContextType.values()) {
          if(type.getMappingKey().equals(key)){
            return type;
          }
        }
      }
      return null;
    }
  }

  /**
   * Repeats the SettingLevel keys in declaration order.
   */
  @EnumValueMapping(values =
  { "A", "G", "S" })
  public enum SettingLevel
  {
    ADMIN("A"), USER_GLOBAL("G"), USER_CONTEXT_SPECIFIC("S");

    private String _mappingKey;
    private SettingLevel(String mappingKey) {
      _mappingKey = mappingKey;
    }

    public String getMappingKey() {
      return _mappingKey;
    }

    // Same lookup rule as ContextType: "G" gives USER_GLOBAL, and anything unmatched gives null.
    public static SettingLevel getTypeByKey(String key) {
      if(StringUtil.notEmpty(key)) {
        for(SettingLevel type : SettingLevel.values()) {
          if(type.getMappingKey().equals(key)){
            return type;
          }
        }
      }
      return null;
    }
  }


  /**
   * Method settings that are not tied to a notification event. Each entry holds its
   * source type, event type, resource keys for name and description, parent tool,
   * whether individual email can be sent, and the roles it applies to.
   */
  public enum NonEventMethodSetting
  {
    /**
     * This is the only entry limited to instructor roles. The other three apply to both instructor
     * and student roles.
     */
    EWS(SOURCE_TYPE_OF_MISC_SETTINGS, "ews", "nautilus.method.settings.misc.ews",
        "nautilus.method.settings.misc.ews.description", CourseNavigationApplicationType.EARLY_WARNING_SYSTEM,
        false, NautilusUtils.getInstructorRoles()),

    /**
     * Every entry passes false for canSendIndividualEmail. Role sets are fetched once, when the
     * enum class initializes.
     */
    DISCUSSIONS(SOURCE_TYPE_OF_MISC_SETTINGS, "discussions", "nautilus.method.settings.misc.discussions",
        "nautilus.method.settings.misc.discussions.description", CourseNavigationApplicationType.DISCUSSION_BOARD,
        false, NautilusUtils.getInstructorAndStudentRoles()),
    BLOGS(SOURCE_TYPE_OF_MISC_SETTINGS, "blogs", "nautilus.method.settings.misc.blogs",
        "nautilus.method.settings.misc.blogs.description", CourseNavigationApplicationType.BLOGS,
        false, NautilusUtils.getInstructorAndStudentRoles()),
    JOURNALS(SOURCE_TYPE_OF_MISC_SETTINGS, "journals", "nautilus.method.settings.misc.journals",
        "nautilus.method.settings.misc.journals.description", CourseNavigationApplicationType.JOURNAL,
        false, NautilusUtils.getInstructorAndStudentRoles());

    private String _sourceType;
    private String _eventType;
    private String _resourceKey;
    private String _descriptionResourceKey;
    private CourseNavigationApplicationType _parentTool;
    private boolean _canSendIndividualEmail;
    private Set<CourseMembership.Role> _applicableRoles;

    private NonEventMethodSetting(String sourceType, String eventType, String resourceKey, String descriptionResourceKey,
                                 CourseNavigationApplicationType parentTool,boolean canSendIndividualEmail, Set<CourseMembership.Role> applicableRoles) {
      this._sourceType = sourceType;
      this._eventType = eventType;
      this._resourceKey = resourceKey;
      this._descriptionResourceKey = descriptionResourceKey;
      this._parentTool = parentTool;
      this._canSendIndividualEmail = canSendIndividualEmail;
      this._applicableRoles = applicableRoles;
    }

    public String getSourceType() {
      return _sourceType;
    }

    public String getEventType() {
      return _eventType;
    }

    public String getResourceKey() {
      return _resourceKey;
    }

    public String getDescriptionResourceKey() {
      return _descriptionResourceKey;
    }

    public CourseNavigationApplicationType getParentTool() {
      return _parentTool;
    }

    public boolean getCanSendIndividualEmail() {
      return _canSendIndividualEmail;
    }

    public Set<CourseMembership.Role> getApplicableRoles() {
      return _applicableRoles;
    }

    /**
     * Enum constants are single shared instances, so this change is seen by every later caller,
     * including getLocalizedEventMapForNonEventSettings.
     */
    public void setApplicableRoles(Set<CourseMembership.Role> roles) {
      this._applicableRoles = roles;
    }

    /**
     * Used to get a NonEventMethodSetting that matches the event type name. Returns
     * null if a match is not found.
     * @param eventType The event type being searched for.
     * @return A matching NonEventMethodSetting.
     */
    public static NonEventMethodSetting getSettingByEventType(String eventType) {
      // Matches on the event type string only, exactly and case-sensitively. "blogs" gives BLOGS,
      // while "Blogs", null or "" gives null.
      if(StringUtil.notEmpty(eventType)) {
        for(NonEventMethodSetting setting : NonEventMethodSetting.values()) {
          if(setting.getEventType().equals(eventType)){
            return setting;
          }
        }
      }
      return null;
    }
  }

  public NotificationMethodSetting()
  {
    super();
  }

  /**
   * Sets every persisted column except the id. The localized method name stays null.
   */
  public NotificationMethodSetting(Id ownerUserId, Id courseId, String sourceType, String eventType, String methodType,
                                   ContextType contextType, SettingLevel level, boolean enabled, boolean canUserChange)
  {
    this._ownerUserId = ownerUserId;
    this._courseId = courseId;
    this._sourceType = sourceType;
    this._eventType = eventType;
    this._methodType = methodType;
    this._canUserChange = canUserChange;
    this._contextType = contextType;
    this._settingLevel = level;
    this._isEnabled = enabled;
  }

  /**
   * Field-by-field copy that also carries over the id and the localized name. A null argument
   * throws NullPointerException on the first getter call.
   */
  public NotificationMethodSetting(NotificationMethodSetting setting)
  {
    this.setId(setting.getId());
    this._ownerUserId = setting.getOwnerUserId();
    this._courseId = setting.getCourseId();
    this._sourceType = setting.getSourceType();
    this._eventType = setting.getEventType();
    this._methodType = setting.getMethodType();
    this._canUserChange = setting.getCanUserChange();
    this._contextType = setting.getContextType();
    this._settingLevel = setting.getSettingLevel();
    this._isEnabled = setting.getIsEnabled();
    this._localizedMethodName = setting.getLocalizedMethodName();
  }

  public void setCourseId(Id id)
  {
    this._courseId = id;
  }

  public Id getCourseId()
  {
    return this._courseId;
  }

  public void setOwnerUserId(Id id)
  {
    this._ownerUserId = id;
  }

  public Id getOwnerUserId()
  {
    return this._ownerUserId;
  }

  public void setSourceType(String sourceType)
  {
    this._sourceType = sourceType;
  }

  public String getSourceType()
  {
    return this._sourceType;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public void setEventType(String eventType)
  {
    this._eventType = eventType;
  }

  public boolean getCanUserChange()
  {
    return _canUserChange;
  }

  public void setCanUserChange(boolean userChange)
  {
    _canUserChange = userChange;
  }

  public ContextType getContextType()
  {
    return _contextType;
  }

  public void setContextType(ContextType type)
  {
    _contextType = type;
  }

  public boolean getIsEnabled()
  {
    return _isEnabled;
  }

  public void setIsEnabled(boolean enabled)
  {
    _isEnabled = enabled;
  }

  public String getMethodType()
  {
    return _methodType;
  }

  public void setMethodType(String type)
  {
    _methodType = type;
  }

  public SettingLevel getSettingLevel()
  {
    return _settingLevel;
  }

  public void setSettingLevel(SettingLevel level)
  {
    _settingLevel = level;
  }

  public String getLocalizedMethodName()
  {
    return _localizedMethodName;
  }

  public void setLocalizedMethodName(String methodName)
  {
    _localizedMethodName = methodName;
  }

  /**
   *
   * @return true if the method is disabled and the user can't change it
   */
  public boolean isAlwaysOff() {
    // Only enabled=false with canUserChange=false gives true. A disabled setting the user may turn
    // back on returns false, as does any enabled setting.
    return !_isEnabled && !_canUserChange;
  }

  /**
   * @return map of event types to User friendly localized names for the UI.
   */
  public static Map<String, DiscoverableModuleSettingEvent> getLocalizedEventMapForNonEventSettings() {
    // Builds a new map on every call, with one entry per NonEventMethodSetting constant (four
    // today), keyed by event type such as "ews". Each value holds the bundle text for the entry's
    // resource key, its parent tool and its current role set. The description key and the
    // individual-email flag are not used.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus");
    Map<String, DiscoverableModuleSettingEvent> notificationTypeResourceMap = new HashMap<String, DiscoverableModuleSettingEvent>();
    for(NonEventMethodSetting setting : NonEventMethodSetting.values()) {
      DiscoverableModuleSettingEvent eventSetting =
          new DiscoverableModuleSettingEvent(bundle.getString(setting.getResourceKey()),
                                             setting.getParentTool(),
                                             setting.getApplicableRoles());
      notificationTypeResourceMap.put(setting.getEventType(), eventSetting);
    }
    return notificationTypeResourceMap;
  }

  /**
   * Source and event types go through StringUtil.isEqual, and the other references through the
   * null-safe ObjectUtils.equals. Any mismatch, a null argument or a different class gives false.
   */
  @Override
  public boolean equals(Object methodSetting)
  {
    boolean isEqual = false;
    if(this == methodSetting) {
      isEqual = true;
    } else if(methodSetting instanceof NotificationMethodSetting) {
      NotificationMethodSetting setting = (NotificationMethodSetting)methodSetting;

      isEqual = ObjectUtils.equals(getId(), setting.getId()) &&
          ObjectUtils.equals(_ownerUserId, setting._ownerUserId) &&
          ObjectUtils.equals(_courseId, setting._courseId) &&
          StringUtil.isEqual(_sourceType, setting._sourceType) &&
          StringUtil.isEqual(_eventType, setting._eventType) &&
          ObjectUtils.equals(_methodType, setting._methodType) &&
          ObjectUtils.equals(_contextType, setting._contextType) &&
          ObjectUtils.equals(_settingLevel, setting._settingLevel) &&
          _isEnabled == setting._isEnabled &&
          _canUserChange == setting._canUserChange;
    }

    return isEqual;
  }

  /**
   * Sums the field hashes, so the sum ignores field order, and int overflow simply wraps. Booleans
   * hash as 1231 or 1237. Multiplying the sum by 31 keeps equal objects on equal hashes.
   */
  @Override
  public int hashCode()
  {
    int hash = ObjectUtils.hashCode(getId()) +
               ObjectUtils.hashCode(_ownerUserId) +
               ObjectUtils.hashCode(_courseId) +
               ObjectUtils.hashCode(_sourceType) +
               ObjectUtils.hashCode(_eventType) +
               ObjectUtils.hashCode(_methodType) +
               ObjectUtils.hashCode(_contextType) +
               ObjectUtils.hashCode(_settingLevel) +
               ObjectUtils.hashCode(_isEnabled) +
               ObjectUtils.hashCode(_canUserChange);

    final int prime = 31;
    return prime * hash;
  }
}
