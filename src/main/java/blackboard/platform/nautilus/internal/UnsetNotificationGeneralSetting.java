/*
 * Represents a general setting that has no stored value yet, while still carrying its attribute
 * name, level, owner and context type. The constructor writes the inherited fields directly
 * because every setter overridden here throws RuntimeException, which keeps each instance fixed
 * after construction. Value, localized name and can-change read as null, null and false. The id
 * reads as the unset id and the data type as the null data type.
 */
package blackboard.platform.nautilus.internal;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class UnsetNotificationGeneralSetting extends NotificationGeneralSetting
{

  /**
   * Assigns the protected fields directly rather than through setters, since those setters throw.
   */
  public UnsetNotificationGeneralSetting(final String attributeName, final GeneralSettingLevel settingLevel,
                                         final Id userId, final NotificationMethodSetting.ContextType contextType)
  {
    _ownerUserId = userId;
    _generalSettingLevel = settingLevel;
    _attributeName = attributeName;
    _contextType = contextType;
  }

  @Override
  public void setOwnerUserId(final Id id) {
    throw new RuntimeException("Can't set owner user id on UnsetNotificationGeneralSetting");
  }

  @Override
  public void setGeneralSettingLevel(final GeneralSettingLevel level) {
    throw new RuntimeException("Can't set general setting level on UnsetNotificationGeneralSetting");
  }

  @Override
  public void setAttributeName(final String name) {
    throw new RuntimeException("Can't set attribute name on UnsetNotificationGeneralSetting");
  }

  @Override
  public String getAttributeValue() {
    return null;
  }

  @Override
  public void setAttributeValue(final String value) {
    throw new RuntimeException("Can't set attribute value on UnsetNotificationGeneralSetting");
  }

  @Override
  public boolean getCanUserChange() {
    return false;
  }

  @Override
  public void setCanUserChange(final boolean userChange) {
    throw new RuntimeException("Can't set can user change on UnsetNotificationGeneralSetting");
  }

  @Override
  public String getLocalizedAttributeName() {
    return null;
  }

  @Override
  public void setLocalizedAttributeName(final String name) {
    throw new RuntimeException("Can't set localized attribute name on UnsetNotificationGeneralSetting");
  }

  @Override
  public void setContextType(final NotificationMethodSetting.ContextType type) {
    throw new RuntimeException("Can't set context type on UnsetNotificationGeneralSetting");
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof UnsetNotificationGeneralSetting;
  }

  @Override
  public int hashCode() {
    return -1;
  }

  @Override
  public Id getId() {
    return Id.UNSET_ID;
  }

  @Override
  public void setId(final Id id) {
    throw new RuntimeException("Can't set id on UnsetNotificationGeneralSetting");
  }

  @Override
  public DataType getDataType() throws RuntimeException {
    return DataType.NULL_DATA_TYPE;
  }

}
