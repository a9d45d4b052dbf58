package blackboard.platform.gradebook2.groupattempt;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The activity that locks a group attempt while a member works on it; group attempts refer to it
 * by id only.
 */
@Table("group_attempt_activity")
public class GroupAttemptActivity extends AbstractIdentifiable
{
  /**
   * Data type of this class, used to type the ids of these activities.
   */
  public static final DataType DATA_TYPE = new DataType(GroupAttemptActivity.class);
}
