package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;

/**
 * Database monitor listener for statement execution events
 */
@PublicAPI
public interface SQLExecutionListener
  extends ConnectionMonitorListener
{
  /**
   * Handle the execution of a SQL statement
   *
   * @param e The event
   */
  void sqlExecuted(SQLExecutionEvent e);

  /**
   * Handle a statement that produced an error
   *
   * @param e The event
   */
  void sqlErrorOccurred(SQLExecutionEvent e);
}
