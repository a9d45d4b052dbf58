package blackboard.platform.authentication.log;

import blackboard.platform.authentication.AuthenticationLogManager;
import blackboard.platform.authentication.impl.AuthenticationConfigProperties;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

/**
 * Task to clean up the authentication log on a scheduled basis.
 */
@BackendProcess
public class AuthenticationLogCleanupTask extends SingletonTimerTask
{
  /**
   * Shared lock name so only one instance of the purge runs at a time.
   */
  private static final String LOCK_ID = "bb.authentication.log.purge";
  
  private int _purgeLength;
  
  /**
   * Default constructor. Sets the id of the task to LOCK_ID.
   */
  public AuthenticationLogCleanupTask()
  {
    super(LOCK_ID);
  }

  /** {@inheritDoc} */
  @Override
  public void execute() throws Exception
  {
    AuthenticationLogManager.Factory.getInstance().cleanLogEntries(_purgeLength);
    LogServiceFactory.getInstance().logInfo("Authentication Log Cleanup Complete.");
  }

  /** {@inheritDoc} */
  @Override
  public void init(TaskDescriptor td)
  {
    // The purge length is read once at init; changes to the setting take effect only after the
    // task is re-initialised.
    super.init(td);
    _purgeLength = AuthenticationConfigProperties.getScheduledPurgeLength();
  }
}
