package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loader of a course's grade book settings.
 */
public interface GradeBookSettingsDbLoader extends Loader
{
  /**
   * Key the loader is registered under; Default is built from it.
   */
  public static final String TYPE = "GradeBookSettingsDbLoader";

  public static final DbLoaderFactory<GradeBookSettingsDbLoader> Default = DbLoaderFactory.newInstance(GradeBookSettingsDbLoader.class, TYPE);

  /**
   * @return the settings of the course, or null when the course has none
   */
  public GradeBookSettings loadByCourseId(Id courseId) throws PersistenceException;
}
