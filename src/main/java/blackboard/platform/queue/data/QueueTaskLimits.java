/*
 * Maps a row of the queued_task_limit table to a task type and its global cap on concurrent tasks,
 * tying each column to a QueueTaskLimitsDef field name.
 */
package blackboard.platform.queue.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("queued_task_limit")
public class QueueTaskLimits extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(QueueTaskLimits.class);

  @Column(value = "task_type", def = QueueTaskLimitsDef.TASK_TYPE, multiByte = true)
  private String _taskType;

  /**
   * The Integer is boxed, so the cap can be null when no value is set.
   */
  @Column(value = "max_concurrent_globally", def = QueueTaskLimitsDef.MAX_CONCURRENT_GLOBALLY, multiByte = true)
  private Integer _maxConcurrentGlobally;

  public void setTaskType(String taskType)
  {
    _taskType = taskType;
  }

  public String getTaskType()
  {
    return _taskType;
  }

  public void setMaxConcurrentGlobally(Integer maxConcurrentGlobally)
  {
    _maxConcurrentGlobally = maxConcurrentGlobally;
  }

  public Integer getMaxConcurrentGlobally()
  {
    return _maxConcurrentGlobally;
  }

}
