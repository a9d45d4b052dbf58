package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The persister interface for {@link Message}
 *
 */
@PublicAPI
public interface MessageXmlPersister extends Persister
{
  /**
   * Type is used by the persistence framework to identify the implementation
   */
  public static final String TYPE = "MessageXmlPersister";

  /**
   * Persists a Message
   *
   * @param dataObj Message
   * @param doc XML Document
   *
   * @throws ValidationException If data object state is invalid.
   * @throws PersistenceException
   */
  public Element persist(Message dataObj, Document doc)
  throws ValidationException, PersistenceException;

  /**
   * Streaming export of a message. It writes through the given XMLStreamWriter instead of building
   * a DOM Element, so it returns nothing. The file names, files directory and zip name relate the
   * message's files to the export; XMLStreamException from the writer propagates to the caller.
   */
  void persist(Message dataObj, List<String> fileNames, String filesDir, String zipFileName,
      XMLStreamWriter writer) throws ValidationException, PersistenceException, XMLStreamException;
}
