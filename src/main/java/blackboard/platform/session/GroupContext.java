package blackboard.platform.session;

import blackboard.data.course.Group;
import blackboard.persist.Id;

/**
 * The group of the current request, as seen from a session.
 */
public interface GroupContext
{
  public Id getGroupId();

  public Group getGroup();

  public String encodeGroupContext(String url);
}
