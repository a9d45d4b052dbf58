package blackboard.persist.gradebook.ext;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.course.impl.CourseMembershipDbLoaderImpl;

/**
 * Course membership loader bound to the grade book; it can also be built directly on a given
 * persistence manager.
 */
public class GradebookCourseMembershipDbLoader extends CourseMembershipDbLoaderImpl
{
  public static final String TYPE = "GradebookCourseMembershipDbLoader";

  public static final DbLoaderFactory<GradebookCourseMembershipDbLoader> Default = DbLoaderFactory.newInstance(GradebookCourseMembershipDbLoader.class, TYPE);

  /**
   * This form leaves initialization to whoever creates the instance.
   */
  public GradebookCourseMembershipDbLoader()
  {
  }

  public GradebookCourseMembershipDbLoader(BbPersistenceManager pm)
  {
    // Binds the loader to the given manager at construction, taking the app version from that
    // manager's container. A null pm throws NullPointerException here.
    init(pm, pm.getContainer().getAppVersion());
  }
}
