/*
 * Each event becomes an AuthLogEntry built with the current locale and is handed to the delegate
 * that init builds and caches. flush closes that delegate and clears the cached state, so the next
 * event builds and opens a new one. When the log cannot be opened, or the delegate is not open,
 * the entry's text goes to the general log or to system output instead.
 */
package blackboard.platform.authentication.log;

import blackboard.base.InitializationException;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.impl.AuthenticationConfigProperties;
import blackboard.platform.authentication.impl.AuthenticationLogSinkImpl;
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
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesReader;

import java.util.Properties;

/**
 * Writes entries through a queued, rollable log opened on first use. Opening and flushing
 * the log are synchronized.
 */
public class AuthenticationLoggerImpl implements AuthenticationLogger
{
  /** the logger is initialized lazily when the first event is logged */
  private boolean _initDone;
  /**
   * The outermost wrapper, a RollableLogger around a QueuedLogger. It stays null until the first
   * init and is set back to null by flush.
   */
  private QueuableLog _delegate;

  public void logAuthenticationEvent(AuthenticationEvent event)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    AuthLogEntry entry = new AuthLogEntry(event.getMessage(), locale, null, event);
    addAuthLogEntry(entry);
  }

  public synchronized void flush()
  {
    // Calling flush before any event is logged does nothing because no delegate exists yet;
    // afterwards the next event reopens the log.
    if (_delegate != null)
    {
      _delegate.close();
    }
    _delegate = null;
    _initDone = false;
  }

  private void addAuthLogEntry(AuthLogEntry entry)
  {    
    QueuableLog delegate;
    try
    {
      // If init throws, _initDone stays false, so the next event tries to open the log again.
      delegate = init();
    }
    catch (InitializationException e)
    {
      // The general log's error message keeps the entry's full attribute line.
      LogServiceFactory.getInstance().logError("Failed to initialize logger; " + entry.toString(), e);
      return;
    }
    
    if (delegate.isOpen())
    {
      delegate.addEntry(entry);
    }
    else
    {
      // A delegate that is no longer open is not written to; the entry goes to system output
      // instead.
      BbSystemWrapper.println(entry.toString() + " (log closed)");
    }
  }
  
  private synchronized QueuableLog init() throws InitializationException
  {
    if (_initDone)
    {
      return _delegate;
    }
    
    Properties p = new Properties();
    p.setProperty("logFile", AuthenticationConfigProperties.getLogFileName());
    p.setProperty("verbosity", LogService.Verbosity.DEFAULT.toExternalString());
    p.setProperty("copyToConsole", String.valueOf(false));
    ConfigurationService cs = ConfigurationServiceFactory.getInstance();
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    LogSink logSink = new AuthenticationLogSinkImpl();
    
    // The queued logger writes through the authentication sink with the configured file name and
    // default verbosity, and copyToConsole set to false keeps entries off the console.
    _delegate = new QueuedLogger("authenticationLogger", logSink, new PropertiesReader(p), cs, locale);
    _delegate = new RollableLogger(_delegate);
    // The rolling wrapper is opened rather than the inner logger, and _initDone is set only after
    // open returns.
    _delegate.open();
    
    _initDone = true;
    return _delegate;
  }
}
