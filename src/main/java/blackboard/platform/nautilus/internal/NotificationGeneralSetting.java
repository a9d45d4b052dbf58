/*
 * Represents one stored notification setting: a single attribute name/value pair in table
 * eud_general_setting, owned by a user, held at a level (admin or user-context global), scoped by
 * a context type, and flagged for whether users may change it. AdminAttribute lists each known
 * attribute with its stored name, default value, default user-change flag and resource key. The
 * value enums translate the one-letter codes kept in the value column into resource keys. Every
 * lookup returns null on empty or unknown input. equals and hashCode cover every field, including
 * the id and the unpersisted localized name.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import org.apache.commons.lang.ObjectUtils;

@Table("eud_general_setting")
public class NotificationGeneralSetting extends AbstractIdentifiable
{
  /**
   * Each constant's name is the string stored in the attribute name column. Several defaults are
   * codes from the value enums below: EMAIL_SETTING "N" resolves to EmailSettingValue.NONE,
   * TIME_BAND_SETTING "A" to TimebandSettingValue.ANYTIME, and SMS_SETTING and T2V_SETTING "N" to
   * their NONE constants.
   */
  public enum AdminAttribute
  {
    NOTIFICATION_ENABLED("notification_enabled", Boolean.FALSE.toString(), false, "nautilus.general.settings.enable.notification"),
    EMAIL_SETTING("email_setting", "N", false, "nautilus.general.settings.email.setting"),
    SUBMISSION_RECEIPTING("submission_receipting", Boolean.TRUE.toString(), false, "nautilus.general.settings.submission.receipting"),
    SMS_SETTING("sms_setting", "N", false, "nautilus.general.settings.sms.setting"),
    T2V_SETTING("t2v_setting", "N", false, "nautilus.general.settings.t2v.setting"),
    TIME_BAND_SETTING("time_band_setting", "A", false, "nautilus.general.settings.timeband.setting"),
    TIME_BAND_START_TIME("time_band_start_time", "07:00", false, "nautilus.general.settings.timeband.start_time"),
    TIME_BAND_END_TIME("time_band_end_time", "19:00", false, "nautilus.general.settings.timeband.end_time"),
    DEFAULT_SEND_DIGEST_TIME("default_digest_time", "23:00", false, "nautilus.general.settings.email.default.digest.sent.time"),
    /**
     * Numeric defaults are kept as strings, and callers must parse them. These three constants are
     * the only ones whose default user-change flag is true. The 120-day default lies below
     * MAX_DAYS_BEFORE_REMOVE (1000).
     */
    DAYS_BEFORE_REMOVE("days_before_remove", "120", true, "nautilus.general.settings.cleanup.days.before.remove"),
    DAYS_BEFORE_REMOVE_SHORT("days_before_remove_short", "28", true, "nautilus.general.settings.cleanup.days.before.remove.short"),
    REMINDER_INTERVAL("reminder_interval", "7", true, "nautilus.general.settings.reminder.interval"),
    /**
     * This default is read from GeneralUtil.getSystemAdminEmail() once, when the enum class
     * initializes. A later change to that address is not seen by getDefaultValue.
     */
    EMAIL_ADDRESS("email_address", GeneralUtil.getSystemAdminEmail(), false, "nautilus.general.settings.email.address");

    private String _name;
    private String _defaultValue;
    private boolean _defaultCanUserChange;
    private String _resourceKey;

    private AdminAttribute(String name, String defaultValue, boolean defaultCanUserChange, String resourceKey)
    {
      _name = name;
      _defaultValue = defaultValue;
      _defaultCanUserChange = defaultCanUserChange;
      _resourceKey = resourceKey;
    }

    public String getName()
    {
      return _name;
    }

    public String getDefaultValue()
    {
      return _defaultValue;
    }

    public boolean getDefaultCanUserChange()
    {
      return _defaultCanUserChange;
    }

    public String getResourceKey()
    {
      return _resourceKey;
    }

    /**
     * Scans every constant with a case-sensitive match on the stored name, not on the constant
     * name. For example, "sms_setting" gives SMS_SETTING, but "SMS_SETTING" gives null. A null or
     * empty name returns null without scanning, so callers must handle null.
     */
    public static AdminAttribute getAttributeByName(String name)
    {
      AdminAttribute result = null;
      if (StringUtil.notEmpty(name))
      {
        for (AdminAttribute attribute : AdminAttribute.values())
        {
          if (attribute.getName().equals(name))
          {
            result = attribute;
            break;
          }
        }
      }
      return result;
    }
  }

  /**
   * Codes stored as the value of the EMAIL_SETTING attribute.
   */
  public enum EmailSettingValue
  {
    NONE("N", "nautilus.general.settings.email.none"),
    INDIVIDUAL("I", "nautilus.general.settings.email.individual"),
    DIGEST("D", "nautilus.general.settings.email.digest");

    private String _mappingKey;
    private String _resourceKey;

    private EmailSettingValue(String mappingKey, String resourceKey)
    {
      _mappingKey = mappingKey;
      _resourceKey = resourceKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    public String getResourceKey()
    {
      return _resourceKey;
    }

    /**
     * Linear, case-sensitive match on the code. For example, "D" gives DIGEST, while "d", an empty
     * string or null gives null.
     */
    public static EmailSettingValue getSettingValueByMappingKey(String key)
    {
      EmailSettingValue result = null;
      if (StringUtil.notEmpty(key))
      {
        for (EmailSettingValue settingValue : EmailSettingValue.values())
        {
          if (settingValue.getMappingKey().equals(key))
          {
            result = settingValue;
            break;
          }
        }
      }
      return result;
    }

  }

  /**
   * The letter "A" means ANYTIME here but AVAILABLE in the SMS and T2V enums. The caller must pick
   * the enum that matches the attribute being read.
   */
  public enum TimebandSettingValue
  {
    RESTRICTED("R", "nautilus.general.settings.timeband.restricted"),
    ANYTIME("A", "nautilus.general.settings.timeband.anytime");

    private String _mappingKey;
    private String _resourceKey;

    private TimebandSettingValue(String mappingKey, String resourceKey)
    {
      _mappingKey = mappingKey;
      _resourceKey = resourceKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    public String getResourceKey()
    {
      return _resourceKey;
    }

    /**
     * Same rules as the email lookup: exact code match, otherwise null.
     */
    public static TimebandSettingValue getSettingValueByMappingKey(String key)
    {
      TimebandSettingValue result = null;
      if (StringUtil.notEmpty(key))
      {
        for (TimebandSettingValue settingValue : TimebandSettingValue.values())
        {
          if (settingValue.getMappingKey().equals(key))
          {
            result = settingValue;
            break;
          }
        }
      }
      return result;
    }

  }

  /**
   * Codes stored as the value of the T2V_SETTING attribute.
   */
  public enum T2vSettingValue
  {
    NONE("N", "nautilus.general.settings.t2v.none"),
    AVAILABLE("A", "nautilus.general.settings.t2v.available");

    private String _mappingKey;
    private String _resourceKey;

    private T2vSettingValue(String mappingKey, String resourceKey)
    {
      _mappingKey = mappingKey;
      _resourceKey = resourceKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    public String getResourceKey()
    {
      return _resourceKey;
    }

    /**
     * Exact match on "N" or "A"; any other input returns null.
     */
    public static T2vSettingValue getSettingValueByMappingKey(String key)
    {
      T2vSettingValue result = null;
      if (StringUtil.notEmpty(key))
      {
        for (T2vSettingValue settingValue : T2vSettingValue.values())
        {
          if (settingValue.getMappingKey().equals(key))
          {
            result = settingValue;
            break;
          }
        }
      }
      return result;
    }

  }

  /**
   * Codes stored as the value of SMS_SETTING. They use the same letters as T2vSettingValue.
   */
  public enum SmsSettingValue
  {
    NONE("N", "nautilus.general.settings.sms.none"),
    AVAILABLE("A", "nautilus.general.settings.sms.available");

    private String _mappingKey;
    private String _resourceKey;

    private SmsSettingValue(String mappingKey, String resourceKey)
    {
      _mappingKey = mappingKey;
      _resourceKey = resourceKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    public String getResourceKey()
    {
      return _resourceKey;
    }

    /**
     * Exact match on "N" or "A"; any other input returns null.
     */
    public static SmsSettingValue getSettingValueByMappingKey(String key)
    {
      SmsSettingValue result = null;
      if (StringUtil.notEmpty(key))
      {
        for (SmsSettingValue settingValue : SmsSettingValue.values())
        {
          if (settingValue.getMappingKey().equals(key))
          {
            result = settingValue;
            break;
          }
        }
      }
      return result;
    }

  }

  /**
   * The annotation lists the stored codes in the same order as the constants and their mapping
   * keys (A for ADMIN, G for USER_CONTEXT_GLOBAL). Keep both in step when adding a level.
   */
  @EnumValueMapping(values =
  { "A", "G" })
  public enum GeneralSettingLevel
  {
    ADMIN("A"),
    USER_CONTEXT_GLOBAL("G");

    private String _mappingKey;

    GeneralSettingLevel(String mappingKey)
    {
      _mappingKey = mappingKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    // Returns the level whose code equals the key, or null for an empty or unknown key.
    public static GeneralSettingLevel getSettingByKey(String key)
    {
      GeneralSettingLevel result = null;
      if (StringUtil.notEmpty(key))
      {
        for (GeneralSettingLevel type : GeneralSettingLevel.values())
        {
          if (type.getMappingKey().equals(key))
          {
            result = type;
            break;
          }
        }
      }
      return result;
    }

  }

  /**
   * Initial value of _canUserChange when the no-argument constructor is used.
   */
  private static final boolean DEFAULT_CAN_USER_CHANGE_GENERAL_SETTINGS = false;

  /**
   * Upper bound for the removal-days setting. This class only declares it and does not enforce it.
   */
  public static final Integer MAX_DAYS_BEFORE_REMOVE = 1000;

  public static final DataType DATA_TYPE = new DataType(NotificationGeneralSetting.class);

  @Column(value = "owner_pk1", def = "ownerUserId")
  @RefersTo(User.class)
  protected Id _ownerUserId;

  @Column(value = "setting_level", def = "generalSettingLevel")
  protected GeneralSettingLevel _generalSettingLevel;

  /**
   * Matched by AdminAttribute.getAttributeByName when the row is read back.
   */
  @Column(value = "attribute_name", def = "attributeName", multiByte = true)
  protected String _attributeName;

  @Column(value = "attribute_value", def = "attributeValue", multiByte = true)
  private String _attributeValue;

  @Column(value = "can_user_change_ind", def = "canUserChange")
  private boolean _canUserChange = DEFAULT_CAN_USER_CHANGE_GENERAL_SETTINGS;

  @Column(value = "context_type", def = "contextType")
  protected NotificationMethodSetting.ContextType _contextType;

  private String _localizedAttributeName;

  public NotificationGeneralSetting()
  {
    super();
  }

  /**
   * Leaves the id unset and _contextType and _localizedAttributeName null. The defaultValue
   * argument becomes the current value.
   */
  public NotificationGeneralSetting(String attributeName, String defaultValue, GeneralSettingLevel generalSettingLevel, Id ownerUserId,
      boolean canUserChange)
  {
    super();
    _ownerUserId = ownerUserId;
    _generalSettingLevel = generalSettingLevel;
    _attributeName = attributeName;
    _attributeValue = defaultValue;
    _canUserChange = canUserChange;
  }

  /**
   * Copies every field, including the id and the localized name, so the copy equals the original.
   * The references are copied, not the objects they point to.
   */
  public NotificationGeneralSetting(NotificationGeneralSetting setting)
  {
    super();
    this.setId(setting.getId());
    _ownerUserId = setting.getOwnerUserId();
    _generalSettingLevel = setting.getGeneralSettingLevel();
    _attributeName = setting.getAttributeName();
    _attributeValue = setting.getAttributeValue();
    _canUserChange = setting.getCanUserChange();
    _contextType = setting.getContextType();
    _localizedAttributeName = setting.getLocalizedAttributeName();
  }

  public void setOwnerUserId(Id ownerUserId)
  {
    _ownerUserId = ownerUserId;
  }

  public Id getOwnerUserId()
  {
    return _ownerUserId;
  }

  public GeneralSettingLevel getGeneralSettingLevel()
  {
    return _generalSettingLevel;
  }

  public void setGeneralSettingLevel(GeneralSettingLevel generalSettingLevel)
  {
    _generalSettingLevel = generalSettingLevel;
  }

  public void setAttributeName(String attributeName)
  {
    _attributeName = attributeName;
  }

  public String getAttributeName()
  {
    return _attributeName;
  }

  public void setAttributeValue(String attributeValue)
  {
    _attributeValue = attributeValue;
  }

  public String getAttributeValue()
  {
    return _attributeValue;
  }

  public void setCanUserChange(boolean canUserChange)
  {
    _canUserChange = canUserChange;
  }

  public boolean getCanUserChange()
  {
    return _canUserChange;
  }

  public void setLocalizedAttributeName(String localizedAttributeName)
  {
    _localizedAttributeName = localizedAttributeName;
  }

  public String getLocalizedAttributeName()
  {
    return _localizedAttributeName;
  }

  public NotificationMethodSetting.ContextType getContextType()
  {
    return _contextType;
  }

  public void setContextType(NotificationMethodSetting.ContextType contextType)
  {
    _contextType = contextType;
  }

  /**
   * Null-tolerant comparison of the id and every other field. Two unsaved settings with matching
   * fields are equal, because both ids compare as equal.
   */
  public boolean equals(Object generalSetting)
  {
    boolean isEqual = false;
    if (this == generalSetting)
    {
      isEqual = true;
    }
    else if (generalSetting instanceof NotificationGeneralSetting)
    {
      NotificationGeneralSetting activity = (NotificationGeneralSetting) generalSetting;
      isEqual = ObjectUtils.equals(getId(), activity.getId()) && ObjectUtils.equals(_ownerUserId, activity._ownerUserId)
          && ObjectUtils.equals(_generalSettingLevel, activity._generalSettingLevel)
          && StringUtil.isEqual(_attributeName, activity._attributeName) && (StringUtil.isEqual(_attributeValue, activity._attributeValue))
          && StringUtil.isEqual(_localizedAttributeName, activity._localizedAttributeName) && (_canUserChange == activity._canUserChange)
          && ObjectUtils.equals(_contextType, activity._contextType);
    }
    return isEqual;
  }

  /**
   * Sums the null-safe hashes of the same fields equals compares, then multiplies by 31. Objects
   * that are equal therefore hash the same. Null fields add 0.
   */
  public int hashCode()
  {
    int hash = ObjectUtils.hashCode(getId()) + ObjectUtils.hashCode(_ownerUserId) + ObjectUtils.hashCode(_generalSettingLevel)
        + ObjectUtils.hashCode(_attributeName) + ObjectUtils.hashCode(_attributeValue) + ObjectUtils.hashCode(_canUserChange)
        + ObjectUtils.hashCode(_localizedAttributeName) + ObjectUtils.hashCode(_contextType);

    return 31 * hash;
  }
}
