package blackboard.platform.security.event.log;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.LogSink;
import blackboard.platform.log.impl.QueuableLog;
import blackboard.platform.log.impl.QueuedLogger;
import blackboard.platform.log.impl.RollableLogger;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventConfig;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesReader;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * Logger for SecurityEventLogEntries. Creates and adds a SecurityEventLogEntry to a log file.
 * 
 */
public class SecurityEventLogger
{
  private boolean _initDone;
  private String _logName;

  private QueuableLog _delegate;

  public SecurityEventLogger()
  {
    _logName = null;
  }

  public SecurityEventLogger(String logName)
  {
    _logName = logName;
  }

  /**
   * Creates a SecurityEventLogEntry and adds to the log file.
   * 
   * @param event
   *          The SecurityEvent to log.
   */
  public void logSecurityEvent(SecurityEvent event)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    SecurityEventLogEntry entry = new SecurityEventLogEntry(event.getMessage(), locale, null, event);
    addLogEntry(entry);
  }

  /**
   * Closes the current log file and prepares the logger for the next log entry. The new log file will be created and
   * initialized at that time.
   */
  public void flush()
  {
    // flush() requires a prior successful init; otherwise _delegate is null and this call fails.
    _delegate.close();
    _delegate = null;
    _initDone = false;
  }

  /**
   * Adds the entry to the log, initializing the logger first if needed.
   * 
   * @param entry
   *          the entry to log.
   */
  @SuppressWarnings("nls")
  private void addLogEntry(SecurityEventLogEntry entry)
  {
    SecurityEventType eventType = entry.getEvent().getEventType();

    try
    {
      // Initialization happens lazily on the first event, and the first event's type picks the
      // file when no name was given.
      init(eventType);
    }
    catch (InitializationException e)
    {
      // log the failure as an error message
      LogServiceFactory.getInstance().logError("Failed to initialize logger; " + entry.toString(), e);
      // On init failure the entry is not written anywhere except the error log, and the next event
      // tries init again.
      return;
    }

    if (_delegate.isOpen())
      _delegate.addEntry(entry);
    else
      BbSystemWrapper.println(entry.toString() + " (log closed)");
  }

  private static class InitializationExceptionHolder
  {
    public InitializationException _exception;

    public void setException(InitializationException exception)
    {
      _exception = exception;
    }
  }

  /**
   * Checks to see if the log is initialized and initializes it if needed.
   */
  private void init(final SecurityEventType type) throws InitializationException
  {
    if (_initDone)
      return;

    // A PrivilegedAction cannot throw checked exceptions, so the failure is carried out through
    // this holder.
    final InitializationExceptionHolder the_ie = new InitializationExceptionHolder();
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run()
      {
        Properties props = new Properties();
        props.setProperty("logFile", getSinkName(type));
        props.setProperty("verbosity", LogService.Verbosity.DEFAULT.toExternalString());
        // NOTE: do not change this setting as it will result in duplicate log messages.
        props.setProperty("copyToConsole", String.valueOf(false));

        ConfigurationService cs = ConfigurationServiceFactory.getInstance();
        BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
        LogSink logSink = new SecurityEventLogSink();
        try
        {
          // create log file
          _delegate = new QueuedLogger("securityEventLogger", logSink, new PropertiesReader(props), cs, locale);

          // wrap the queued logger in a rollable logger
          _delegate = new RollableLogger(_delegate);
          _delegate.open();
          // This is set only after open() succeeds.
          _initDone = true;
        }
        catch (InitializationException ie)
        {
          the_ie.setException(ie);
        }
        return null; // nothing to return
      }
    });

    if (the_ie._exception != null)
      throw the_ie._exception;
  }

  @SuppressWarnings("nls")
  private String getSinkName(SecurityEventType eventType)
  {
    if (_logName == null)
      _logName = SecurityEventConfig.getLogFileName(eventType);

    return _logName;
  }

  public String getLogName()
  {
    return _logName;
  }

  /**
   * Set the log name. Log name is immutable and can not be changed after it has been set.
   * 
   * @param name
   *          the new name to use.
   * @throws BbSecurityException
   */
  @SuppressWarnings("nls")
  protected void setLogName(String name) throws BbSecurityException
  {
    // Only a null name can be replaced; any name already set, including one filled in by
    // getSinkName, is final.
    if (_logName != null)
      throw new BbSecurityException("SecurityEventLogger log files can not be changed once set.");

    _logName = name;
  }
}
