package blackboard.platform.tracking;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * The purpose of this class is: write log activities that occur while purging and syncing.
 */
public class PurgeSyncLogManager
{

  /**
   * Singleton instance of PurgeSyncLogManager.
   */
  private static final PurgeSyncLogManager INSTANCE = new PurgeSyncLogManager();

  /**
   * Max length for log messages (props: message).
   */
  private static final int PURGE_SYNC_LOG_MSG_MAX_LENGTH = 2000;

  /**
   * Max length for app server IDs (props: node_id).
   */
  private static final int PURGE_SYNC_LOG_NODE_ID_MAX_LENGTH = 255;

  /**
   * Ellipsis appended to truncated log messages.
   */
  private static final String PURGE_SYNC_LOG_MSG_ELLIPSIS = "...";
  
  /**
   * Retrieve the singleton instance of PurgeSyncLogManager.
   * 
   * @return PurgeSyncLogManager singleton
   */
  public static final PurgeSyncLogManager getInstance()
  {
    // The constructor is private, so this is the single shared instance.
    return INSTANCE;
  }
  
  /**
   * Private Constructor.
   */
  private PurgeSyncLogManager()
  {
    // DO NOTHING.
  }

  /**
   * Write log message through the PurgeSync_Log_Message procedure in the stats database.
   * 
   * @param logMessage      Mandatory log message
   * @param jobType         Mandatory classification for Purge job or Sync job
   */
  public void postLogMessage(String logMessage, JobType jobType)
  {
    try
    {
      // Runs against the stats database; a PersistenceException is only logged, so posting never
      // fails the caller.
      new PurgeSyncLogQuery(logMessage, jobType).runInStats();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error while executing 'PurgeSync_Log_Message' procedure to post a log message.", e);
    }
    
  }
  
  /**
   * Enumeration to indicate which type of job to save log messages for.
   */
  public static enum JobType
  {
    /**
     * Represents a Purge job.
     */
    PURGE,
    /**
     * Represents a Sync job.
     */
    SYNC
  }

  /**
   * Implementation of stored procedure query to perform database log message writing.
   */
  private static final class PurgeSyncLogQuery extends StoredProcedureQuery
  {
    private static final String SPROC_NAME = "PurgeSync_Log_Message";
    
    private static final String INPUT_PARAM_NAME_MESSAGE = "message";

    private static final String INPUT_PARAM_NAME_NODE_ID = "node_id";

    private static final String INPUT_PARAM_NAME_JOB_TYPE = "job_type";

    private final String _logMessage;

    private final String _appServer;
    
    private final String _jobType;

    /**
     * Constructor (message, job type).
     *
     * @param logMessage      Mandatory log message, which will be groomed down to max length.
     * @param jobType         Mandatory classification for Purge job or Sync job
     */
    public PurgeSyncLogQuery(
        String logMessage,
        JobType jobType)
    {
      super(SPROC_NAME);
      
      // A null message is not allowed: groomLogMessage calls length on it.
      _logMessage = groomLogMessage(logMessage);
      
      _appServer = buildNodeId();
      
      // The job type is sent by enum name, "PURGE" or "SYNC"; a null jobType throws
      // NullPointerException.
      _jobType = jobType.name();
      
      // Add params.
      addInputParameter(INPUT_PARAM_NAME_MESSAGE);

      addInputParameter(INPUT_PARAM_NAME_NODE_ID);

      addInputParameter(INPUT_PARAM_NAME_JOB_TYPE);
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Bind order must match the addInputParameter order: message, node id, job type.
      int index = 1;

      stmt.setString(index++, _logMessage);

      stmt.setString(index++, _appServer);
      
      stmt.setString(index++, _jobType);
    }
    
    /**
     * If necessary, groom the log message to the proper size.
     * 
     * @param logMessage
     *          unsafe value of the log message
     * @return
     *          only the pieces that will fit into the database
     */
    private String groomLogMessage(String logMessage)
    {
        // Messages over 2000 characters are cut to 1997 and get "..." appended, so the result is
        // exactly 2000 long.
        if (logMessage.length() > PURGE_SYNC_LOG_MSG_MAX_LENGTH)
        {
          logMessage = logMessage.substring(0, PURGE_SYNC_LOG_MSG_MAX_LENGTH - PURGE_SYNC_LOG_MSG_ELLIPSIS.length())
                + PURGE_SYNC_LOG_MSG_ELLIPSIS;
        }
        return logMessage; 
    }
    
    /**
     * Build the node Id from the application server name.
     * @return node ID, the app server host name
     */
    private String buildNodeId()
    {
        // The host name property must be set; a null value would throw on length.
        String nodeId = ConfigurationServiceFactory.getInstance()
            .getBbProperty("bbconfig.appserver.fullhostname");
        if
        (nodeId.length() > PURGE_SYNC_LOG_NODE_ID_MAX_LENGTH)
        {
          // Node ids are cut to 255 characters with no ellipsis.
          nodeId = nodeId.substring(0, PURGE_SYNC_LOG_NODE_ID_MAX_LENGTH);
        }
        return nodeId; 
    }
    
  }

}
