/*
 * A file log sink that also records authentication events in the database. For each entry whose
 * event type is enabled in the authentication configuration, it builds an AuthenticationLogEntry
 * from the event, truncates its text fields, and saves it through the AuthenticationLogManager. It
 * then writes the entry to file as its parent does. At initialization it marks the parent's
 * _thread as a daemon.
 */
package blackboard.platform.authentication.impl;

import blackboard.base.InitializationException;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationLogManager;
import blackboard.platform.authentication.log.AuthLogEntry;
import blackboard.platform.log.impl.FileLogSinkImpl;
import blackboard.platform.log.impl.LogEntry;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Implementation for the authentication activity log.
 *
 *
 */
public class AuthenticationLogSinkImpl extends FileLogSinkImpl
{
  /**
   * Saves a copy of the log event to the db and then calls the super class to log to file
   *
   * @param _entry LogEntry
   */
  @Override
  protected void write(LogEntry _entry)
  {
    // Assumes every entry routed to this sink is an AuthLogEntry; any other LogEntry fails with a
    // ClassCastException.
    AuthLogEntry ale = (AuthLogEntry)_entry;

    if (AuthenticationConfigProperties.logEvent(ale.getEvent().getEventType()))
    {
      AuthenticationLogEntry lightEntry = new AuthenticationLogEntry();
      lightEntry.setAuthProviderId(ale.getEvent().getAuthenticationProviderId());
      // The stored date is the moment the sink writes the entry.
      lightEntry.setLogDate(Calendar.getInstance());

      lightEntry.setEventType(ale.getEvent().getEventType());
      lightEntry.setLogMessage(ale.toString());

      // Destination server, IP address and user agent are filled only when the event carries a
      // request; otherwise they stay unset.
      if (ale.getEvent().getRequest() != null)
      {
        // Each value is cut to its column's maximum length so oversized input does not exceed the
        // stored field.
        lightEntry.setDestinationServer(StringUtil.truncateStringReplaceEnd(ale.getEvent().getDestServer(), AuthenticationLogEntry.MAX_DESTSERVER_LENGTH));
        lightEntry.setIpAddress(StringUtil.truncateStringReplaceEnd(ale.getEvent().getOriginIp(), AuthenticationLogEntry.MAX_IPADDRESS_LENGTH));
        lightEntry.setUserAgent(StringUtil.truncateStringReplaceEnd(ale.getEvent().getUserAgent(), AuthenticationLogEntry.MAX_USERAGENT_LENGTH));
      }

      lightEntry.setAppserverId(StringUtil.truncateStringReplaceEnd(ale.getEvent().getAppserverId(), AuthenticationLogEntry.MAX_APPSERVER_LENGTH));
      lightEntry.setUsername(StringUtil.truncateStringReplaceEnd(ale.getEvent().getUsername(), AuthenticationLogEntry.MAX_USERNAME_LENGTH));

      AuthenticationLogManager.Factory.getInstance().save(lightEntry);
    }

    // The file write happens whether or not the type is enabled for the database, but is skipped
    // if save throws.
    super.write(_entry);
  }

  @Override
  public void initialize() throws InitializationException
  {
    super.initialize();
    // A daemon thread does not keep the JVM running at shutdown; this is set after the parent's
    // initialize.
    _thread.setDaemon(true);
  }
}
