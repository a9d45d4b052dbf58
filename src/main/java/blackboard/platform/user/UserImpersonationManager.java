package blackboard.platform.user;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.platform.user.impl.UserImpersonationManagerImpl;

/**
 * Lets a course user act as another user of the same course for the rest of the session.
 */
public interface UserImpersonationManager
{
  /**
   * One shared instance is created when the interface loads. Every caller gets it through a
   * transaction-wrapped factory.
   */
  public static final IFactory<UserImpersonationManager> Factory = SingletonFactory
      .getTransactionWrappedFactory(UserImpersonationManager.class, new UserImpersonationManagerImpl());

  public void startImpersonationInCourseAsUser(Id courseId, Id userId);

  public void stopImpersonationInCourse(Id courseId);

  public boolean isActivelyImpersonating();

  public Id getUserIdForCourse(Id courseId);
}
