/*
 * Runs the etl_refreshdata stored procedure with two Y/N flags that choose activity data, other
 * data or both. run picks the database, builds the procedure name and executes it through
 * ETLRefreshDataQuery. It then records the outcome as registry timestamps and an error message and
 * posts one line to the ETL log. getStatus reads the same registry keys back, so what now writes
 * must stay parsable by _sdf.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.registry.SystemRegistryEntryManager;
import blackboard.platform.registry.SystemRegistryEntryManagerFactory;
import blackboard.platform.reporting.ETLStatus;
import blackboard.platform.reporting.service.ETLLogManager;
import blackboard.platform.reporting.service.ETLManager;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of ETLManager, defining the behavior for executing the ETL_REFRESHDATA stored
 * procedure and posting information regarding the success or failure of this operation
 * to this Bb instance's ETL log.
 * 
 */
public class ETLManagerImpl implements ETLManager
{
  /**
   * Shared by now for writing and _sdf for parsing; changing it makes timestamps already in the
   * registry unparsable by getStatus.
   */
  private static final String ETL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  private static final String ETL_LAST_UNSUCCESSFUL_RUN_ENDED = "ETL_last_unsuccessful_run_ended";
  private static final String ETL_LAST_SUCCESSFUL_RUN_ENDED = "ETL_last_successful_run_ended";
  private static final String ETL_ERROR_MESSAGE = "ETL_error_message";
  private static final String SYSTEM_REPORT_VIEW = "system.report.VIEW";
  private final SimpleDateFormat _sdf = new SimpleDateFormat(ETL_DATE_FORMAT);

  private static final String ETL_LOG_PREFIX = "ETL_LOG: ";
  private static final boolean LOG_IN_STATS_DB = true;

  @Override
  public void run()
  {
    // The no-argument form refreshes both activity and non-activity data.
    run(true, true);
  }

  @Override
  public void run(boolean refreshActivityData, boolean refreshNonActivityData)
  {
    // entitlement lookup for report access; the result is not acted on here
    SecurityUtil.userHasEntitlement(SYSTEM_REPORT_VIEW);

    BbDatabase bbDatabase = BbDatabase.getDefaultInstance();
    DbType dbType = bbDatabase.getType();

    StringBuilder sprocName = new StringBuilder();
    boolean supportsCrossDatabaseAccess = dbType.getProperties().supportsCrossDatabaseAccess();
    // With cross-database access the call stays on the default database and the name gets the
    // stats schema prefix; otherwise no stats prefix is added and the call runs on the statistics
    // database instance instead.
    if(supportsCrossDatabaseAccess)
    {
      sprocName.append(bbDatabase.getSchema().getStatsSchemaName()).append(".");
    }
    else
    {
      bbDatabase = BbDatabase.getStatisticsDefaultInstance();
    }
    // dbType, and so these functions, still come from the default database read above, even after
    // the switch. With both prefixes the name becomes <stats schema>.<function
    // schema>.etl_refreshdata; with neither it is just etl_refreshdata.
    DbTypeFunctions functions = dbType.getFunctions();
    if(functions.requiresSchemaNameForUserFunctions())
    {
      sprocName.append(functions.getSchemaNameForUserFunctions()).append(".");
    }
    sprocName.append("etl_refreshdata");
    ETLRefreshDataQuery q = new ETLRefreshDataQuery(sprocName.toString(), refreshActivityData,
        refreshNonActivityData);
    ConnectionManager cxMgr = bbDatabase.getConnectionManager();
    // LOW priority is set on the connection manager before any connection is requested for the
    // call.
    cxMgr.setThreadPriority(ConnectionManager.Priority.LOW);
    Connection con = null;

    try
    {
      con = cxMgr.getConnection();
      q.run(con);
    }
    catch(ConnectionNotAvailableException | PersistenceException e)
    {
      // On either failure the error goes to the platform log, then through logError to the
      // registry and ETL log. It is then rethrown wrapped, so logSuccess is not reached and
      // callers such as ETLRefreshDataOperation see the failure.
      LogServiceFactory.getInstance().logError(ETL_LOG_PREFIX
          + "Error while executing ETL_REFRESHDATA procedure", e);
      logError(e.getFullMessageTrace(), refreshActivityData, refreshNonActivityData);
      throw new RuntimeException(e);
    }
    finally
    {
      cxMgr.releaseConnection(con);
    }

    logSuccess(refreshActivityData, refreshNonActivityData);
  }

  /**
   * Stored procedure call with two input parameters, include_aa_ind and include_non_aa_ind, each
   * sent as a Y or N string.
   */
  private static final class ETLRefreshDataQuery extends StoredProcedureQuery
  {
    private final boolean _refreshActivityData;
    private final boolean _refreshNonActivityData;

    /**
     * Convenience constructor
     * 
     * @param sprocName
     *          name of stored procedure, possibly schema-qualified
     */
    public ETLRefreshDataQuery(String sprocName, boolean refreshActivityData,
        boolean refreshNonActivityData)
    {
      super(sprocName);
      _refreshActivityData = refreshActivityData;
      _refreshNonActivityData = refreshNonActivityData;
      // The order of these two calls fixes positions 1 and 2 used in marshallParams.
      addInputParameter("include_aa_ind");
      addInputParameter("include_non_aa_ind");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Position 1 is include_aa_ind: true sends Y, false sends N.
      if(_refreshActivityData)
      {
        stmt.setString(1, "Y");
      }
      else
      {
        stmt.setString(1, "N");
      }
      // Position 2 is include_non_aa_ind, set the same way from the non-activity flag.
      if(_refreshNonActivityData)
      {
        stmt.setString(2, "Y");
      }
      else
      {
        stmt.setString(2, "N");
      }
    }
  }

  /**
   * Record the successful ETL execution timestamp and clear out any error messages in the registry.
   * The timestamp will be in ETL_DATE_FORMAT format. The timestamp will also be posted to the ETL
   * log.
   */
  private void logSuccess(boolean inclAAData, boolean inclNonAAData)
  {
    // One timestamp string feeds both the registry and the log message, so both show the same
    // time.
    String now = now();
    SystemRegistryUtil.setString(ETL_LAST_SUCCESSFUL_RUN_ENDED, now);
    // A success clears the last unsuccessful timestamp and the stored error message.
    SystemRegistryUtil.setString(ETL_LAST_UNSUCCESSFUL_RUN_ENDED, null);
    setLongString(ETL_ERROR_MESSAGE, null);

    ETLLogManager.getInstance().postLogMessage(
        composeEtlLogMessage(true, now, inclAAData, inclNonAAData, Optional.<String> absent()));
  }

  /**
   * Record the unsuccessful ETL execution timestamp and populate the error message in the
   * registry. The timestamp will be in ETL_DATE_FORMAT format. The timestamp and error message
   * will also be posted to the ETL log.
   * 
   * @param errMsg the error message to log as part of this ETL execution
   */
  private void logError(String errMsg, boolean inclAAData, boolean inclNonAAData)
  {
    String now = now();
    // The last successful timestamp is left as it was, so after a failure the registry holds both
    // the earlier success time and this failure time.
    setLongString(ETL_ERROR_MESSAGE, errMsg);
    SystemRegistryUtil.setString(ETL_LAST_UNSUCCESSFUL_RUN_ENDED, now);

    ETLLogManager.getInstance().postLogMessage(
        composeEtlLogMessage(false, now, inclAAData, inclNonAAData, Optional.of(errMsg)));
  }

  /**
   * Builds one line from the outcome key name, the data scope and the timestamp, adding the error
   * text only for a failure that carries a message.
   */
  protected String composeEtlLogMessage(boolean isSuccess,
      String timeStamp,
      boolean inclAAData,
      boolean inclNonAAData,
      Optional<String> errorMsg)
  {
    // example:
    // ETL_last_successful_run_ended (BOTH AA & non-AA) on <timestamp>
    // ETL_last_unsuccessful_run_ended (ONLY AA) on <timestamp>. ETL_error_message: message
    StringBuilder msgBuilder = new StringBuilder();

    msgBuilder
        .append(isSuccess ? ETL_LAST_SUCCESSFUL_RUN_ENDED : ETL_LAST_UNSUCCESSFUL_RUN_ENDED);
    msgBuilder.append(" (");
    // The final else takes every case without AA data, so a successful run with both flags false
    // gives ETL_last_successful_run_ended (ONLY non-AA) on <timestamp>.
    if(inclAAData && inclNonAAData)
    {
      msgBuilder.append("BOTH AA & non-AA");
    }
    else if(inclAAData)
    {
      msgBuilder.append("ONLY AA");
    }
    else
    {
      msgBuilder.append("ONLY non-AA");
    }
    msgBuilder.append(") ");
    msgBuilder.append("on " + timeStamp);

    if(!isSuccess && errorMsg.isPresent())
    {
      msgBuilder.append(". " + ETL_ERROR_MESSAGE + ": " + errorMsg.get());
    }

    return msgBuilder.toString();
  }

  /**
   * Writes the value into the long-value field of an existing registry entry; logSuccess passes
   * null to reset the error message. If the key is missing, the failure is logged and rethrown as
   * a RuntimeException.
   */
  private void setLongString(String key, String value)
  {
    SystemRegistryEntryManager mgr = SystemRegistryEntryManagerFactory.getInstance();
    SystemRegistryEntry registryEntry;
    try
    {
      registryEntry = mgr.getByKey(key);
    }
    catch(KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logError("ETL Registry key not found: " + key, e);
      throw new RuntimeException(e);
    }
    registryEntry.setLongValue(value);
    mgr.update(registryEntry);
  }

  private static String now()
  {
    Calendar cal = Calendar.getInstance();
    // Uses a fresh formatter on each call with the same pattern as _sdf, so getRegistryDate can
    // parse what is stored.
    return new SimpleDateFormat(ETL_DATE_FORMAT).format(cal.getTime());
  }

  @Override
  public ETLStatus getStatus()
  {
    ETLStatus status = new ETLStatus();
    // Either timestamp is null when its registry string is missing or empty.
    status.setLastSuccessfulRuntime(getRegistryDate(ETL_LAST_SUCCESSFUL_RUN_ENDED));
    status.setLastUnsuccessfulRuntime(getRegistryDate(ETL_LAST_UNSUCCESSFUL_RUN_ENDED));
    status.setErrorMsg(getLongRegistryValue(ETL_ERROR_MESSAGE));
    return status;
  }

  private Date getRegistryDate(String key)
  {
    String date = SystemRegistryUtil.getRawString(key, null);
    // Missing or empty strings never reach the parser; a string not in ETL_DATE_FORMAT raises a
    // RuntimeException naming the key.
    if(StringUtil.isEmpty(date))
    {
      return null;
    }
    try
    {
      return _sdf.parse(date);
    }
    catch(ParseException e)
    {
      throw new RuntimeException("Error parsing ETL Status fields from system_registry for key: "
          + key, e);
    }
  }

  private String getLongRegistryValue(String key)
  {
    // Unlike getRegistryDate, a missing key is not read as empty: it is logged with the ETL prefix
    // and rethrown.
    SystemRegistryEntryManager mgr = SystemRegistryEntryManagerFactory.getInstance();
    try
    {
      SystemRegistryEntry registryEntry = mgr.getByKey(key);
      return registryEntry.getLongValue();
    }
    catch(KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logError(ETL_LOG_PREFIX
          + "ETL Registry key not found: " + key, e);
      throw new RuntimeException(e);
    }
  }
}
