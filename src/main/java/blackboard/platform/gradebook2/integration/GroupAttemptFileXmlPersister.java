/*
 * Declares the contract for writing a list of group attempt files into a DOM document.
 */
package blackboard.platform.gradebook2.integration;

import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.gradebook2.GroupAttemptFile;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.platform.gradebook2.impl.GroupAttemptFileXmlPersisterImpl}.
 */
public interface GroupAttemptFileXmlPersister extends Persister
{
  public static final String TYPE = "GroupAttemptFileXmlPersister";

  /**
   * Returns the element that represents the whole list, built within the given document.
   */
  public Element persistList(List<GroupAttemptFile> list, Document doc) throws PersistenceException;
}
