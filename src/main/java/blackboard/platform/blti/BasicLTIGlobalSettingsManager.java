package blackboard.platform.blti;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.course.Course;

/**
 * Global LTI switches and the defaults that newly created tool provider configs start from.
 */
public interface BasicLTIGlobalSettingsManager
{
  /**
   * Checks basic lti is enabled or not for the given license feature.
   * @return
   */
  boolean isEnabled(Course.ServiceLevel feature);
  
  /**
   * Sets basic lti enabled status for the given license feature.
   * @param enabled
   */
  void setEnabled(Course.ServiceLevel feature, boolean enabled);
  
  /**
   * Returns the default status for the tool provider.
   * @return
   */
  BasicLTIDomainConfig.Status getDefaultToolProviderStatus();
  
  /**
   * Sets the default status for the tool provider
   * @param status
   */
  void setDefaultToolProviderStatus(BasicLTIDomainConfig.Status status);
  
  /**
   * Checks whether grading is enabled for basic lti or not.
   * @return
   */
  boolean isGradingEnabled();
  
  /**
   * Sets grading enabled status for basic lti
   * @param enabled
   */
  void setGradingEnabled(boolean enabled);
  
  /**
   * Checks whether memebership service is allowed for basic lti or not.
   * @return
   */
  boolean isMembershipServiceAllowed();
  
  /**
   * Sets the membership service allow status for basic lti
   * @param allowed
   */
  void setMembershipService(boolean allowed);
  
  /**
   * Returns the default Send User Data status for the tool provider.
   * @return
   */
  BasicLTIDomainConfig.SendUserData getDefaultSendUserData();
  
  /**
   * Sets the default Send User Data status for the tool provider
   * @param sendUserData
   */
  void setDefaultSendUserData(BasicLTIDomainConfig.SendUserData sendUserData);
  
  /**
   * Checks whether send role is by default enabled or not for tool providers.
   * @return
   */
  boolean isSendRoleDefault();
  
  /**
   * Sets whether send role is by default enabled or not for tool providers.
   * @param sendRole
   */
  void setSendRoleDefault(boolean sendRole);
  
  /**
   * Checks whether send name is by default enabled or not for tool providers.
   * @return
   */
  boolean isSendNameDefault();
  
  /**
   * Sets whether send name is by default enabled or not for tool providers.
   * @param sendName
   */
  void setSendNameDefault(boolean sendName);
  
  /**
   * Checks whether send email is by default enabled or not for tool providers.
   * @return
   */
  boolean isSendEmailDefault();
  
  /**
   * Sets whether send email is by default enabled or not for tool providers.
   * @param sendEmail
   */
  void setSendEmailDefault(boolean sendEmail);
  
  /**
   * Checks whether send batch uid is by default enabled or not for tool providers.
   * @return
   */
  boolean isSendBatchUidDefault();

  /**
   * Sets whether send batch uid is by default enabled or not for tool providers.
   * @param sendBatchUid
   */
  void setSendBatchUidDefault(boolean sendBatchUid);

  /**
   * Checks whether to use splash is by default enabled or not for tool providers.
   * @return
   */
  boolean isUseSplashDefault();

  /**
   * Sets whether to use splash by default is enabled or not for tool providers.
   * @param useSplash
   */
  void setUseSplashDefault(boolean useSplash);
  
  /**
   * Gets the default splash message.
   * @return
   */
  FormattedText getDefaultSplashMessage();
  
  /**
   * Sets the default splash message.
   * @param msg
   */
  void setDefaultSplashMessage(FormattedText msg);
  
  /**
   * Checks whether the tool provider sends the user UUID by default.
   * @return
   */
  boolean isSendUuidDefault();
  
  /**
   * Sets whether the tool provider sends the user UUID by default.
   * @param sendUuid
   */
  void setSendUuidDefault(boolean sendUuid);
}
