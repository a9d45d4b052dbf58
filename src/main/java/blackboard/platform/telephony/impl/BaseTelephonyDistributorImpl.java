package blackboard.platform.telephony.impl;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.service.impl.NotificationSettingsHelper;
import blackboard.platform.telephony.SmsManager;
import blackboard.platform.telephony.SmsManagerFactory;
import blackboard.util.ConnectUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for the telephony distributors
 *
 */
public abstract class BaseTelephonyDistributorImpl implements Distributor
{
  private final UserDbLoader _loader;
  
  public BaseTelephonyDistributorImpl() throws PersistenceException
  {
    _loader = UserDbLoader.Default.getInstance();
  }
  
  /**
   * Lazy holder: the pattern and SMS manager are built on first use of either field, not when the
   * distributor class loads, and the JVM's class init makes that creation happen once across
   * threads.
   */
  private static class BaseTelephonyDistributorHolder
  {
    public static final Pattern INVALID_PATTERN = Pattern.compile(ConnectUtils.getInvalidConnectCharacters());
    public static final SmsManager SMS_MANAGER = SmsManagerFactory.getInstance();    
  }
  
  /**
   * Returns the date unchanged unless the admin time band is RESTRICTED and both bounds are set.
   * Bounds are "H:mm" strings; a value without ':' throws ArrayIndexOutOfBoundsException and a
   * non-number throws NumberFormatException.
   */
  Date modifyForTimeRestrictions(Date date)
  {
    NotificationGeneralSetting setting = NotificationSettingsHelper.getGeneralSetting(NotificationGeneralSetting.AdminAttribute.TIME_BAND_SETTING,
                                                                                      NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);

    //if the timebandsetting is restricted, set the time of day restictions
    if(setting.getAttributeValue() != null &&
        setting.getAttributeValue().equals(NotificationGeneralSetting.TimebandSettingValue.RESTRICTED.getMappingKey()))
    {
      //first get the current time into numbers
      GregorianCalendar calendar = new GregorianCalendar();
      // Hours and minutes come from the default time zone of the JVM, so the band is compared in
      // server-local time.
      calendar.setTime(date);
      int msghrs = calendar.get(Calendar.HOUR_OF_DAY);
      int msgmins = calendar.get(Calendar.MINUTE);

      //then get the setting stored in the persistence store
      NotificationGeneralSetting timebandStart = NotificationSettingsHelper.getGeneralSetting(NotificationGeneralSetting.AdminAttribute.TIME_BAND_START_TIME,
                                                                                        NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
      NotificationGeneralSetting timebandEnd = NotificationSettingsHelper.getGeneralSetting(NotificationGeneralSetting.AdminAttribute.TIME_BAND_END_TIME,
                                                                                            NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
      
      if(timebandStart.getAttributeValue() != null && timebandEnd.getAttributeValue() != null)
      {
        //get the start and end time of day restrictions
        String[] parts = timebandStart.getAttributeValue().split(":");
        int starthrs = Integer.parseInt(parts[0]);
        int startmins = Integer.parseInt(parts[1]);
        
        parts = timebandEnd.getAttributeValue().split(":");
        int endhrs = Integer.parseInt(parts[0]);
        int endmins = Integer.parseInt(parts[1]);
        
        // Compared as (hours, minutes) pairs: with a band of 08:00-20:00, 07:45 moves to 08:00 the
        // same day, 20:01 moves to 08:00 the next day, and 20:00 stays, so both ends are
        // inclusive.
        if(msghrs < starthrs || (msghrs == starthrs && msgmins < startmins))        
        {//if the hours are before the the start of activity, set the time for the beginning of activity
          calendar.set(Calendar.HOUR_OF_DAY, starthrs);
          calendar.set(Calendar.MINUTE, startmins);
          date = calendar.getTime();
        }
        else if(msghrs > endhrs || (msghrs == endhrs && msgmins > endmins))
        {//if hours are after end of activity set the time to the start of next day so that it will start being
         //sent on the next day
          calendar.set(Calendar.HOUR_OF_DAY, starthrs);
          calendar.set(Calendar.MINUTE, startmins);
          // Lenient Calendar rolls the day over, so 31 Jan +1 becomes 1 Feb. Seconds and
          // milliseconds are left as they were.
          calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) +1 );
          date = calendar.getTime();          
        }
      }
    }
    
    return date;
  }
  
  /**
   * Every distributor shares the one SMS manager held in the holder.
   */
  protected SmsManager getSmsManager()
  {
    return BaseTelephonyDistributorHolder.SMS_MANAGER;
  }
  
  /**
   * Generate message body to be sent as part of a call to the MG
   * 
   * @param info The distribution info
   * @return The message text
   */
  protected abstract String generateMessageBody(NotificationDistributionInfo info, SimpleMessage m);
  
  /**
   * Formats the date attributes of the notification distribution info into appropriate Strings for use 
   * in the generation of messages to be sent to the MG.
   *
   * @param info the object whose dates are to be formatted
   * @return the object with formatted dates, for convenience
   */
  protected NotificationDistributionInfo formatDates(NotificationDistributionInfo info)
  {
    // Dates are formatted in the locale of the current context, not the recipient's locale.
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    info.setStartDate(formatDate(info.getItem().getStartDate(), locale));
    info.setEndDate(formatDate(info.getItem().getEndDate(), locale));
    info.setDueDate(formatDate(info.getItem().getDueDate(), locale));
    
    return info;
  }
  
  /**
   * Formats a Calendar into a String for use in the generation of messages to be sent to the MG.
   *
   * @param date the Calendar to be formatted
   * @param locale the BbLocale of the context
   * @return the formatted date String
   */
  protected abstract String formatDate(Calendar date, BbLocale locale);
 
  /**
   * Format the owner name using the specified name format
   * 
   * @param info The distribution info
   * @param nameFormat The name format to use
   * @return The formatted owner name
   */
  protected String formatOwnerName(NotificationDistributionInfo info, BbLocale.Name nameFormat)
  {
    // Falls back to the owner string already on the info when the item has no owner id or the load
    // fails; on success the info is updated in place as well as returned.
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    String retVal = info.getOwner();
    if (info.getItem().getOwnerUserId() != null)
    {
      try
      {
        User owner = _loader.loadById(info.getItem().getOwnerUserId());
        retVal = locale.formatName(owner, nameFormat);
        info.setOwner(retVal);
      }
      catch (PersistenceException pe)
      {
        //ignore this we'll just use what we got
      }
    }

    return retVal;
  }
  
  /**
   * Replaces invalid characters in a string with a ?
   * @param sMessage    the original string
   * @return    the updated String
   */
  public String removeInvalidChars(String sMessage)
  {
      // Each match of the configured invalid-character pattern becomes one "?". A null message
      // throws NullPointerException.
      Matcher matcher = BaseTelephonyDistributorHolder.INVALID_PATTERN.matcher(sMessage);
      return matcher.replaceAll("?");
  }
  
  /**
   * Called when the resource bundle is needed.
   *
   * @return a resource bundle
   */
  protected static BbResourceBundle getResourceBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("nautilus_messages");
  }
}
