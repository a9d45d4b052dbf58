package blackboard.platform.tracking.util;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.logging.Logger;
import blackboard.db.logging.StreamLogger;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseException;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.PurgeSyncLogManager;
import blackboard.platform.tracking.PurgeSyncLogManager.JobType;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Command-line entry for syncing the stats database and purging the accumulator and statistics
 * tables, in the main or the stats database.
 */
public class PurgeAccumulatorUtil
{

  public static final String SYNC_STATS_COMMAND = "sync-stats";
  public static final String PURGE_LIVE_COMMAND = "purge-live";
  public static final String PURGE_STATS_COMMAND = "purge-stats";

  private static final LicenseComponent[] REQUIRED_LICENSE_COMPONENTS = { LicenseComponent.SYSTEM_REPORTING };

  private static final String[] SYNC_STORED_PROCS = { "sync_activity_accumulator", "sync_application",
      "sync_course_main", "sync_course_roles", "sync_course_users", "sync_data_source", "sync_institution_roles",
      "sync_navigation_item", "sync_system_roles", "sync_system_tracking", "sync_users", "sync_user_roles" };

  private static final String[] SYNC_CMS_STORED_PROCS = { "sync_cms_file_access", "sync_cms_file_operations",
      "sync_cms_metadata_changes", "sync_cms_perms_mods", "sync_cms_comments" };

  protected static final String PURGE_ACCUMULATOR_LOG_PREFIX = "PURGE_ACCUMULATOR_LOG: ";
  private static final boolean LOG_IN_STATS_DB = true;

  private PurgeAccumulatorUtil()
  {
    // never called
  }

  /**
   * Given a Blackboard uid and a target processing command, call the correct purge/sync
   * logic.
   * 
   * @param targetCommand
   *          The command to execute
   * @param bbUid
   *          The database instance for which to perform the required command.
   * @param beforeDate
   *          The date, if any.
   * @param daysToKeep
   *          Number of days data to keep, if any
   * @throws PersistenceException
   * @throws InitializationException
   */
  public static void processExecution(String targetCommand, String bbUid, String beforeDate, int daysToKeep)
      throws PersistenceException, InitializationException
  {
    // The stream logger wraps System.out and is closed in the finally block; a failure to close is
    // logged and not rethrown, so it cannot hide an earlier exception.
    Logger logger = new StreamLogger(System.out);
    try
    {
      processExecution(targetCommand, bbUid, beforeDate, daysToKeep, logger);
    }
    finally
    {
      try
      {
        logger.close();
      }
      catch (IOException e)
      {
        LogServiceFactory.getInstance().logError("Couldn't close logger", e);
      }
    }
  }

  /**
   * Given a Blackboard uid and a target processing command, call the correct purge/sync
   * logic.
   * 
   * @param targetCommand
   *          The command to execute
   * @param bbUid
   *          The database instance for which to perform the required command.
   * @param beforeDate
   *          The date, if any.
   * @param daysToKeep
   *          Number of days data to keep, if any
   * @throws PersistenceException
   * @throws InitializationException
   */
  public static void processExecution(String targetCommand, String bbUid, String beforeDate, int daysToKeep, Logger logger)
      throws PersistenceException, InitializationException
  {
    // The command names are compared case-sensitively; an unknown command, or a null one, which
    // throws NullPointerException in the switch, ends the run before any database work.
    switch (targetCommand)
    {
      case SYNC_STATS_COMMAND:
        syncStats(bbUid, logger);
        break;
      case PURGE_LIVE_COMMAND:
        purgeLiveAccumulator(bbUid, daysToKeep, logger);
        break;
      case PURGE_STATS_COMMAND:
        purgeStatsAccumulator(bbUid, beforeDate, logger);
        break;
      default:
        throw new InternalError("Argument check failed");
    }
  }

  /**
   * Copies all rows from the main block transaction logs to their corresponding stats tables.
   * @param bbUid 
   * 
   * @param logger 
   * @throws PersistenceException
   */
  private static void syncStats(String bbUid, Logger logger) throws PersistenceException
  {
    String updateStatsASRTables = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.update.stats.asr.tables");
    // The sync is skipped only when the property is exactly "false"; a missing property or any
    // other value still runs it.
    if (null != updateStatsASRTables && updateStatsASRTables.equals("false"))
    {
      log(logger, "Skipping sync of stats database because bbconfig.update.stats.asr.tables is false", Logger.Verbosity.Info, LogTarget.BOTH,
          JobType.SYNC);
    }
    else
    {
      log(logger, "Beginning sync of stats database with main database...", Logger.Verbosity.Info, LogTarget.BOTH, JobType.SYNC);

      List<String> procList = new ArrayList<String>();
      // The main table procedures run before the CMS procedures, each in list order; the first
      // failure throws and the remaining procedures do not run.
      procList.addAll(Arrays.asList(SYNC_STORED_PROCS));
      procList.addAll(Arrays.asList(SYNC_CMS_STORED_PROCS));

      for (String procName : procList)
      {
        SyncPurgeStoredProcedureQuery syncProc = new SyncProc(procName);
        log(logger, "Executing stored procedure " + procName, Logger.Verbosity.Info, LogTarget.BOTH, JobType.SYNC);
        execStoredProc(bbUid, LOG_IN_STATS_DB, syncProc);
        log(logger, "Stored procedure " + procName + " executed successfully.", Logger.Verbosity.Info, LogTarget.BOTH, JobType.SYNC);
      }
      log(logger, "Finished sync of stats database with main database.", Logger.Verbosity.Info, LogTarget.BOTH, JobType.SYNC);
    }
  }

  /**
   * Copies activity_accumulator data into system_tracking in the main database, syncs the
   * stats database if licensed, and then purges the live activity_accumulator table.
   * 
   * @param bbUid
   *          The instance for which to purge live URL accumulator contents
   * 
   * @param daysToKeep
   *          The number of days to keep in the activity accumulator tables
   * @param logger 
   * @throws PersistenceException
   * @throws InitializationException
   */
  private static void purgeLiveAccumulator(String bbUid, int daysToKeep, Logger logger) throws PersistenceException, InitializationException
  {
    // copy activity_accumulator data into system_tracking in main db
    log(logger, "Copying activity_accumulator data into system_tracking table in the main database...", Logger.Verbosity.Info,
        LogTarget.BOTH, JobType.PURGE);
    // The copy into system_tracking runs before the purge so accumulator rows are kept in summary
    // form before they are deleted.
    execStoredProc(bbUid, !LOG_IN_STATS_DB, new DailySystemTrackingProc());

    try
    {
      // A missing license only skips the stats sync and the purge still goes on, but an
      // InitializationException from loading the license manager stops the whole job.
      checkLicense(logger, JobType.PURGE);
      syncStats(bbUid, logger);
    }
    catch (LicenseException e)
    {
      String msg = "This installation is not licensed to make changes to the stats database.";
      LogServiceFactory.getInstance().logInfo(msg, e);
      log(logger, "Skipped sync with stats database", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);
    }

    log(logger, "Beginning purge of activity_accumulator table in main database...", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);

    SyncPurgeStoredProcedureQuery purgeProc = new PurgeProc("purge_accumulator", daysToKeep);
    log(logger, "Executing stored procedure purge_accumulator in main database.", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);
    execStoredProc(bbUid, !LOG_IN_STATS_DB, purgeProc);
    log(logger, "Finished purge of activity_accumulator table in main database.", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);

    // The statistics tables are purged only when running for the default instance, and always
    // against that instance.
    if (StringUtil.isEqual(bbUid, BbDatabase.getDefaultInstanceName()))
    {
      purgeLiveStatistics(daysToKeep, logger);
    }
  }

  /**
   * Purges all data from the statistics table(s) before the given days.
   * 
   * @param daysToKeep
   *          Number of days to keep
   * @param logger 
   * @throws PersistenceException
   */
  private static void purgeLiveStatistics(int daysToKeep, Logger logger) throws PersistenceException
  {
    log(logger, "Beginning purge of statistics tables in main database...", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);

    SyncPurgeStoredProcedureQuery purgeProc = new PurgeProc("purge_statistics", daysToKeep);
    log(logger, "Executing stored procedure purge_statistics in main database.", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);
    execStoredProc(BbDatabase.getDefaultInstanceName(), !LOG_IN_STATS_DB, purgeProc);
    log(logger, "Finished purge of statistics tables in main database.", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);
  }

  /**
   * Purges all data in the stats database activity accumulator table that was created
   * before the given date.
   * 
   * @param bbUid
   *          The instance for which to purge stats history
   * @param beforeDate
   *          The date before which to delete rows
   * @param logger 
   * @throws PersistenceException
   */
  private static void purgeStatsAccumulator(String bbUid, String beforeDate, Logger logger) throws PersistenceException
  {
    log(logger, "Beginning purge of activity_accumulator table in stats database...", Logger.Verbosity.Info, LogTarget.BOTH,
        JobType.PURGE);

    // The stats database is purged by a date string passed to the procedure as given, not by a day
    // count as in the live purge.
    SyncPurgeStoredProcedureQuery purgeProc = new PurgeProc("purge_accumulator", beforeDate);
    log(logger, "Executing stored procedure purge_accumulator in stats database.", Logger.Verbosity.Info, LogTarget.BOTH,
        JobType.PURGE);
    // This runs against the stats database for the given instance, whereas the live purge uses the
    // main database.
    execStoredProc(bbUid, LOG_IN_STATS_DB, purgeProc);
    log(logger, "Finished purge of activity_accumulator table in stats database.", Logger.Verbosity.Info, LogTarget.BOTH,
        JobType.PURGE);

    if (StringUtil.isEqual(bbUid, BbDatabase.getDefaultInstanceName()))
    {
      purgeStatsStatisticsAccumulator(beforeDate, logger);
    }
  }

  /**
   * Purges all data from the statistics table(s) before the given date.
   * 
   * @param beforeDate
   *          The date before which to purge data
   * @param logger 
   * @throws PersistenceException
   */
  private static void purgeStatsStatisticsAccumulator(String beforeDate, Logger logger) throws PersistenceException
  {
    log(logger, "Beginning purge of statistics tables in stats database...", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);

    SyncPurgeStoredProcedureQuery purgeProc = new PurgeProc("purge_statistics", beforeDate);
    log(logger, "Executing stored procedure purge_statistics in stats database.", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);
    execStoredProc(BbDatabase.getDefaultInstanceName(), LOG_IN_STATS_DB, purgeProc);
    log(logger, "Finished purge of statistics tables in stats database.", Logger.Verbosity.Info, LogTarget.BOTH, JobType.PURGE);
  }

  /**
   * Gets a license manager and asserts that this installation has licenses for the
   * components required for this service. If a required license is not present, throws a
   * LicenseException.
   * 
   * @param logger 
   * 
   * @throws InitializationException
   *           If a needed service cannot be initialized
   * @throws LicenseException
   *           If this installation is not licensed for this operation
   */
  private static void checkLicense(Logger logger, JobType jobType) throws InitializationException, LicenseException
  {
    LicenseManager licenseMgr;
    try
    {
      // Any failure to obtain the manager becomes an InitializationException, which the caller
      // does not catch, unlike a LicenseException.
      licenseMgr = LicenseManagerFactory.getInstance();
    }
    catch (Exception e)
    {
      throw new InitializationException("Unable to load license for this installation.", e);
    }

    try
    {
      log(logger, "Checking license for required components...", Logger.Verbosity.Info, LogTarget.LOGGER, jobType);
      for (LicenseComponent requiredLicenseComponent : REQUIRED_LICENSE_COMPONENTS)
      {
        // Each required component is asserted in turn, and the first failure aborts the check.
        licenseMgr.assertIsLicensed(requiredLicenseComponent);
      }
    }
    catch (Exception e)
    {
      throw new LicenseException("This installation's license does not allow the requested operation.", e);
    }
  }

  /**
   * Executes stored procedure with the Blackboard uid passed in.
   * 
   * @param bbUid
   *          The Blackboard uid to use for the update
   * @param logInStatsDb
   *          True to run against the stats database, false for the main database
   * @param storedProc
   *          The stored procedure to run
   * @throws PersistenceException
   */
  private static void execStoredProc(String bbUid, boolean logInStatsDb, SyncPurgeStoredProcedureQuery storedProc)
      throws PersistenceException
  {
    ContextManager ctxMgr = null;
    ConnectionManager connMgr = null;
    Connection conn = null;

    try
    {
      // The virtual installation context must be set before the database lookup so that the
      // instance resolves for this bbUid; it is released in the finally block.
      ctxMgr = ContextManagerFactory.getInstance();

      VirtualInstallation vi = new VirtualInstallation();
      vi.setBbUid(bbUid);
      ctxMgr.setContext(vi);

      BbDatabase bbDb;
      if (logInStatsDb)
      {
        bbDb = BbDatabase.getStatisticsInstance(bbUid);
      }
      else
      {
        bbDb = BbDatabase.getInstance(bbUid);
      }

      // A missing database instance throws here, then is caught below, logged a second time and
      // wrapped in a PersistenceException.
      if (null == bbDb)
      {
        String expMsg = "Cannot proceed. Database instance is not available.";
        log(null, expMsg, Logger.Verbosity.Error, LogTarget.DB, storedProc.getJobType());
        throw new RuntimeException(expMsg);
      }

      connMgr = bbDb.getConnectionManager();
      conn = connMgr.getConnection();

      storedProc.run(conn);
    }
    catch (Exception e)
    {
      // The exception message may be null, and null is what then gets logged and placed in the
      // PersistenceException.
      String expMsg = e.getMessage();
      log(null, expMsg, Logger.Verbosity.Error, LogTarget.DB, storedProc.getJobType());
      throw new PersistenceException(expMsg, e);
    }
    finally
    {
      if (connMgr != null)
      {
        // The connection is released only if a connection manager was obtained; conn may still be
        // null if getConnection failed.
        connMgr.releaseConnection(conn);
      }
      if (ctxMgr != null)
      {
        ctxMgr.releaseContext();
      }
    }
  }

  /**
   * Enumeration for determining to which logging facility a particular log message should
   * be sent.
   */
  protected enum LogTarget
  {
    /**
     * BOTH writes to the stream logger and to the database job log; LOGGER and DB write to only
     * one of them.
     */
    BOTH, LOGGER, DB;

    static boolean logInLogger(LogTarget logTarget)
    {
      return (BOTH.equals(logTarget) || LOGGER.equals(logTarget));
    }

    static boolean logInDB(LogTarget logTarget)
    {
      return (BOTH.equals(logTarget) || DB.equals(logTarget));
    }
  }

  /**
   * Writes the given log message to one or both target logging facilities (logger and/or
   * db) as indicated by the logTarget parameter.
   * 
   * @param logger
   *          The optional logger
   * @param logMessage
   *          The message to log
   * @param verbosity
   *          The verbosity of the log level if logging in the optional logger
   * @param logTarget
   *          The indicated facility for logging
   * @param jobType 
   */
  protected static void log(Logger logger, String logMessage, Logger.Verbosity verbosity, LogTarget logTarget, JobType jobType)
  {
    // A null logger skips only the stream output; any DB target is still written, which is how the
    // error paths that pass null get logged.
    if (null != logger && LogTarget.logInLogger(logTarget))
    {
      logger.log(PURGE_ACCUMULATOR_LOG_PREFIX + logMessage, verbosity);
    }

    if (LogTarget.logInDB(logTarget))
    {
      // The database entry is prefixed with the verbosity name, while the stream entry gets
      // PURGE_ACCUMULATOR_LOG_PREFIX instead.
      String msgPrefix = verbosity.toString() + ": ";
      logInDB(msgPrefix + logMessage, jobType);
    }
  }

  /**
   * Writes the given log message to the corresponding log table in the database.
   * @param logMessage
   *          the message to log
   * @param jobType 
   */
  private static void logInDB(String logMessage, JobType jobType)
  {
    PurgeSyncLogManager.getInstance().postLogMessage(logMessage, jobType);
  }

  /**
   * Stored procedure for sync'ing stats transaction logs.
   * 
   */
  private static class SyncProc extends SyncPurgeStoredProcedureQuery
  {
    /**
     * Create a stored procedure instance for sync'ing stats transaction logs.
     * 
     * @param procName
     *          The name of the stored procedure to run
     */
    SyncProc(String procName)
    {
      super(procName, JobType.SYNC);
    }

    /**
     * Marshall parameters for the statement. (not needed in this case)
     */
    @Override
    protected void marshallParams(CallableStatement stmt)
    {
      // No Op
    }
  }

  /**
   * Stored procedure for copying data from the activity_accumulator to system_tracking once
   * a day.
   * 
   */
  private static class DailySystemTrackingProc extends SyncPurgeStoredProcedureQuery
  {
    /**
     * Create a stored procedure instance for copying data from the activity_accumulator to
     * system_tracking once a day.
     */
    public DailySystemTrackingProc()
    {
      // This procedure is tagged as a SYNC job, so its failures are logged under SYNC even though
      // it runs as part of the purge.
      super("daily_system_tracking", JobType.SYNC);
    }

    /**
     * Marshall parameters for the statement. (not needed in this case)
     */
    @Override
    protected void marshallParams(CallableStatement stmt)
    {
      // No Op
    }
  }

  /**
   * Stored procedure for purging transaction logs.
   * 
   */
  private static class PurgeProc extends SyncPurgeStoredProcedureQuery
  {
    /** Class members */
    private static final String PARAM_1 = "before_date";
    /**
     * Each constructor registers just one named parameter, so marshallParams must set only that
     * one.
     */
    private static final String[] PARAM_LIST_1 = { PARAM_1 };
    private static final String PARAM_2 = "days_to_keep";
    private static final String[] PARAM_LIST_2 = { PARAM_2 };
    private String _beforeDate = null;
    /**
     * A value of -1 marks the day count as unset; marshallParams treats any value of -1 or less as
     * missing.
     */
    private int _daysToKeep = -1;

    /**
     * Create a stored procedure instance for purging the specified table transaction logs.
     * 
     * @param procedureName
     *          The name of the store procedure
     * @param beforeDate
     *          The date before which to purge entries
     */
    PurgeProc(String procedureName, String beforeDate)
    {
      super(procedureName, PARAM_LIST_1, JobType.PURGE);
      _beforeDate = beforeDate;
    }

    /**
     * Create a stored procedure instance for purging the specified table transaction logs.
     * 
     * @param procedureName
     *          The name of the store procedure
     * @param daysToKeep
     *          The number of days to keep
     */
    PurgeProc(String procedureName, int daysToKeep)
    {
      super(procedureName, PARAM_LIST_2, JobType.PURGE);
      _daysToKeep = daysToKeep;
    }

    /**
     * Marshall parameters for the statement.
     * 
     * @throws SQLException
     */
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // A date takes priority over a day count; with neither set, for example a negative
      // daysToKeep, the statement fails instead of running with no parameter.
      if (_beforeDate != null)
      {
        stmt.setString(getColumnPosition(PARAM_1), _beforeDate);
      }
      else if (_daysToKeep > -1)
      {
        // A daysToKeep of 0 is passed through, as the check accepts any value greater than -1.
        stmt.setLong(getColumnPosition(PARAM_2), _daysToKeep);
      }
      else
      {
        String expMsg = "No valid parameters to marshall for this statement.";
        PurgeAccumulatorUtil.log(null, expMsg, Logger.Verbosity.Error, LogTarget.DB, JobType.PURGE);
        throw new SQLException(expMsg);
      }
    }
  }

  /**
   * A stored procedure that can be used to implement sync and purge tasks.
   * 
   */
  private static abstract class SyncPurgeStoredProcedureQuery extends StoredProcedureQuery
  {
    private JobType _jobType;

    /**
     * Constructor
     * 
     * @param strProcedureName
     */
    protected SyncPurgeStoredProcedureQuery(String strProcedureName, JobType jobType)
    {
      super(strProcedureName);
      _jobType = jobType;
    }

    public SyncPurgeStoredProcedureQuery(String procedureName, String[] paramList1, JobType jobType)
    {
      super(procedureName, paramList1);
      _jobType = jobType;
    }

    /**
     * Private, but reachable from the outer class because nested class members are visible within
     * the enclosing top-level class.
     */
    private JobType getJobType()
    {
      return _jobType;
    }
  }

}
