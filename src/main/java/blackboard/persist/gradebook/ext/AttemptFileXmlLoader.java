/*
 * Declares reading a list of attempt files from an XML input stream, with PersistenceException as
 * the only declared failure.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.io.InputStream;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.AttemptFileXmlLoaderImpl}.
 */
public interface AttemptFileXmlLoader extends Loader
{
  /**
   * Key naming this loader.
   */
  public static final String TYPE = "AttemptFileXmlLoader";

  public List<AttemptFile> loadList(InputStream inStream) throws PersistenceException;
}
