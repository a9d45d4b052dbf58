/*
 * Turns notification messages into SMS text messages and hands them to the SmsManager supplied by
 * the base telephony distributor. postNotifications calls generateMessageBody once for each
 * message, which resolves the template against the notification info and shrinks it in stages
 * until it fits the provider's text length limit, then sends the whole batch in one call.
 * isEnabled checks the provider and the admin SMS setting, and isEnabledForUser adds per-user
 * opt-out and phone-number checks on top of it. The methods return a localized note or null rather
 * than throwing, except postNotifications, which wraps send failures in DistributionException.
 */
package blackboard.platform.telephony.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.DistributionMessageFormatter;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.DistributionManagerFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManagerFactory;
import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.telephony.SmsManager;
import blackboard.platform.telephony.SmsTransportLayerException;
import blackboard.util.ConnectUtils;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of the presend hook used to distribute notifications through SMS
 *
 */
public class SmsDistributorImpl extends BaseTelephonyDistributorImpl
{

  /**
   * Key that identifies this distributor; isEnabledForUser uses it to look up a user's opt-out
   * choice, and getDistributorCharacteristics reports it.
   */
  public static final String DIST_KEY = "TM";
  /**
   * Course names longer than this are cut in the first shrinking pass; substring(0, 15 - 1) keeps
   * 14 characters, so a 20-character name becomes 14 and a name of exactly 15 is left alone.
   */
  private static final int CHOPPED_COURSE_NAME_LENGTH = 15;

  /**
   * Constructor
   * 
   * @throws PersistenceException
   */
  public SmsDistributorImpl() throws PersistenceException
  {
    super();
  }

  @Override
  public void postNotifications(List<DistributionMessage> distributionMessages)
      throws DistributionException
  {
    // Each DistributionMessage becomes one SmsManager.Message, pairing its resolved body with that
    // message's own target users, so the output list matches the input order.
    List<SmsManager.Message> messages = new ArrayList<SmsManager.Message>();
    for (DistributionMessage info : distributionMessages)
    {
      SmsManager.Message msg = new SmsManager.Message(generateMessageBody(
          info.getInfo(), info.getMessage()), info.getTargetUsers());
      messages.add(msg);
    }
    SmsManager smsManager = getSmsManager();
    try
    {
      // The whole batch goes out in a single call, with the send time taken from
      // modifyForTimeRestrictions applied to the current moment.
      smsManager.sendTextMessages(messages, modifyForTimeRestrictions(new Date()));
    } catch (SmsInitializeSendException
        | SmsTransportLayerException e)
    {
      // Both provider exceptions are reported the same way: a localized failure text wrapped in
      // DistributionException, with the cause kept.
      String msg = getResourceBundle().getString(
          "nautilus.sms.distributor.failure");
      throw new DistributionException(msg, e);
    }
  }

  @Override
  public boolean isEnabled()
  {
    SmsManager smsMgr = getSmsManager();
    // Returns true only when all three hold: a manager exists, its provider is available, and the
    // admin-level SMS setting maps to AVAILABLE; the null check on smsMgr also stops the setting
    // lookup from running without a provider.
    if (smsMgr != null && smsMgr.isSmsProviderAvailable())
    {
      NotificationGeneralSetting smsGeneralSetting = InternalNotificationStoreManagerFactory
          .getInstance().getGeneralSetting(
              NotificationGeneralSetting.AdminAttribute.SMS_SETTING,
              NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
      NotificationGeneralSetting.SmsSettingValue smsSetting = NotificationGeneralSetting.SmsSettingValue
          .getSettingValueByMappingKey(smsGeneralSetting.getAttributeValue());
      if (smsSetting == NotificationGeneralSetting.SmsSettingValue.AVAILABLE)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String isEnabledForUser(Id userId)
  {
    try
    {
      // If the user is null, we aren't personalizing this message, so don't check that field
      if (userId == null)
      {
        return null;
      }
      // First check to see if they even want to receive this type of notification
      if (!DistributionManagerFactory.getInstance()
          .isDistributorAvailable(DIST_KEY, userId))
      {
        return getResourceBundle().getString(
            "nautilus.sms.distributor.optout.note");
      }
      // A disabled system returns null, which means no note, so users are not told to add a phone
      // number for a channel that cannot send.
      if (!isEnabled())
      { // if not available for the system, skip the rest
        // of the checks
        return null;
      }
      // Has the user entered a phone number?
      if (StringUtil.isEmpty(ConnectUtils.getSmsNumber(userId,
          ConnectSynchronizationManagerFactory.getInstance()
              .getSynchronizationData())))
      {
        return getResourceBundle().getString("nautilus.sms.distributor.user.note");
      }
      return null;
    } catch (PersistenceException e)
    {
      String msg = "Error generating user id or loading user info from the database in sms distributor.";
      LogServiceFactory.getInstance().logError(msg, e);
      return null;
    }
  }

  /**
   * @return true if SMS distribution is available for the current context,
   *         false otherwise
   */
  @Override
  public boolean isNotificationAvailable(String sourceType, String eventType,
      Id userId, NotificationMethodSetting.ContextType contextType)
  {
    // Ignores every argument and reports SMS as available in every context.
    return true;
  }

  /**
   * Apply the given info to the message body and return a properly formatted
   * SMS message
   * 
   * @param info
   * @param message
   * @return
   */
  @Override
  protected String generateMessageBody(NotificationDistributionInfo info,
      SimpleMessage message)
  {
    // Format any date/timestamps before any resolving off info variables happens in DistributionMessageFormatter::resolve
    // Get separate variables (shortDate, shortTime, dateTime, etc.)
    // Returns the original info if it has been updated with localized date/time variables
    info = formatDates(info);
    // Up to three passes: each pass resolves the body, strips invalid characters and returns as
    // soon as the text fits the provider maximum; otherwise it shrinks one input and rebuilds the
    // resolver so the next pass sees the changed info.
    Resolver resolver = DistributionMessageFormatter.getResolver(info);
    String retVal = null;
    String body = message.getBody();
    if (body != null)
    {
      for (int i = 0; i < 3; i++)
      {
        retVal = resolver.resolve(body);
        retVal = removeInvalidChars(retVal);
        if (retVal.length() <= getSmsManager().getTextMsgMaxLength())
        {
          return retVal;
        }
        //First, chop off the course name
        //Then use the sender's first initial and last name only
        //Then truncate the rest of the text
        switch (i)
        {
          case 0:
            // Pass 0 shortens the course name in the info object itself, so the shortened name
            // stays in that object after this method returns.
            if (info.getCourseName() != null
                && info.getCourseName().length() > CHOPPED_COURSE_NAME_LENGTH)
            {
              info.setCourseName(info.getCourseName().substring(0,
                  CHOPPED_COURSE_NAME_LENGTH - 1));
            }
            break;
          case 1:
            if (info.getOwner() != null)
            {
              // Pass 1 replaces the owner with the given initial and family name form, such as a
              // full name reduced to an initial plus surname.
              String sendersName = formatOwnerName(info, BbLocale.Name.GIVEN_INITIAL_FAMILY_NAME);
              info.setOwner(sendersName);
            }
            break;
          case 2:
            // Pass 2 cuts the text to one below the maximum; with a limit of 160 and a
            // 200-character result, 159 characters remain and the loop ends, returning this text.
            retVal = retVal.substring(0, getSmsManager()
                .getTextMsgMaxLength() - 1);
          default:
            break;
        }
        resolver = DistributionMessageFormatter.getResolver(info);
      }
    }
    // Reached with null when the body is null, or with the truncated text from pass 2.
    return retVal;
  }

  /**
   * Since sms distributor uses a shorter date, override this method
   * 
   * @param date
   * @return
   */
  @Override
  protected String formatDate(Calendar date, BbLocale locale)
  {
    if (date != null)
    {
      // Uses the SHORT date style to keep SMS text compact; a null date gives an empty string.
      return locale.formatDate(date.getTime(),
          BbLocale.Date.SHORT);
    }
    return "";
  }

  @Override
  /**
   * Obtains the user SMS number
   */
  public String getDestination(Id userId)
  {
    String phoneNumber;
    try
    {
      ConnectSynchronizationData syncData = ConnectSynchronizationManagerFactory
          .getInstance().getSynchronizationData();
      // Without synchronization data no number can be looked up, so null is returned instead of
      // the no-phone text.
      if (null == syncData)
      {
        return null;
      }
      phoneNumber = ConnectUtils.getSmsNumber(userId, syncData);
      if (StringUtil.notEmpty(phoneNumber))
      {
        // The destination is shown as the number followed by ", " and the delivery window; a user
        // with no number gets the localized no-phone text instead.
        return phoneNumber + ", "
            + ConnectUtils.getSmsT2vDeliveryWindow();
      }
      else
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance()
            .getBundle("nautilus");
        return bundle
            .getString("nautilus.customization.general.sms.t2v.no.phone");
      }
    } catch (PersistenceException pe)
    {
      String msg = "Error while generating user id from user id string to get SMS distributor destination";
      LogServiceFactory.getInstance().logError(msg, pe);
    }
    return null;
  }

  @Override
  public DistributorCharacteristics getDistributorCharacteristics()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
        "nautilus_messages");
    HashMap<String, String> labels = new HashMap<String, String>();
    labels.put("distributorName",
        bundle.getString("nautilus.sms.distributor.name"));
    labels.put("distributorDestinationLabel",
        bundle.getString("nautilus.sms.distributor.destinationLabel"));
    // The method key and labels come from resource bundles; 2 is passed through exactly as the
    // manager expects it.
    return new DistributorCharacteristics(DIST_KEY,
        "nautilus.settings.method.sms", false,
        2,
        getAdminSettingAvailablityMap(), labels);
  }

  private static HashMap<String, Boolean> getAdminSettingAvailablityMap()
  {
    HashMap<String, Boolean> adminSettingMap = new HashMap<String, Boolean>();
    for (DistributorCharacteristics.AdminSetting adminSetting : DistributorCharacteristics.AdminSetting.values())
    {
      // Only AlwaysOff and DefaultOff are marked true; every other admin setting value maps to
      // false.
      if (adminSetting == DistributorCharacteristics.AdminSetting.AlwaysOff
          || adminSetting == DistributorCharacteristics.AdminSetting.DefaultOff)
      {
        adminSettingMap.put(adminSetting.sName(), true);
      }
      else
      {
        adminSettingMap.put(adminSetting.sName(), false);
      }
    }
    return adminSettingMap;
  }
}
