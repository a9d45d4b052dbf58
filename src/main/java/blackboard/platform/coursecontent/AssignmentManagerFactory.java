package blackboard.platform.coursecontent;

import blackboard.platform.coursecontent.impl.AssignmentManagerImpl;

/**
 * Holds the one AssignmentManager built when the class loads.
 */
public final class AssignmentManagerFactory
{
  private static final AssignmentManager _instance = new AssignmentManagerImpl();

  private AssignmentManagerFactory()
  {
  }

  public static AssignmentManager getInstance()
  {
    return _instance;
  }
}
