package blackboard.persist.gradebook.impl.bb5;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.integration.Gradebook;

import java.io.InputStream;

/**
 * Contract of {@link Gradebook5XmlLoaderImpl}: reads an old (release 5) grade book export.
 */
public interface Gradebook5XmlLoader extends Loader
{
  public static final String TYPE = "Gradebook5XmlLoader";

  public Gradebook load(InputStream is, boolean includeUserData, String courseId) throws PersistenceException;
}
