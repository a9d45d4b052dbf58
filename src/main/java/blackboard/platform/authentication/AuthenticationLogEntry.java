package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.registry.SystemConfigRegistryDbLoader;
import blackboard.platform.authentication.impl.AuthenticationProviderDisplayUtils;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * This class represents a single authentication log entry.
 *
 */
@Table("auth_provider_log")
public class AuthenticationLogEntry extends AbstractIdentifiable 
{
  public static final DataType DATA_TYPE = new DataType(AuthenticationLogEntry.class);
  
  /**
   * User agents are cut to this length on set; the other limits are only declared through
   * validation annotations.
   */
  public static final int MAX_USERAGENT_LENGTH = 1024;
  public static final int MAX_USERNAME_LENGTH = 255;
  public static final int MAX_IPADDRESS_LENGTH = 255;
  public static final int MAX_DESTSERVER_LENGTH = 255;
  public static final int MAX_APPSERVER_LENGTH = 255;
 
  
  @Column("log_date")
  private Calendar _logDate ;
  
  @Column("auth_provider_pk1")
  @RefersTo(AuthenticationProvider.class)
  private Id _authProviderId ;
  
  @Column(value="ip_address", multiByte=true)
  private String _ipAddress;
  
  @Column(value="user_agent", multiByte=true)
  private String _userAgent;
  
  @Column(value="dest_server", multiByte=true)
  private String _destinationServer;
  
  @Column("event_type")
  private EventType _eventType;
  
  @Column(value="log_message", multiByte=true)
  private String _logMessage;
  
  @Column(value="appserver_id", multiByte=true)
  private String _appserverId;

  @Column(value="username", multiByte=true)
  private String _username;
  
  public Calendar getLogDate()
  {
    return _logDate;
  }

  public void setLogDate(Calendar logDate)
  {
    _logDate = logDate;
  }

  public Id getAuthProviderId()
  {
    return _authProviderId;
  }

  public void setAuthProviderId(Id authProviderId)
  {
    _authProviderId = authProviderId;
  }

  public String getIpAddress()
  {
    return _ipAddress;
  }

  /**
   * Set the IP Address the user logged in from.  The client is responsible
   * for making sure the value is valid and not too long.
   * 
   * @param ipAddress The value to set.
   */
  @Length(max = MAX_IPADDRESS_LENGTH, 
          message = "authentication.log.entry.ipaddress.length", 
          bundle = "auth_provider")
  public void setIpAddress(String ipAddress)
  {
    _ipAddress = ipAddress;
  }

  public String getUserAgent()
  {
    return _userAgent;
  }

  /**
   * Set the particular web browser the user logged in with. If the value
   * is too long, it is truncated.
   * 
   * @param userAgent The value to set.
   */
  @Length(max = MAX_USERAGENT_LENGTH, 
      message = "authentication.log.entry.useragent.length", 
      bundle = "auth_provider")
  public void setUserAgent(String userAgent)
  {
    // Truncated here, so a long browser string is shortened to 1024 characters instead of failing
    // the length check.
    _userAgent = StringUtil.truncate(userAgent, MAX_USERAGENT_LENGTH);
  }

  public String getDestinationServer()
  {
    return _destinationServer;
  }

  /**
   * Set the destination server the user was logged in to.
   * 
   * @param destinationServer The value to set.
   */
  @Length(max = 1024, 
      message = "authentication.log.entry.destserver.length", 
      bundle = "auth_provider")
  public void setDestinationServer(String destinationServer)
  {
    _destinationServer = destinationServer;
  }

  public EventType getEventType()
  {
    return _eventType;
  }

  public void setEventType(EventType eventType)
  {
    _eventType = eventType;
  }  
  
  public String getLogMessage()
  {
    return _logMessage;
  }

  /**
   * Set the message to log.
   * No validation on the value is performed.
   * 
   * @param logMessage The value to set. 
   */
  public void setLogMessage(String logMessage)
  {
    _logMessage = logMessage;
  }

  /**
   * Set the Id of the LMS that outputted this log entry.
   * 
   * @param appserverId The value to set.
   */
  @Length(max = MAX_APPSERVER_LENGTH,
      message = "authentication.log.entry.appserver.length",
      bundle = "auth_provider")
  public void setAppserverId(String appserverId)
  {
    _appserverId = appserverId;
  }

  public String getAppserverId()
  {
    return _appserverId;
  }

  /**
   * Set the username of the user who experienced the event.
   * 
   * @param username The value to set.
   */
  @Length(max = MAX_USERNAME_LENGTH,
      message = "authentication.log.entry.username.length",
      bundle = "auth_provider")
  public void setUsername(String username)
  {
    _username = username;
  }

  public String getUsername()
  {
    return _username;
  }

  /**
   * Convenience method for formatting the date for display.
   * @return The date, as a medium date with a full time.
   */
  public String getFormattedDate()
  {
    // Throws if the log date was never set.
    return LocaleManagerFactory.getInstance().getLocale().formatDateTime(_logDate.getTime(),
        BbLocale.Date.MEDIUM, BbLocale.Time.FULL);
  }

  /**
   * Convenience method for getting the display name of the authentication provider
   * for this log entry.
   * 
   * @return The display name of the authentication provider for this log entry.
   */
  public String getAuthProviderDisplayName()
  {
    AuthenticationProvider ap = null;
    if(_authProviderId != null)
    {
      // With no provider id, ap stays null and the display helper receives null.
      ap = AuthenticationProviderManagerEx.Factory.getInstance().loadAuthenticationProvider(_authProviderId);
    }
    
    return AuthenticationProviderDisplayUtils.getAuthProviderDisplayName(ap);
  }
  
  /**
   * returns a single String of the log message suitable for display in the UI modal
   * 
   * @return String log message
   */
  public String getLogMessageDisplay()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append("Message Data\n************");
    
    //event type
    sb.append("\nEvent: ").append(EventType.getDisplayName(_eventType));
    
    sb.append("\nEvent Subtype: ").append(EventType.getSubTypeDisplayName(_eventType));
    
    sb.append("\nUsername: ").append(_username);
    sb.append("\nIP Address: ").append(_ipAddress);
    sb.append("\nDate: ").append(getFormattedDate());
    
    //auth provider display name
    sb.append("\nProvider Name: ").append(getAuthProviderDisplayName());
    
    //get ap handler type and class
    if(_authProviderId != null)
    {
      // Loads the provider a second time; ap is dereferenced without a null check, so a missing
      // provider fails here.
      AuthenticationProvider ap = AuthenticationProviderManagerEx.Factory.getInstance().loadAuthenticationProvider(_authProviderId);
      
      AuthenticationProviderHandler handler = ap.getHandler();
      if(handler != null)
      {
        sb.append("\nHandler Class: ").append(handler.getClass().getName());
        sb.append("\nHandler Type: ").append(handler.getExtensionId());
      }
    }
    
    try 
      {
        // The appserver line appears only when more than one system config record exists, that is,
        // on a multi-server install.
        if (SystemConfigRegistryDbLoader.Default.getInstance().loadAll().size() > 1)
        {
          sb.append("\nAppserver Id: ").append(_appserverId);
        }
      } 
      catch (Exception e) 
      {
        // A lookup failure is written into the text without a leading newline, so it runs onto the
        // previous line.
        sb.append("Error while retrieving appserver id.");
        LogServiceFactory.getInstance().logError("Error while retrieving appserver id.", e);
      }
    
    // Only login events record a destination server, so only they show it.
    if(_eventType == EventType.Login ||
       _eventType == EventType.LegacyLogin)
    {
      sb.append("\nDestination Server: ").append(_destinationServer);
    }
    
    sb.append("\nUser Agent: ").append(_userAgent);
    
    sb.append("\n************");
    
    sb.append("\nLog Message:\n");
    sb.append(_logMessage);
    
    
    return sb.toString();
  }
}
