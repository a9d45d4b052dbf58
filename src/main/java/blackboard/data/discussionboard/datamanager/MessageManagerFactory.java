/*
 * Returns a new, unwrapped MessageManagerImpl on each call, typed as either MessageManager or
 * MessageManagerEx, unlike the shared transaction-wrapped instance kept by
 * MessageManagerExFactory.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class MessageManagerFactory
{
  public static MessageManager getMessageManagerInstance()
  {
    return new MessageManagerImpl();
  }

  public static MessageManagerEx getMessageManagerExInstance()
  {
    return new MessageManagerImpl();
  }
}
