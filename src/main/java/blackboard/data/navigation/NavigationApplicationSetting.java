package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * Holds a tool setting (tool enabled, guest or observer access) of an
 * application for a course/organization node context.
 */

@Table(value="application_setting")
public class NavigationApplicationSetting extends AbstractIdentifiable implements NodeAffiliate
{
  public static final DataType DATA_TYPE = new DataType(NavigationApplicationSetting.class);

  // === Private Static Constants
  private static final String AFFILIATE_ID_SEPARATOR = "::";


  /**
   * The Affiliate Context's unique Id associated with this setting, null if not applicable.
   */
  @Column(value = NavigationApplicationSettingDef.AFFILIATE_CONTEXT_ID_COLUMN_NAME, def = NavigationApplicationSettingDef.AFFILIATE_CONTEXT_ID)
  @RefersTo(NodeAffiliateContext.class)
  private Id _nodeAffiliateContextId;

  @Column(value = NavigationApplicationSettingDef.APPLICATION_COLUMN_NAME, def = NavigationApplicationSettingDef.APPLICATION)
  @RefersTo(NavigationApplication.class)
  private String _application;

  @Column(value = NavigationApplicationSettingDef.SETTING_ENABLED_COLUMN_NAME, def = NavigationApplicationSettingDef.SETTING_ENABLED)
  private boolean _enabled;

  @Column(value = NavigationApplicationSettingDef.SETTING_TYPE_COLUMN_NAME, def = NavigationApplicationSettingDef.SETTING_TYPE)
  private SettingType _settingType;

  @Column(value = NavigationApplicationSettingDef.IS_COURSE_COLUMN_NAME, def = NavigationApplicationSettingDef.IS_COURSE)
  private boolean _isCourse;

  /**
   * Type of permission settings we're dealing with.
   */
  @EnumValueMapping(
    values = {"T","G","O"})
  public enum SettingType {TOOL, GUEST, OBSERVER};



  /**
   * Default constructor
   */
  public NavigationApplicationSetting()
  {
    super();
  }

  /**
   * Constructor using object's values
   */
  public NavigationApplicationSetting(final String application, final SettingType type, final boolean enabled, final boolean isCourse)
  {
    _application = application;
    _enabled = enabled;
    _settingType = type;
    _isCourse = isCourse;
  }

  /**
   * Constructor using object's values
   */
  public NavigationApplicationSetting(final String application, final SettingType type, final ToolSettings.Availability enabled, final boolean isCourse)
  {
    _application = application;
    setEnabled(enabled);
    _settingType = type;
    _isCourse = isCourse;
  }

  /**
   * @return the application
   */
  public String getApplication()
  {
    return _application;
  }

  /**
   * @param application the application to set
   */
  public void setApplication(String application)
  {
    _application = application;
  }

  /**
   * @return the enabled
   */
  public boolean isEnabled()
  {
    return _enabled;
  }

  /**
   * @param enabled the enabled to set
   */
  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  /**
   * Convenience method for settings using {@link ToolSettings.Availability}
   * @param enabled the enabled to set
   */
  public void setEnabled(ToolSettings.Availability enabled)
  {
    // Only DefaultOn and LockedOn count as enabled; any other Availability value, and null, stores
    // false.
    _enabled = (ToolSettings.Availability.DefaultOn == enabled || ToolSettings.Availability.LockedOn == enabled);
  }

  /**
   * @return the settingType
   */
  public SettingType getSettingType()
  {
    return _settingType;
  }

  /**
   * @param settingType the settingType to set
   */
  public void setSettingType(SettingType settingType)
  {
    _settingType = settingType;
  }

  /**
   * @return the isCourse
   */
  public boolean isCourse()
  {
    return _isCourse;
  }

  /**
   * @param isCourse the isCourse to set
   */
  public void setCourse(boolean isCourse)
  {
    _isCourse = isCourse;
  }


  /**
   * Generate the String that will be used to uniquely identify an instance for a given Course Context.
   *
   * @param application Identifier of the application that the setting is associated with.
   * @param type Type of setting.
   *
   * @return the Affiliate Identifier as a String
   */
  public static String generateAffiliateIdentifier(final String application, final SettingType type)
  {
    // The key joins the application and the one-letter mapped code of the type with "::", so
    // "blog" with TOOL yields "blog::T". Unlike the enum name, the code stays put if constants are
    // renamed. A null type hands null to the mapping helper.
    return(application + AFFILIATE_ID_SEPARATOR + EnumValueMappingHelper.getMapping(type));
  }

  /**
   * @inheritDoc
   */
  @Override
  public String getAffiliateIdentifier()
  {
    // The key is built from application and setting type only, so one course context can hold a
    // TOOL, a GUEST and an OBSERVER row for the same application.
    return(generateAffiliateIdentifier(getApplication(), getSettingType()));
  }

  /**
   * @inheritDoc
   */
  @Override
  public Id getNodeContextId()
  {
    return(_nodeAffiliateContextId);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setApplicableNodeObjectType(final AssociatedObjectType affiliatedObjectType)
  {
    // we only support 2 parents, the course or organization.
    switch (affiliatedObjectType)
    {
      case Course:
      case Organization:
        // Organization is stored as isCourse false, so the flag alone can restore both parent
        // types in getApplicableNodeObjectType.
        setCourse(affiliatedObjectType == AssociatedObjectType.Course);
        break;

      default:
        // Every other object type is refused, because a boolean column cannot record a third
        // parent kind.
        throw new RuntimeException("Tools only support Course and Org types");
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public AssociatedObjectType getApplicableNodeObjectType()
  {
    // Any setting whose flag is false reads back as Organization, including one never given a
    // parent type.
    return(isCourse() ? AssociatedObjectType.Course : AssociatedObjectType.Organization);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setNodeContextId(final Id nodeAffiliateContextId)
  {
    _nodeAffiliateContextId = nodeAffiliateContextId;
  }

  /**
   * @inheritDoc
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((_application == null) ? 0 : _application.hashCode());
    // 1231 and 1237 are the prime constants Boolean.hashCode uses for true and false.
    result = prime * result + (_enabled ? 1231 : 1237);
    result = prime * result + (_isCourse ? 1231 : 1237);
    result = prime * result + ((_nodeAffiliateContextId == null) ? 0 : _nodeAffiliateContextId.hashCode());
    result = prime * result + ((_settingType == null) ? 0 : _settingType.hashCode());
    return result;
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // The identifiable base checks are run first, so two settings with different ids are never
    // equal even when every field here matches.
    if (!super.equals(obj))
      return false;
    // Exact class equality keeps equals symmetric if a subclass adds fields.
    if (getClass() != obj.getClass())
      return false;
    NavigationApplicationSetting other = (NavigationApplicationSetting) obj;
    if (_application == null)
    {
      if (other._application != null)
        return false;
    }
    else if (!_application.equals(other._application))
      return false;
    if (_enabled != other._enabled)
      return false;
    if (_isCourse != other._isCourse)
      return false;
    if (_nodeAffiliateContextId == null)
    {
      if (other._nodeAffiliateContextId != null)
        return false;
    }
    else if (!_nodeAffiliateContextId.equals(other._nodeAffiliateContextId))
      return false;
    if (_settingType != other._settingType)
      return false;
    return true;
  }

  /**
   * @inheritDoc
   */
  @Override
  public NavigationApplicationSetting copy()
  {
    NavigationApplicationSetting copy = new NavigationApplicationSetting();
    // The copy keeps the same id, so it passes the base equality check and stands for the same
    // persisted row.
    copy.setId(getId());
    copy.setNodeContextId(_nodeAffiliateContextId);
    copy.setApplication(_application);
    // The boolean overload is used so the flag is copied as is, not mapped again through
    // Availability.
    copy.setEnabled(_enabled);
    copy.setSettingType(_settingType);
    copy.setCourse(_isCourse);

    return (copy);
  }

}
