/*
 * Minimal read-only view of a task that exposes only its name.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public abstract interface TaskInfo
{
  public abstract String getTaskName();
}
