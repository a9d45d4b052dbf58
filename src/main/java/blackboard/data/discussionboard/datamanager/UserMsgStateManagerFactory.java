/*
 * Returns a new UserMsgStateManagerImpl on every call, so no instance is shared through this
 * factory.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.UserMsgStateManagerImpl;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class UserMsgStateManagerFactory
{

  public static UserMsgStateManager getInstance()
  {
    return new UserMsgStateManagerImpl();
  }

}
