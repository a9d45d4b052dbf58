/*
 * Sends notifications as text-to-voice calls through the SmsManager supplied by the base telephony
 * distributor. postNotifications resolves each message body with full owner names and long dates,
 * cuts it to the voice length limit, picks Spanish or English from the default locale, and sends
 * the batch in one call. isEnabled requires an available provider, a valid text-to-voice language
 * and the admin T2V setting; isEnabledForUser adds only a phone-number check. Failures while
 * sending become DistributionException, while lookup failures are logged and produce null.
 */
package blackboard.platform.telephony.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.DistributionMessageFormatter;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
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
 * Implementation of the presend hook used to distribute notifications through
 * Text-To-Voice (T2V)
 * 
 * 
 */
public class VoiceDistributorImpl extends BaseTelephonyDistributorImpl
{

  /**
   * Key reported in this distributor's characteristics; unlike SMS, it is not used for an opt-out
   * check here.
   */
  public static final String DIST_KEY = "TV";

  /**
   * Constructor
   * 
   * @throws PersistenceException
   */
  public VoiceDistributorImpl() throws PersistenceException
  {
    super();
  }

  @Override
  public void postNotifications(List<DistributionMessage> distributionMessages)
      throws DistributionException
  {
    // One SmsManager.Message per DistributionMessage, each carrying its resolved body and its own
    // target users.
    List<SmsManager.Message> messages = new ArrayList<SmsManager.Message>();

    for (DistributionMessage info : distributionMessages)
    {
      SmsManager.Message msg = new SmsManager.Message(
          generateMessageBody(info.getInfo(), info.getMessage()),
          info.getTargetUsers());
      messages.add(msg);
    }
    String locale = LocaleManagerFactory.getInstance().getDefaultLocale()
        .getLocale();
    // Spanish default locales get Spanish voice output, everything else English
    try
    {
      String language = "English";
      // The language comes from the system default locale, not from each recipient's locale:
      // "es_ES" or "es_MX" gives Spanish, "en_US" gives English, and a bare "es" has no
      // underscore, so it also gives English.
      if (locale.contains("es_"))
      {
        language = "Spanish";
      }
      // The batch is sent in one call, with the send time adjusted by modifyForTimeRestrictions.
      getSmsManager().sendTextToVoiceMessages(messages, language,
          modifyForTimeRestrictions(new Date()));
    } catch (SmsInitializeSendException | SmsTransportLayerException e)
    {
      String msg = getResourceBundle().getString(
          "nautilus.t2v.distributor.failure");
      throw new DistributionException(msg, e);
    }
  }

  @Override
  public boolean isEnabled()
  {
    SmsManager smsMgr = getSmsManager();
    // Besides provider availability, the manager must report a valid text-to-voice language; the
    // admin T2V setting must also map to AVAILABLE.
    if (smsMgr != null && smsMgr.isSmsProviderAvailable()
        && smsMgr.isValidTextToVoiceLanguage())
    {

      NotificationGeneralSetting voiceGeneralSetting = InternalNotificationStoreManagerFactory
          .getInstance().getGeneralSetting(
              NotificationGeneralSetting.AdminAttribute.T2V_SETTING,
              NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
      NotificationGeneralSetting.T2vSettingValue voiceSetting = NotificationGeneralSetting.T2vSettingValue
          .getSettingValueByMappingKey(voiceGeneralSetting.getAttributeValue());
      if (voiceSetting == NotificationGeneralSetting.T2vSettingValue.AVAILABLE)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String isEnabledForUser(Id userId)
  {
    // Returns null (no note) when voice is disabled, when no user is given, or when the user has a
    // T2V number; the note is returned only when voice is enabled and the number is empty. There
    // is no opt-out check here, unlike in the SMS distributor.
    if (isEnabled())
    { // checks for valid text-to-voice provider and language
      try
      {
        // if the user is null, don't check to see if they have a phone number
        if (userId == null
            || !StringUtil.isEmpty(ConnectUtils
                .getT2vNumber(
                    userId,
                    ConnectSynchronizationManagerFactory
                        .getInstance().getSynchronizationData())))
        { // if
          // the
          // user
          // has
          // a
          // phone
          // number
          return null;
        }
        return getResourceBundle().getString(
            "nautilus.t2v.distributor.user.note");
      } catch (PersistenceException e)
      {
        String msg = "Error generating user id or loading user info from the database in t2v distributor.";
        LogServiceFactory.getInstance().logError(msg, e);
        return null;
      }
    }
    return null;
  }

  /**
   * @return true if Text-To-Voice distribution is available for the current
   *         context, false otherwise
   */
  @Override
  public boolean isNotificationAvailable(String sourceType, String eventType,
      Id userId, NotificationMethodSetting.ContextType contextType)
  {
    // Ignores its arguments and reports voice as available in every context.
    return true;
  }

  /**
   * Obtains the user text-to-voice number
   */
  @Override
  public String getDestination(Id userId)
  {
    String phoneNumber;
    try
    {
      ConnectSynchronizationData syncData = ConnectSynchronizationManagerFactory
          .getInstance().getSynchronizationData();
      // Missing synchronization data returns null; otherwise the result is the T2V number plus the
      // delivery window, or the no-phone text.
      if (null == syncData)
      {
        return null;
      }
      phoneNumber = ConnectUtils.getT2vNumber(userId, syncData);
      if (StringUtil.notEmpty(phoneNumber))
      {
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
      String msg = "Error while generating user id from user id string to get T2V distributor destination";
      LogServiceFactory.getInstance().logError(msg, pe);
    }
    return null;
  }

  /**
   * Apply the given info to the message body and return a properly formatted
   * Text-To-Voice (T2V) message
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

    // Use the full names when the message goes out through text to voice
    info = useFullNames(info);

    // Resolution runs once, with no staged shrinking as in SMS, because full names and long dates
    // are kept on purpose for spoken output.
    Resolver resolver = DistributionMessageFormatter.getResolver(info);
    String body = message.getBody();
    String result = resolver.resolve(body);
    result = removeInvalidChars(result);
    // Text over the limit is cut to one below it; with a limit of 500, a 620-character result
    // leaves 499 characters.
    if (result.length() > getSmsManager().getTextToVoiceMsgMaxLength())
    {
      result = result.substring(0, getSmsManager().getTextToVoiceMsgMaxLength() - 1);
    }
    return result;
  }

  private NotificationDistributionInfo useFullNames(NotificationDistributionInfo info)
  {
    // Changes the info object itself to the LONG name form and returns that same object.
    info.setOwner(formatOwnerName(info, BbLocale.Name.LONG));
    return info;
  }

  /**
   * Since voice distributor uses a longer date, override this method
   * 
   * @param date
   * @return
   */
  @Override
  protected String formatDate(Calendar date, BbLocale locale)
  {
    if (date != null)
    {
      // Uses the LONG date style so the date reads fully when spoken; a null date gives an empty
      // string.
      return locale.formatDate(date.getTime(),
          BbLocale.Date.LONG);
    }
    return "";
  }

  @Override
  public DistributorCharacteristics getDistributorCharacteristics()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
        "nautilus_messages");
    HashMap<String, String> labels = new HashMap<String, String>();
    labels.put("distributorName",
        bundle.getString("nautilus.t2v.distributor.name"));
    labels.put("distributorDestinationLabel",
        bundle.getString("nautilus.t2v.distributor.destinationLabel"));
    // Same structure as the SMS characteristics, with voice labels and 3 as the numeric argument.
    return new DistributorCharacteristics(DIST_KEY,
        "nautilus.settings.method.voice", false, 3,
        getAdminSettingAvailablityMap(), labels);
  }

  private static HashMap<String, Boolean> getAdminSettingAvailablityMap()
  {
    HashMap<String, Boolean> adminSettingMap = new HashMap<String, Boolean>();
    for (DistributorCharacteristics.AdminSetting adminSetting : DistributorCharacteristics.AdminSetting.values())
    {
      // Only AlwaysOff and DefaultOff map to true; every other admin setting value maps to false.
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
