/*
 * Each getter and setter maps one setting to one registry key through four private helpers, so a
 * setter's value is read back by the matching getter under the same key. Booleans default to false
 * when unset, and enum settings are stored by constant name and parsed back with valueOf. The
 * object holds no state of its own, so every call goes to SystemRegistryUtil.
 */
package blackboard.platform.blti.impl;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.blti.BasicLTIGlobalSettingsManager;

/**
 * Keeps the global LTI settings and the defaults of new domain configs in the system registry,
 * under keys starting with "blti_".
 */
public class BasicLTIGlobalSettingsManagerImpl implements BasicLTIGlobalSettingsManager
{
  /**
   * Every helper puts this in front of the key; changing it makes the getters miss values stored
   * under the old keys and return their defaults.
   */
  private static final String PREFIX = "blti_";

  public boolean isEnabled(Course.ServiceLevel feature)
  {
    // The key is built from the service level's field name, so each level is switched on
    // separately; an unset level counts as disabled.
    return getBoolean("enabled_" + feature.toFieldName(), false);
  }

  public void setEnabled(Course.ServiceLevel feature, boolean enabled)
  {
    setBoolean("enabled_" + feature.toFieldName(), enabled);
  }

  public BasicLTIDomainConfig.Status getDefaultToolProviderStatus()
  {
    // valueOf throws IllegalArgumentException if the stored string names no Status constant, so
    // renaming a constant breaks reading values stored before. Unset gives NeedsApproval.
    return BasicLTIDomainConfig.Status.valueOf(getString("default_status", BasicLTIDomainConfig.Status.NeedsApproval.name()));
  }

  public void setDefaultToolProviderStatus(BasicLTIDomainConfig.Status status)
  {
    setString("default_status", status.name());
  }

  public boolean isGradingEnabled()
  {
    return getBoolean("grading_enabled", false);
  }

  public void setGradingEnabled(boolean enabled)
  {
    setBoolean("grading_enabled", enabled);
  }

  public boolean isMembershipServiceAllowed()
  {
    return getBoolean("membership_service", false);
  }

  public void setMembershipService(boolean allowed)
  {
    setBoolean("membership_service", allowed);
  }

  public BasicLTIDomainConfig.SendUserData getDefaultSendUserData()
  {
    // Same scheme as the default status; an unset value gives Never.
    return BasicLTIDomainConfig.SendUserData.valueOf(getString("default_send_user_data", BasicLTIDomainConfig.SendUserData.Never.name()));
  }

  public void setDefaultSendUserData(BasicLTIDomainConfig.SendUserData sendUserData)
  {
    setString("default_send_user_data", sendUserData.name());
  }

  public boolean isSendRoleDefault()
  {
    return getBoolean("send_role", false);
  }

  public void setSendRoleDefault(boolean sendRole)
  {
    setBoolean("send_role", sendRole);
  }

  public boolean isSendNameDefault()
  {
    return getBoolean("send_name", false);
  }

  public void setSendNameDefault(boolean sendName)
  {
    setBoolean("send_name", sendName);
  }

  public boolean isSendEmailDefault()
  {
    return getBoolean("send_email", false);
  }

  public void setSendEmailDefault(boolean sendEmail)
  {
    setBoolean("send_email", sendEmail);
  }

  public boolean isSendBatchUidDefault()
  {
    return getBoolean("send_batch_uid", false);
  }

  public void setSendBatchUidDefault(boolean sendBatchUid)
  {
    setBoolean("send_batch_uid", sendBatchUid);
  }

  public boolean isUseSplashDefault()
  {
    return getBoolean("use_splash", false);
  }

  public void setUseSplashDefault(boolean useSplash)
  {
    setBoolean("use_splash", useSplash);
  }

  /**
   * Kept as HTML text.
   */
  public FormattedText getDefaultSplashMessage()
  {
    // The registry keeps only the raw text, and the HTML type is set again on each read; an unset
    // value yields empty HTML text.
    return new FormattedText(getString("splash_message", ""), FormattedText.Type.HTML);
  }

  public void setDefaultSplashMessage(FormattedText msg)
  {
    // A null message is stored as an empty string, which the getter turns back into empty HTML
    // text; the message's own type is not stored.
    setString("splash_message", null == msg ? "" : msg.getText());
  }

  public boolean isSendUuidDefault()
  {
    return getBoolean("send_uuid", false);
  }

  public void setSendUuidDefault(boolean sendUuid)
  {
    setBoolean("send_uuid", sendUuid);
  }

  /**
   * Callers pass only the short name: for example "send_role" is read from and written to
   * blti_send_role.
   */
  private boolean getBoolean(String key, boolean defaultValue)
  {
    return SystemRegistryUtil.getBoolean(PREFIX + key, defaultValue);
  }

  private void setBoolean(String key, boolean value)
  {
    SystemRegistryUtil.setBoolean(PREFIX + key, value);
  }

  private String getString(String key, String defaultValue)
  {
    return SystemRegistryUtil.getString(PREFIX + key, defaultValue);
  }

  private void setString(String key, String value)
  {
    SystemRegistryUtil.setString(PREFIX + key, value);
  }
}
