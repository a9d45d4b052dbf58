package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogService.Verbosity;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Vector;

/**
 * This class implements a queued logger. Log messages are put on a queue and a
 * <code>LogSink</code> decides how the queued messages get persisted.
 */
public class QueuedLogger extends BaseLogger implements QueuableLog
{
  public static final String VERBOSITY = "verbosity";
  public static final String COPY_TO_CONSOLE = "copyToConsole";

  /** The log message queue. */
  private final Queue _logQueue;

  /**
   * The LogSink that services this logger. This is just a strategy for how to persist the log
   * messages.
   */
  private final LogSink _sink;

  private final PropertiesReader _logDefProps;

  private final BbLocale _locale;

  /** true if the log should be copied to the console, false otherwise. */
  private boolean _copyToConsole;

  /** If the log is closed, messages only go to the console and are no longer queued */
  private boolean _closed;

  /** true while the sink is stopped because the logger was paused */
  private boolean _paused;

  /**
   * Initializes the Queue based logging system
   * 
   * @param name
   *          the unique name for this log
   * @param sink
   *          the <code>LogSink</code> that uniquely services this logging instance
   * @param logDefProps
   *          the properties that are specific to this instance of the <code>QueuedLogger</code>
   * @param configService
   * @param locale
   */
  public QueuedLogger(String name, LogSink sink, PropertiesReader logDefProps,
      ConfigurationService configService, BbLocale locale) throws InitializationException
  {
    super(name);

    _sink = sink;
    _logDefProps = logDefProps;
    _logQueue = new Queue();
    _locale = locale;

    _copyToConsole = _logDefProps.getBooleanProperty(COPY_TO_CONSOLE);

    _closed = false;
    _paused = false;

    // An absent verbosity property falls back to Verbosity.DEFAULT, and surrounding whitespace is
    // trimmed before parsing.
    String verbosityParam = _logDefProps.getProperty(VERBOSITY, Verbosity.DEFAULT.toExternalString())
        .trim();
    setVerbosityLevel(Verbosity.fromExternalString(verbosityParam));
    setLogFileName(_logDefProps.getProperty("logFile"));

    // The sink is set up last, after verbosity and log file name are known, so it can rely on both
    // being set.
    _sink.initLogSink(this, _logDefProps, configService);
  }

  /**
   * Log a message without an error.
   * 
   * @param message
   *          the message to be logged
   * @param verbosity
   *          the verbosity level of the message
   */
  @Override
  protected void doLogMessage(String message, Verbosity verbosity)
  {
    doLogMessage(message, null, verbosity);
  }

  /**
   * Queue the message, copying it to the console if configured. If the log is closed, the message
   * is only written to the console.
   * 
   * @param message
   *          the message to be logged
   * @param error
   *          any error or exception that was thrown
   * @param verbosity
   *          the verbosity level of the message
   */
  @Override
  protected void doLogMessage(String message, Throwable error, Verbosity verbosity)
  {
    LogEntry entry = new LogEntry(message, _locale, error, verbosity);
    // The caller's timestamp setting is saved here because the entry is switched to no timestamps
    // for the console copy and then put back before it is queued, so the sink still sees the
    // setting the entry was built with.
    boolean ts = entry.getUseTimestamps();
    //Disable log timestamps when logging to the console
    entry.setUseTimestamps(false);
    // After close() a message is never queued; it only reaches the console, marked as closed,
    // whatever copyToConsole says.
    if (_closed)
    {
      BbSystemWrapper.println(entry.toString() + " (log closed)");
    }
    else if (_copyToConsole)
    {
      BbSystemWrapper.println(entry.toString());
    }
    entry.setUseTimestamps(ts);
    if (!_closed)
    {
      addEntry(entry);
    }
  }

  @Override
  public void addEntry(LogEntry entry)
  {
    _logQueue.add(entry);
  }

  @Override
  public void flush()
  {
    _sink.flush();
  }

  @Override
  public boolean isOpen()
  {
    return !_closed;
  }

  /**
   * Once close() has run, the log stays closed; open() only starts the sink of a log that has not
   * been closed.
   */
  @Override
  public void open() throws InitializationException
  {
    if (_closed)
    {
      throw new InitializationException("Log implementation doesn't support being reopened");
    }
    _sink.start();
  }

  /**
   * Flush and stop the sink; the log can't be reopened afterwards
   */
  @Override
  public void close()
  {
    // Pending entries are flushed before the sink stops, so queued messages are written before
    // logging turns console-only.
    _sink.flush();
    _sink.stop();
    _closed = true;
  }

  /**
   * Close down the log writer in order to do things like rotating the logs
   */
  @Override
  public void pause() throws InitializationException
  {
    // pause() and unpause() must strictly alternate; a second pause or an unpause without a pause
    // fails here instead of stopping or restarting the sink twice.
    if (_paused)
    {
      throw new InitializationException("Logger for " + _logFile + " was already paused");
    }
    _sink.flush();
    _sink.stop();
    _paused = true;
  }

  /**
   * Re-open the Log writer if it was paused
   */
  @Override
  public void unpause() throws InitializationException
  {
    if (!_paused)
    {
      throw new InitializationException("Logger for " + _logFile + " was not paused");
    }
    // The sink is initialized again before it restarts, so it can reopen the file that rollover
    // has just moved aside.
    _sink.initialize();
    _sink.start();
    _paused = false;
  }

  @Override
  public int numMessagesInQueue()
  {
    return _logQueue.size();
  }

  @Override
  public LogEntry removeNextMessage() throws InterruptedException
  {
    return _logQueue.remove();
  }

  @Override
  public void shutdown()
  {
    _logQueue.shutdown();
  }

  /**
   * Helper class for queuing log messages before they are written
   */
  private static class Queue
  {
    private static final long BLOCK_TIME = 1000L;
    private final Vector<LogEntry> _vector;

    public Queue()
    {
      _vector = new Vector<LogEntry>(10);
    }

    /**
     * add() notifies under the same monitor that remove() waits on, so a blocked consumer wakes as
     * soon as an entry is queued.
     */
    private final void add(LogEntry item)
    {
      synchronized (_vector)
      {
        _vector.addElement(item);
        _vector.notifyAll();
      }
    }

    /**
     * The wait is not in a loop on purpose: one wait of at most BLOCK_TIME (1000 ms) bounds how
     * long a consumer blocks, and an empty queue afterwards yields null rather than another wait.
     * This lets the consumer notice shutdown() or its own stop condition about once a second.
     */
    @SuppressFBWarnings(value="WA_NOT_IN_LOOP", justification="This is the only condition being waited on, and an empty vector is a valid result")
    private final LogEntry remove() throws InterruptedException
    {
      synchronized (_vector)
      {
        if (_vector.isEmpty())
        {
          _vector.wait(BLOCK_TIME);
        }
        LogEntry item = null;
        // Re-check after waking, since the wait may end by timeout or by shutdown() with nothing
        // added.
        if (!_vector.isEmpty())
        {
          item = _vector.firstElement();
          // A null head is reported but left in place, so later calls keep returning null until it
          // is removed some other way.
          if (null == item)
          {
            BbSystemWrapper.println("null item in remove");
          }
          else
          {
            _vector.removeElement(item);
          }
        }
        return item;
      }
    }

    /**
     * Read without the monitor, so the count can be stale by the time the caller uses it.
     */
    private final int size()
    {
      return _vector.size();
    }
    
    /**
     * Wakes every consumer blocked in remove() without adding an entry, so each of them returns
     * null.
     */
    private void shutdown()
    {
      synchronized (_vector)
      {
        _vector.notifyAll();
      }
    }
  }
}
