/*
 * Wraps a QueuableLog and renames its log file to a dated backup once a day, on a single daemon
 * scheduler thread, starting at the next midnight. Every logging, queue and lifecycle call is
 * passed straight to the wrapped log. The rollover task pauses the wrapped log, moves the file and
 * then unpauses it, and it reports any failure through the log itself. close shuts the scheduler
 * down before closing the wrapped log.
 */
package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService.Verbosity;
import blackboard.util.BbSystemWrapper;
import blackboard.util.CalendarUtil;
import blackboard.util.ExecutorUtil;
import blackboard.util.FileUtil;
import blackboard.util.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A log that is rolled over every day at midnight
 */
public class RollableLogger implements QueuableLog
{
  /**
   * Holds all log and queue state; this class adds only the rollover schedule.
   */
  private final QueuableLog _delegate;

  /**
   * One-thread pool whose threads are daemons, so a pending rollover does not keep the JVM alive.
   * It is shut down in close.
   */
  private ScheduledThreadPoolExecutor _scheduler;

  /**
   * 24 * 60 * 60 * 1000, the period between rollovers.
   */
  private static final long ONE_DAY_IN_MS = 86400000L;

  /**
   * Creates a logger that rolls the log file of its delegate over at midnight.
   *
   * @param delegate
   *          the backing log for this logger
   */
  public RollableLogger(QueuableLog delegate)
  {
    _delegate = delegate;

    // With a delegate whose file is app.log, the pool name becomes "RollableLogger (app.log)". A
    // null delegate leaves the bare class name.
    String poolName = RollableLogger.class.getSimpleName();
    if (null != delegate)
    {
      poolName += " (" + delegate.getLogFileName() + ")";
    }
    _scheduler = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(poolName)
    {
      @Override
      public Thread newThread(Runnable r)
      {
        final Thread t = super.newThread(r);
        // The context class loader is set inside a privileged block, so each pool thread uses this
        // class's loader even when a security manager restricts that call.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
          @Override
          public Object run()
          {
            t.setContextClassLoader(RollableLogger.class.getClassLoader());
            return null;
          }
        });
        t.setDaemon(true);
        return t;
      }
    });

    // Set the rollover thread to run at midnight every day
    Calendar now = Calendar.getInstance();
    // The first run waits until the time getNextMidnight returns and then repeats every 24 hours.
    // If that is the coming midnight, a call at 22:30 gives an initial delay of 1.5 hours, or
    // 5,400,000 ms.
    long midnight = CalendarUtil.getNextMidnight(now).getTimeInMillis();
    // The task is submitted as a Runnable. Its own Thread is never started here, so run executes
    // on the scheduler's thread.
    LogRolloverThread t = new LogRolloverThread(this);
    _scheduler.scheduleAtFixedRate(t, midnight - now.getTimeInMillis(), ONE_DAY_IN_MS,
        TimeUnit.MILLISECONDS);
  }

  /**
   * A thread that rolls the log over. It will attempt to move the existing log file to a backup
   * name, which is the name of the current log file with the current date appended.
   */
  protected static class LogRolloverThread extends Thread
  {
    /**
     * Not static, so each task instance has its own formatter, using the default time zone.
     */
    private final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

    private static final String[] SUFFIXES = { ".txt", ".log" };

    private RollableLogger _logger;

    public LogRolloverThread(RollableLogger logger)
    {
      super("LogRolloverThread:" + logger.getLogName());
      _logger = logger;
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          setContextClassLoader(RollableLogger.class.getClassLoader());
          return null;
        }
      });
    }

    @Override
    public void run()
    {
      // A closed log is left alone. The task stays scheduled and checks again the next day.
      if (!_logger.isOpen())
      {
        return;
      }

      String filename = _logger.getLogFileName();

      // A failure to pause or move is kept rather than thrown, so the unpause below still runs.
      Exception error = null;
      try
      {
        _logger.pause();
        File logFile = ConfigurationServiceFactory.getInstance().resolveFile(filename);
        File backupLogFile = getBackupName(filename);
        FileUtil.moveFile(logFile, backupLogFile);
      }
      catch (InitializationException | IOException e)
      {
        error = e;
      }

      try
      {
        // Unpause is attempted even when the move failed. The warning is logged only after it, so
        // it goes through the resumed log.
        _logger.unpause();
        if (null != error)
        {
          _logger.logWarning("Unable to rotate log file " + filename, error);
        }
      }
      catch (InitializationException e)
      {
        // If unpause fails, the log can't be relied on, so both errors are printed to System.err
        // instead.
        BbSystemWrapper.logError("Unable to pause/unpause log " + _logger.getLogFileName());
        e.printStackTrace(System.err);
        if (null != error)
        {
          error.printStackTrace(System.err);
        }
      }
    }

    /**
     * Get the expected backup name for the log. The backup name will be the current log file name
     * with the current date in the format "yyyy-MM-dd" inserted just before SUFFIX.
     * 
     * @return a <code>File</code> with the expected backup file name for this log
     */
    protected File getBackupName(String filename) throws InitializationException
    {
      // Only the first matching suffix is used. Cutting three characters removes the extension
      // letters but keeps the dot, which works because both suffixes are a dot plus three letters.
      // For example, app.txt becomes app.yyyy-MM-dd.txt. A name with neither suffix gets a dot,
      // the date and .txt, so app also becomes app.yyyy-MM-dd.txt.
      final ConfigurationService cs = ConfigurationServiceFactory.getInstance();
      for (final String suffix : SUFFIXES)
      {
        if (filename.endsWith(suffix))
        {
          filename = filename.substring(0, filename.length() - 3);
          return cs.resolveFile(filename + FORMATTER.format(new Date()) + suffix);
        }
      }

      return cs.resolveFile(filename + "." + FORMATTER.format(new Date()) + SUFFIXES[0]);
    }
  }

  @Override
  public void close()
  {
    // The scheduler is shut down in a privileged block before the delegate is closed.
    AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      @Override
      public Boolean run()
      {
        ExecutorUtil.shutdown(_scheduler);
        return Boolean.TRUE;
      }
    });
    _delegate.close();
  }

  /**
   * Returns the wrapped log itself. Calls made on it skip nothing here except the rollover
   * schedule.
   */
  public QueuableLog getDelegate()
  {
    return _delegate;
  }

  @Override
  public void flush()
  {
    _delegate.flush();
  }

  @Override
  public boolean isOpen()
  {
    return _delegate.isOpen();
  }

  @Override
  public void open() throws InitializationException
  {
    _delegate.open();
  }

  @Override
  public String getLogFileName()
  {
    return _delegate.getLogFileName();
  }

  @Override
  public String getLogName()
  {
    return _delegate.getLogName();
  }

  @Override
  public Verbosity getVerbosityLevel()
  {
    return _delegate.getVerbosityLevel();
  }

  @Override
  public boolean isDebugEnabled()
  {
    return _delegate.isDebugEnabled();
  }

  @Override
  public void log(String message, Verbosity verbosity)
  {
    _delegate.log(message, verbosity);
  }

  @Override
  public void log(String message, Throwable error, Verbosity verbosity)
  {
    _delegate.log(message, error, verbosity);
  }

  @Override
  public void logAudit(String message)
  {
    _delegate.logAudit(message);
  }

  @Override
  public void logAudit(String message, Throwable error)
  {
    _delegate.logAudit(message, error);
  }

  @Override
  public void logDebug(String message)
  {
    _delegate.logDebug(message);
  }

  @Override
  public void logDebug(String message, Throwable error)
  {
    _delegate.logDebug(message, error);
  }

  @Override
  public void logError(String message)
  {
    _delegate.logError(message);
  }

  @Override
  public void logError(String message, Throwable error)
  {
    _delegate.logError(message, error);
  }

  @Override
  public void logFatal(String message)
  {
    _delegate.logFatal(message);
  }

  @Override
  public void logFatal(String message, Throwable error)
  {
    _delegate.logFatal(message, error);
  }

  @Override
  public void logInfo(String message)
  {
    _delegate.logInfo(message);
  }

  @Override
  public void logInfo(String message, Throwable error)
  {
    _delegate.logInfo(message, error);
  }

  @Override
  public void logSqlWarnings(String message, SQLWarning error) throws SQLException
  {
    _delegate.logSqlWarnings(message, error);
  }

  @Override
  public void logSqlWarnings(ResultSet results) throws SQLException
  {
    _delegate.logSqlWarnings(results);
  }

  @Override
  public void logSqlWarnings(Connection con) throws SQLException
  {
    _delegate.logSqlWarnings(con);
  }

  @Override
  public void logSqlWarnings(Connection con, Statement stmt, ResultSet results) throws SQLException
  {
    _delegate.logSqlWarnings(con, stmt, results);
  }

  @Override
  public void logSqlWarnings(Statement stmt) throws SQLException
  {
    _delegate.logSqlWarnings(stmt);
  }

  @Override
  public void logWarning(String message)
  {
    _delegate.logWarning(message);
  }

  @Override
  public void logWarning(String message, Throwable error)
  {
    _delegate.logWarning(message, error);
  }

  @Override
  public void setVerbosityLevel(Verbosity verbosity)
  {
    _delegate.setVerbosityLevel(verbosity);
  }

  /**
   * The rollover task calls pause and unpause through this wrapper, so they should alternate; the
   * delegate may reject a repeated pause or an unpause without a pause.
   */
  @Override
  public void pause() throws InitializationException
  {
    _delegate.pause();
  }

  @Override
  public void unpause() throws InitializationException
  {
    _delegate.unpause();
  }

  @Override
  public int numMessagesInQueue()
  {
    return _delegate.numMessagesInQueue();
  }

  @Override
  public void addEntry(LogEntry entry)
  {
    _delegate.addEntry(entry);
  }

  @Override
  public LogEntry removeNextMessage() throws InterruptedException
  {
    return _delegate.removeNextMessage();
  }

  /**
   * Passed through like removeNextMessage, so consumers blocked on the delegate's queue are woken.
   * It does not stop the rollover scheduler; only close does that.
   */
  @Override
  public void shutdown()
  {
    _delegate.shutdown();
  }
}
