package blackboard.util;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.service.impl.NotificationSettingsHelper;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.telephony.SmsRuntimeException;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WsClient;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * A collection of Connect helper methods
 */
public class ConnectUtils
{
  /**
   * Holder class, so LOG is created on the first getLog() call under the JVM's
   * class-initialization guarantee. Falls back to the default log when no "sms" log is configured.
   */
  private static class ConnectUtilsHolder
  {
    private static final Log LOG = getLogInstance();

    private static final Log getLogInstance()
    {
      Log log = LogServiceFactory.getInstance().getConfiguredLog("sms");

      if (null == log)
      {
        log = LogServiceFactory.getInstance().getDefaultLog();
      }

      return log;
    }
  }
  public static Log getLog()
  {
    return ConnectUtilsHolder.LOG;
  }

  public static String getInvalidConnectCharacters()
  {
    // Cached after the first non-null read; if the property is absent, the file is consulted again
    // on every call.
    if (_messagingInvalidChars == null)
    {
      _messagingInvalidChars = getConnectProperties().getProperty(INVALID_MESSAGING_CHARS_PROPERTY);
    }
    return _messagingInvalidChars;
  }

  /**
   * Retrieves a WsClientProxyTool object that is tied to the enabled SMS provider in this installation.
   * @return The WsClientProxyTool
   * @throws SmsInitializeSendException
   */
  public static WsClientProxyTool getWsClientProxyTool() throws SmsInitializeSendException
  {
    // Only the client registered under this exact name is used. A missing client and a missing
    // proxy tool raise the same error key.
    final WsClient wsClient = WebserviceConfiguration.getClientByName("Blackboard", "Connect Message Gateway");
    if (wsClient == null)
    {
      throw new SmsInitializeSendException(SmsInitializeSendException.ErrorKey.NoSmsProviderIntegrated);
    }

    final ProxyTool proxyTool = ProxyToolManagerFactory.getInstance().loadToolByWsClientId(wsClient.getId());
    if (proxyTool == null)
    {
      throw new SmsInitializeSendException(SmsInitializeSendException.ErrorKey.NoSmsProviderIntegrated);
    }
      return new WsClientProxyTool(proxyTool, wsClient);
  }

  /**
   * A wrapper class for proxyTool and wsClient.
   */
  public static class WsClientProxyTool
  {

    public WsClientProxyTool(ProxyTool proxyTool, WsClient wsClient)
    {
      _proxyTool = proxyTool;
      _wsClient = wsClient;
    }

    public ProxyTool getProxyTool()
    {
      return _proxyTool;
    }

    public WsClient getWsClient()
    {
      return _wsClient;
    }
    private final ProxyTool _proxyTool;
    private final WsClient _wsClient;
  }

  /**
   * Load the connect configuration properties.
   */
  public static Properties getConnectProperties()
  {
    return CONNECT_SUPPLIER.get();
  }

  public static String getSmsNumber(Id userId, ConnectSynchronizationData syncData) throws PersistenceException
  {
    String fieldName = syncData.getSmsPhoneField();
    return (String)ConnectUtils.getObjectValueFromUserFieldName(userId, fieldName);
  }

  public static String getT2vNumber(Id userId, ConnectSynchronizationData syncData) throws PersistenceException
  {
    String fieldName = syncData.getT2vPhoneField();
    return (String)ConnectUtils.getObjectValueFromUserFieldName(userId, fieldName);
  }

  public static String getSmsT2vStartTimeBand()
  {
    final NotificationGeneralSetting timebandStart = NotificationSettingsHelper.getGeneralSetting(NotificationGeneralSetting.AdminAttribute.TIME_BAND_START_TIME,
            NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    return formatTime(timebandStart.getAttributeValue());
  }

  public static String getSmsT2vEndTimeBand()
  {
    final NotificationGeneralSetting timebandEnd = NotificationSettingsHelper.getGeneralSetting(NotificationGeneralSetting.AdminAttribute.TIME_BAND_END_TIME,
            NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    return formatTime(timebandEnd.getAttributeValue());
  }

  private static String formatTime(final String timeStr)
  {
    String retVal = null;
    if (StringUtil.notEmpty(timeStr))
    {
      final String[] parts = timeStr.split(":");
      // Expects "H:mm", e.g. "18:30" gives hour 18 and minute 30. Input without ':' throws
      // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException. Returns
      // null for empty input.
      final int starthrs = Integer.parseInt(parts[0]);
      final int startmins = Integer.parseInt(parts[1]);

      // The calendar starts at the current date and time; only hour and minute are set, and only
      // they matter for the SHORT time format.
      final GregorianCalendar calendar = new GregorianCalendar();
      calendar.set(GregorianCalendar.HOUR_OF_DAY, starthrs);
      calendar.set(GregorianCalendar.MINUTE, startmins);

      retVal = LocaleManagerFactory.getInstance().getLocale().formatTime(calendar.getTime(), BbLocale.Time.SHORT);
    }

    return retVal;
  }

  public static String getSmsT2vDeliveryWindow()
  {
    final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(BUNDLE);
    final NotificationGeneralSetting setting = NotificationSettingsHelper.getGeneralSetting(NotificationGeneralSetting.AdminAttribute.TIME_BAND_SETTING,
            NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);

    // Only the RESTRICTED value shows a start and end range; null or any other value gives the
    // unrestricted message.
    if (setting.getAttributeValue() != null && setting.getAttributeValue().equals(NotificationGeneralSetting.TimebandSettingValue.RESTRICTED.getMappingKey()))
    {
      final String startTimeBand = getSmsT2vStartTimeBand();
      final String endTimeBand = getSmsT2vEndTimeBand();

      return bundle.getString("nautilus.customization.general.sms.t2v.specific.dateRange", startTimeBand, endTimeBand);
    }
    else
    {
      return bundle.getString("nautilus.customization.general.sms.t2v.no.dateRange");
    }
  }

  /**
   * Takes a user ID and a user field name, and returns the object value of that field.
   * @param userId The user ID
   * @param fieldName The user field name.
   * @return The Object value of the field
   */
  public static Object getObjectValueFromUserFieldName(Id userId, String fieldName) throws KeyNotFoundException, PersistenceException
  {
    // Loads only the id and the requested column rather than the whole user row.
    final FilteredDbObjectMap filteredUserMap = new FilteredDbObjectMap(UserDbMap.MAP, new String[]
      {
        "id", fieldName
      });
    User user = null;

    try
    {
      user = UserDbLoader.Default.getInstance().loadById(userId, null, false, filteredUserMap);
    }
    catch (KeyNotFoundException knfe)
    {
      // Not found with the row status filter; load again ignoring the row status
      user = UserDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(userId);
    }

    // The same map reads the field from either load path, so the fallback user yields the same
    // column.
    return UserDbMap.MAP.getTargetValue(user, fieldName);
  }

  /**
   * Property key of the URL used to import users to a contact list
   */
  public static final String IMPORTER_URL_PROPERTY = "connect.importer.url";

  /**
   * A property detailing characters we don't allow in our message text entry fields
   */
  public static final String INVALID_MESSAGING_CHARS_PROPERTY = "connect.invalid.message.characters";
  public static final String SAM_SERVICE_PATH = "connect.services.sam.path";
  public static final String CONTACT_SERVICE_PATH = "connect.services.contacts.path";
  public static final String PHONE_COMMON_DELIMS = "connect.phonenumber.common.delimters";
  public static final String PHONE_EXT_PREFIXES = "connect.phonenumber.ext.prefixes";
  public static final String PHONE_IDDS = "connect.phonenumber.idds";

  /**
   * This is the array index for the first element for TruncatedConnectMappingKeyArr; the actual Truncated mapping key string.
   */
  public static final int MAPPING_KEY_ARR_KEY_INDX = 0;

  /**
   * Property key of the default phone number used for T2V
   */
  public static final String DEFAULT_PHONE_NUMBER = "connect.default.phone.number";

  /**
   * This is the array index for the 2nd element for TruncatedConnectMappingKeyArr; left overs from the original Connect mapping key string.
   */
  public static final int MAPPING_KEY_ARR_LEFT_OVERS_INDX = 1;

  /**
   * Name of bundle to retrieve various messages from
   */
  private static final String BUNDLE = "nautilus";

  /**
   * Property key of the success message of an import users to contact list action
   */
  public static final String IMPORTER_SUCCESS_MSG = "connect.importer.success.msg";

  /**
   * A value that represents an invalid login message for an import users to contact list action
   */
  public static final String IMPORTER_INVALID_LOGIN_MSG = "connect.importer.invalid.login.msg";

  private static String _messagingInvalidChars = null;

  /**
   * Memoized, so the file is read once per class load. When loading fails, get() throws
   * SmsRuntimeException, and since a failure is not memoized, the next call reads the file again.
   */
  private static final Supplier<Properties> CONNECT_SUPPLIER = Suppliers.memoize(new Supplier<Properties>()
  {
    @Override
    public Properties get()
    {
      final File distributorPropertiesFile = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "config/internal/connect-config.properties");
      Properties connectProperties = null;

      try
      {
        connectProperties = FileUtil.loadPropertiesFromFile(distributorPropertiesFile);
      }
      catch(InitializationException ie)
      {
        throw new SmsRuntimeException("Error retrieving the connect properties file", ie);
      }

      return connectProperties;
    }
  });

  /**
   * Takes information provided in the {@link ConnectSynchronizationData}, takes a user's ID, gets the value of the field for the
   * user, and then returns the truncated and broken-down value of the Connect mapping key.
   * @param userId
   * @param syncData
   * @return Two-element array; where the first element is the truncated mapping key string (max length of 50 characters) and the 2nd
   * element contains any left-over characters from the truncation.
   */
  public static String[] getTruncatedConnectMappingKeyArray(Id userId, User user, ConnectSynchronizationData syncData) throws KeyNotFoundException, PersistenceException
  {
    Object mappingKeyValueObj;

    // userId takes precedence when both userId and user are given.
    if(null != userId)
    {
      mappingKeyValueObj = getObjectValueFromUserFieldName(userId, syncData.getMappingKeyField());
    }
    else if(null != user)
    {
      mappingKeyValueObj = UserDbMap.MAP.getTargetValue(user, syncData.getMappingKeyField());
    }
    else
    {
      throw new KeyNotFoundException("Could not calculate Connect mapping key because no user information was given.");
    }

    String mappingKeyValue = "";

    // A null value or any other type gives an empty key and empty left-overs.
    if (mappingKeyValueObj instanceof PkId)
    {
      mappingKeyValue = IdWrapper.getPk1AsString((PkId)mappingKeyValueObj);
    }
    else if (mappingKeyValueObj instanceof String)
    {
      mappingKeyValue = (String) mappingKeyValueObj;
    }

    String leftOvers = "";

    // Example: a 60-character value leaves the last 10 characters as left-overs; at exactly 50 the
    // left-overs are empty.
    if(mappingKeyValue.length() >= 50)
    {
      leftOvers = mappingKeyValue.substring(50);
    }

    final String truncatedMappingKey = StringUtil.truncate(mappingKeyValue, 50, false);

    return new String[] {truncatedMappingKey, leftOvers};
  }
}
