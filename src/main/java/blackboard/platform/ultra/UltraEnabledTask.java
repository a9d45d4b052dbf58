package blackboard.platform.ultra;

import blackboard.platform.log.Log;

/**
 * Extension to be run by UltraEnabledQueuedOperation as part of the extension point 
 * blackboard.platform.ultraEnabledTask.
 *
 */
public interface UltraEnabledTask
{
  /**
   * Extension point for this plugin.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.ultraEnabledTask";
  
  /**
   * Runs the contribution. It is best to catch and handle the error/provide a message if anything went wrong. 
   * @param log The log to write any error information to.
   * @param firstTimeEnabled Whether this is the first time that Ultra UI has been enabled.
   * False if Ultra UI has been re-enabled.
   * @throws RuntimeException if the task failed.
   */
  public void run(Log log, Boolean firstTimeEnabled) throws RuntimeException;
}
