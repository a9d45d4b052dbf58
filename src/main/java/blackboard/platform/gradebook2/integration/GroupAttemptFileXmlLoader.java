/*
 * Declares the contract for reading a list of group attempt files from an XML input stream.
 */
package blackboard.platform.gradebook2.integration;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.GroupAttemptFile;

import java.io.InputStream;
import java.util.List;

/**
 * Contract of {@link blackboard.platform.gradebook2.impl.GroupAttemptFileXmlLoaderImpl}.
 */
public interface GroupAttemptFileXmlLoader extends Loader
{
  public static final String TYPE = "GroupAttemptFileXmlLoader";

  /**
   * Reads the group attempt files in the stream into a list, or fails with PersistenceException.
   */
  public List<GroupAttemptFile> loadList(InputStream inStream) throws PersistenceException;
}
