package blackboard.platform.ultra;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.platform.ultra.impl.UltraTrialSiteManagerImpl;

import java.util.Map;

/**
 * API interface for managing trial sites.
 *
 */
public interface UltraTrialSiteManager
{
  /**
   * Callers get the implementation through this factory instead of constructing
   * UltraTrialSiteManagerImpl directly.
   */
  public static IFactory<? extends UltraTrialSiteManager> Factory = SingletonFactory.getFactory(UltraTrialSiteManagerImpl.class);

  /**
   * Register an Ultra Trial Site User.
   * 
   * @param user The user to register.
   * @param params The params used to update the user from.
   * 
   * @return The course to enroll in for the trial.
   * @throws Exception
   */
  @Transaction
  public Course registerUltraTrialSiteUser(User user, Map<String, String[]> params) throws Exception; 
}
