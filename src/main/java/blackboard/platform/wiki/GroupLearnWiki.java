package blackboard.platform.wiki;

import blackboard.data.course.Group;
import blackboard.persist.Id;

/**
 * This interface provides access to a backing wiki which is only accessible at a group level.
 */

public interface GroupLearnWiki extends LearnWiki
{
  public Id getGroupId();
  public void setGroupId(Id groupId);

  /**
   * Boxed Boolean, so callers may see null for this flag depending on the implementation.
   */
  public Boolean getIsGroupViewableOnly();
  public void setIsGroupViewableOnly(Boolean isGroupViewableOnly);

  public Group getGroup();
}
