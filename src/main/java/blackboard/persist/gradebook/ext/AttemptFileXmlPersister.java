/*
 * Declares turning a list of attempt files into one DOM Element created from the given Document.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.AttemptFileXmlPersisterImpl}.
 */
public interface AttemptFileXmlPersister extends Persister
{
  /**
   * Key naming this persister; unlike the database persisters, this interface declares no Default
   * factory.
   */
  public static final String TYPE = "AttemptFileXmlPersister";

  public Element persistList(List<AttemptFile> attemptFiles, Document doc) throws PersistenceException;
}
