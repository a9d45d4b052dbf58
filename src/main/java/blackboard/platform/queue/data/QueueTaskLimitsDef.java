/*
 * Field names that the QueueTaskLimits column mappings use as their def keys.
 */
package blackboard.platform.queue.data;

import blackboard.data.IdentifiableDef;

public interface QueueTaskLimitsDef extends IdentifiableDef
{
  public static final String TASK_TYPE = "taskType";
  public static final String MAX_CONCURRENT_GLOBALLY = "maxConcurrentGlobally";
}
