package blackboard.data.discussionboard.datamanager;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class ForumManagerFactory
{
  /**
   * @return the shared forum manager, the same instance ForumManagerExFactory gives
   */
  public static ForumManager getInstance()
  {
    // The public API entry; the Ex factory holds the instance.
    return ForumManagerExFactory.getInstance();
  }
}
