package blackboard.platform.reporting.service;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

/**
 * Writes the outcome of ETL runs to the "etl" log of the log service (the default log when no
 * "etl" log is configured).
 */
public class ETLLogManager
{
  private static final String LOG_NAME = "etl";

  private static final ETLLogManager INSTANCE = new ETLLogManager();

  public static ETLLogManager getInstance()
  {
    return INSTANCE;
  }

  public void postLogMessage(String message)
  {
    // Looked up for every message, so a log configured later is used. Without one, the log service
    // itself logs the message.
    Log log = LogServiceFactory.getInstance().getConfiguredLog(LOG_NAME);
    (log != null ? log : LogServiceFactory.getInstance()).logInfo(message);
  }
}
