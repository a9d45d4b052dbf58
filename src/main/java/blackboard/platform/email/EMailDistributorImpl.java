package blackboard.platform.email;

import blackboard.data.announcement.Announcement;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.DistributionMessageFormatter;
import blackboard.platform.nautilus.internal.DistributionMessageTemplateRenderer;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.util.EmailUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

import com.sun.mail.smtp.SMTPAddressFailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;

public class EMailDistributorImpl implements Distributor
{
  public static final String EMAIL_DISTRIBUTOR_KEY = "EM";

  /**
   * Post list of notification to external distribution channel
   * 
   * @param notificationInfo
   *          list of notification text, data, filter
   * @see blackboard.platform.nautilus.Distributor#postNotifications
   */
  @Override
  public void postNotifications(List<DistributionMessage> notificationInfo)
      throws DistributionException
  {
    // Messages are sent in list order; a DistributionException from one stops the rest of the
    // list.
    for(DistributionMessage data : notificationInfo) {
      sendMessage(data.getInfo(), data.getMessage(), data.getTargetUsers());
    }
  }
  

  /**
   * Check if external distribution channel is enabled
   * 
   * @see blackboard.platform.nautilus.Distributor#isEnabled()
   */
  @Override
  public boolean isEnabled()
  {
    // Check email setting in general setting
    NotificationGeneralSetting emailGeneralSetting = InternalNotificationStoreManagerFactory.getInstance()
        .getGeneralSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING,
                           NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    // Throws NullPointerException if the admin email setting is missing, unlike
    // getFromEmailAddress, which checks for null.
    NotificationGeneralSetting.EmailSettingValue emailSetting = NotificationGeneralSetting.EmailSettingValue
        .getSettingValueByMappingKey(emailGeneralSetting.getAttributeValue());
    return (emailSetting != NotificationGeneralSetting.EmailSettingValue.NONE);
  }

  /**
   * Check if external distribution channel is enabled for the user
   * 
   * @see blackboard.platform.nautilus.Distributor#isEnabledForUser(blackboard.persist.Id
   *      userId)
   */
  @Override
  public String isEnabledForUser(Id userId)
  {
    // null means enabled; any non-null string, here empty, means disabled for the user.
    return isEnabled() ? null : "";
  }

  /**
   * Check if the notification is available to be sent.
   * 
   * @see blackboard.platform.nautilus.Distributor#isNotificationAvailable
   */
  @Override
  public boolean isNotificationAvailable(String sourceType, String eventType, Id userId,
      NotificationMethodSetting.ContextType contextType)
  {
    return true;
  }

  /**
   * Get the destination for distribution
   * 
   * @param userId
   *          user Id for getting the destination
   * @see blackboard.platform.nautilus.Distributor#getDestination(blackboard.persist.Id
   *      userId)
   */
  @Override
  public String getDestination(Id userId)
  {
    // Returns null when loading fails; a null from a user with no address is passed through
    // unchanged.
    try
    {
      // Return the user's email address to route the notification.
      return UserDbLoader.Default.getInstance().loadById(userId).getEmailAddress();
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError(
          "Error while generating user id from user id string to get Email "
              + "distributor destination", pe);
      return null;
    }
  }

  /**
   * Returns the email address for "FROM" field of the email.
   * 
   * @return Email Address
   */
  private String getFromEmailAddress()
  {
    NotificationGeneralSetting emailAddressGeneralSetting = InternalNotificationStoreManagerFactory
        .getInstance().getGeneralSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_ADDRESS,
                                         NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null,
                                         null);
    // Order of preference: configured notification address, then system admin email, then, if the
    // chosen one is invalid, the org admin email, which is not checked again.
    String emailAddress = (emailAddressGeneralSetting != null && StringUtil
        .notEmpty(emailAddressGeneralSetting.getAttributeValue())) ? emailAddressGeneralSetting
        .getAttributeValue() : GeneralUtil.getSystemAdminEmail();
    // test the email.
    if (!EmailUtil.isValidEmail(emailAddress))
    {
      // attempt fall back on Org admin email attribute.
      emailAddress = GeneralUtil.getAdminEmail();

    }
    return emailAddress;
  }

  /**
   * Send a message to one or more users via an asynchronous email.
   * 
   * @param notificationInfo
   *          A notification object containing the source type or notification
   *          type.
   * @param message
   *          The message to add to the email.
   * @param users
   *          A collection of user IDs to whom notifications will be delivered.
   * @throws DistributionException
   *           Returned if there are errors attempting to distribute the message
   *           internally
   */
  public void sendMessage(NotificationDistributionInfo notificationInfo, SimpleMessage message,
      Set<Id> users) throws DistributionException
  {
    String subject = message.getSubject();

    try
    {
      // check email general setting before distribute the email. There is the
      // possibility that the user will have the setting to receive email enabled
      // but the general setting is disabled.

      NotificationGeneralSetting emailGeneralSetting = InternalNotificationStoreManagerFactory
          .getInstance().getGeneralSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING,
                                           NotificationGeneralSetting.GeneralSettingLevel.ADMIN,
                                           null, null);

      UserDbLoader uLoader = UserDbLoader.Default.getInstance();
      // Computed once per call and reused as the sender for every recipient.
      String fromEmailAddress = getFromEmailAddress();

      // Announcements with push enabled are not sent by email.
      boolean isPushAnnouncement = false;
      // Only announcement sources ("AN") need the extra database load to check for push.
      if (StringUtil.isEqual(notificationInfo.getSourceType(), "AN"))
      {
        // Check if announcement has push enabled...
        isPushAnnouncement = isAnnouncementAndPushNotification(notificationInfo);
      }

      // Sends email based on general setting
      if ((emailGeneralSetting.getCanUserChange() || (NotificationGeneralSetting.EmailSettingValue
          .getSettingValueByMappingKey(emailGeneralSetting.getAttributeValue()) != NotificationGeneralSetting.EmailSettingValue.NONE))
         && !isPushAnnouncement)
      {
        for (Id userId : users)
        {
          // Replace the original User ID in the filter so that
          // when we do translation we still get the right course information
          notificationInfo.setUserId(userId);
          Resolver resolver = DistributionMessageFormatter.getResolver(notificationInfo);

          // A PersistenceException for any user stops the rest of the batch and surfaces as a
          // DistributionException.
          User user = uLoader.loadById(userId);

          // Users without an address are skipped silently.
          if (StringUtil.notEmpty(user.getEmailAddress()))
          {
            BbMail eMail = BbMailManagerFactory.getInstance().createMessage();
            // either the configured notification address or the admin email.
            eMail.setFrom(fromEmailAddress);

            eMail.setIncludeAliasInSubject(false);
            eMail.doNotBccSender();
            // The recipient goes into BCC, so no address is shown to other recipients.
            eMail.addBcc(user.getEmailAddress());
            eMail.setRecipientAlias(notificationInfo.getCourseIdentifier());

            eMail.setSubject(subject != null ? resolver.resolve(subject) : null);

            eMail.setBody(resolveBody(message, notificationInfo, resolver));

            // Sending is asynchronous, so send errors reach the handler later and are logged, not
            // thrown from here. The raw subject is passed for the log message.
            eMail.sendAsync(new AsyncExceptionHandler(user, notificationInfo.getCourseName(), subject));
          }

        }
      }

    }
    catch (PersistenceException pe)
    {
      String strMessage = BundleManagerFactory.getInstance().getBundle(
          "nautilus_messages").getString(
          "nautilus.email.distributor.failed.to.send", subject,
          notificationInfo.getCourseName());
      throw new DistributionException(strMessage, pe);
    }

  }

  private String resolveBody(SimpleMessage message, NotificationDistributionInfo notificationInfo,
      Resolver resolver)
  {
    // A fresh renderer per recipient so the body uses that user's resolver.
    DistributionMessageTemplateRenderer templateRenderer = new DistributionMessageTemplateRenderer(
        resolver);

    return templateRenderer.render(message, notificationInfo);
  }

  /**
   * Handle exceptions when sending asynchronous mail messages.
   */
  private static class AsyncExceptionHandler implements BbMail.AsyncEmailExceptionHandler
  {
    private User _user;
    private String _courseName;
    private String _subject;

    /**
     * Constructor
     * 
     * @param user
     *          user that this exception handler was for
     * @param courseName
     *          name of course
     * @param subject
     *          subject of message
     */
    AsyncExceptionHandler(User user, String courseName, String subject)
    {
      _user = user;
      _courseName = courseName;
      _subject = subject;
    }

    /**
     * Handle mail exception
     * 
     * @param e
     *          Exception
     */
    @Override
    public void handleException(Exception e)
    {
      boolean addressRelated = false;

      // Check for a common article of class
      // com.sun.mail.smtp.SMTPAddressFailedException, which is nested in class
      // javax.mail.MessagingException.
      if (javax.mail.MessagingException.class.equals(e.getClass()))
      {
        javax.mail.MessagingException me = (MessagingException) e;
        Exception ne = me.getNextException();
        if ((ne != null)
            && com.sun.mail.smtp.SMTPAddressFailedException.class.equals(ne.getClass()))
        {
          // A rejected recipient is logged with user name and address; no course info is included.
          NautilusToolbox.logError(e.getMessage()
              + ": Failed to send to user " + _user.getUserName() + " ("
              + _user.getEmailAddress() + ")", e);
          addressRelated = true;
        }
      }

      if (!addressRelated)
      {
        // Write a more general error message with course info.
        String strMessage = BundleManagerFactory.getInstance().getBundle(
            "nautilus_messages").getString(
            "nautilus.email.distributor.failed.to.send", _subject, _courseName);
        NautilusToolbox.logError(strMessage, e);
      }
    }
  }

  /**
   * Describes the email distributor.
   */
  @Override
  public DistributorCharacteristics getDistributorCharacteristics()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
        "nautilus_messages");
    HashMap<String, String> labels = new HashMap<String, String>();
    labels.put("distributorName", bundle.getString("nautilus.email.distributor.name"));
    labels.put("distributorDestinationLabel",
        bundle.getString("nautilus.email.distributor.destinationLabel"));

    // Ties the distributor to key "EM"; the labels come from the nautilus_messages bundle.
    return new DistributorCharacteristics(EMAIL_DISTRIBUTOR_KEY, "nautilus.settings.method.email",
        false, 1,
        getAdminSettingAvailablityMap(), labels);
  }

  /**
   * return the admin setting availability map where all admin setting available for Email
   * 
   * @return map
   */
  private static HashMap<String, Boolean> getAdminSettingAvailablityMap()
  {
    HashMap<String, Boolean> adminSettingMap = new HashMap<String, Boolean>();
    // Every admin setting is marked available for email.
    for (DistributorCharacteristics.AdminSetting adminSetting : DistributorCharacteristics.AdminSetting.values())
    {
      adminSettingMap.put(adminSetting.sName(), true);
    }
    return adminSettingMap;
  }

  /**
   * 
   * Helper method to check if notifications is for announcement and have push enabled
   * 
   * @param notificationInfo
   * @return boolean to know if notifications is for announcement and have push enabled
   */
  private boolean isAnnouncementAndPushNotification(NotificationDistributionInfo notificationInfo)
  {
    boolean isPushAnnouncement = false;
    try
    {
      // A lookup failure logs the error and returns false, so the announcement is still sent by
      // email.
      String sourceIdStr = BaseSourceId.getPk1ExternalString(notificationInfo.getSourceId());
      Id sourceId = Id.generateId(Announcement.DATA_TYPE, sourceIdStr);

      Announcement announcement = AnnouncementDbLoader.Default.getInstance().loadById(sourceId);
      isPushAnnouncement = announcement.getPushNotify();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error while loading announcement", e);
    }
    return isPushAnnouncement;
  }
}
