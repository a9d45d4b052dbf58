package blackboard.platform.coursecontent;

import blackboard.platform.coursecontent.impl.AssignmentAttemptManagerImpl;

/**
 * Holds the one AssignmentAttemptManager built when the class loads.
 */
public final class AssignmentAttemptManagerFactory
{
  private static final AssignmentAttemptManager _instance = new AssignmentAttemptManagerImpl();

  private AssignmentAttemptManagerFactory()
  {
  }

  public static AssignmentAttemptManager getInstance()
  {
    return _instance;
  }
}
