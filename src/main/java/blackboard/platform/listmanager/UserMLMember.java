package blackboard.platform.listmanager;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * A member of a materialized advanced list: a user its criteria select.
 */
public class UserMLMember implements MaterializedListMember
{
  /**
   * Both references are fixed at construction; the user is held as given.
   */
  private final Id _mlId;
  private final User _user;

  public UserMLMember(Id mlId, User user)
  {
    _mlId = mlId;
    _user = user;
  }

  public Id getMLId()
  {
    return _mlId;
  }

  public User getUser()
  {
    return _user;
  }
}
