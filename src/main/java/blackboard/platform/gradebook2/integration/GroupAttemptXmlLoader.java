/*
 * Declares the contract for reading group attempts from XML, either as a list from a stream or one
 * at a time from an element that is already parsed.
 */
package blackboard.platform.gradebook2.integration;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.GroupAttempt;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.platform.gradebook2.impl.GroupAttemptXmlLoaderImpl}.
 */
public interface GroupAttemptXmlLoader extends Loader
{
  public static final String TYPE = "GroupAttemptXmlLoader";

  public List<GroupAttempt> loadList(InputStream inStream) throws PersistenceException;

  /**
   * Reads a single group attempt from an element the caller has already parsed.
   */
  public GroupAttempt load(Element rootElement) throws PersistenceException;
}
