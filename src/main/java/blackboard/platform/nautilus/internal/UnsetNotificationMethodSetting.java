/*
 * Fills the fields inherited from NotificationMethodSetting once, through the constructor, and
 * then blocks every change: each overridden setter throws a RuntimeException, so all values must
 * be supplied at construction. Getters for state that only a stored setting would carry return
 * fixed values instead: the unset Id, the null data type and false for always-off.
 */
package blackboard.platform.nautilus.internal;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A read-only NotificationMethodSetting that stands in for a setting which has not been stored yet.
 * All setters throw, it is never enabled, can't be changed by the user and has no localized method name.
 */
public class UnsetNotificationMethodSetting extends NotificationMethodSetting
{
  /**
   * Writes the inherited fields directly rather than through setters, because every setter here
   * throws; this constructor is the only way values get in.
   */
  public UnsetNotificationMethodSetting(Id ownerUserId, Id courseId, String sourceType, String eventType, String methodType, ContextType contextType, SettingLevel level)
  {
    _ownerUserId = ownerUserId;
    _courseId = courseId;
    _sourceType = sourceType;
    _eventType = eventType;
    _methodType = methodType;
    _contextType = contextType;
    _settingLevel = level;
  }

  @Override
  public void setCourseId(Id id)
  {
    throw new RuntimeException("Can't set course id on UnsetNotificationMethodSetting");
  }

  @Override
  public void setOwnerUserId(Id id)
  {
    throw new RuntimeException("Can't set owner user id on UnsetNotificationMethodSetting");
  }

  @Override
  public void setSourceType(String sourceType)
  {
    throw new RuntimeException("Can't set source type on UnsetNotificationMethodSetting");
  }

  @Override
  public void setEventType(String eventType)
  {
    throw new RuntimeException("Can't set event type on UnsetNotificationMethodSetting");
  }
  
  
  @Override
  public boolean getCanUserChange()
  {
		return false;
  }

  @Override
  public void setCanUserChange(boolean userChange)
  {
    throw new RuntimeException("Can't set can user change on UnsetNotificationMethodSetting");
  }

  @Override
  public void setContextType(ContextType type)
  {
    throw new RuntimeException("Can't set context type on UnsetNotificationMethodSetting");
  }

  @Override
  public boolean getIsEnabled()
  {
    return false;
  }

  @Override
  public void setIsEnabled(boolean enabled)
  {
    throw new RuntimeException("Can't set is enabled on UnsetNotificationMethodSetting");
  }

  @Override
  public void setMethodType(String type)
  {
    throw new RuntimeException("Can't set method type on UnsetNotificationMethodSetting");
  }

  @Override
  public void setSettingLevel(SettingLevel level)
  {
    throw new RuntimeException("Can't set setting level on UnsetNotificationMethodSetting");
  }

  @Override
  public String getLocalizedMethodName()
  {
    return null;
  }

  @Override
  public void setLocalizedMethodName(String methodName)
  {
    throw new RuntimeException("Can't set localized method name on UnsetNotificationMethodSetting");
  }

  @Override
  public boolean isAlwaysOff()
  {
  	// Returns false alongside getIsEnabled's false, so the setting reads as disabled but not as
  	// always-off.
  	return false;
  }

	@Override
	public boolean equals( Object obj )
	{
		// Equality ignores every field: any two instances are equal even for different owners,
		// courses, events or methods, so in a HashSet or as map keys they collapse into one entry.
		return obj instanceof UnsetNotificationMethodSetting;
	}

	@Override
	public int hashCode()
	{
		// UnsetNotificationMethodSettings always use the same hashCode since
		// they are all equal to one another.
		return -1;
	}

	@Override
	public Id getId()
	{
		// Returns Id.UNSET_ID rather than a stored key, which fits with setId throwing: no id can
		// ever be assigned.
		return Id.UNSET_ID;
	}

	@Override
	public void setId( Id id )
	{
		throw new RuntimeException("Can't set id on UnsetNotificationMethodSetting");
	}

	@Override
	public DataType getDataType() throws RuntimeException
	{
		// Reports DataType.NULL_DATA_TYPE, so no real persisted type is claimed for the setting.
		return DataType.NULL_DATA_TYPE;
	}
}
