/*
 * Declares writing a Forum to XML in two styles: building a DOM element within a given Document,
 * or emitting output through a StAX writer.
 */
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An interface to ForumXmlPersister.
 *
 */
@PublicAPI
public interface ForumXmlPersister extends Persister
{
  public Element persist(Forum forum, Document document) throws ValidationException, PersistenceException;

  /**
   * Streaming form returns nothing, since output goes to the writer, and it may also throw the
   * writer's XMLStreamException.
   */
  public void persist(Forum forum, boolean includeChildren, XMLStreamWriter writer) throws ValidationException, PersistenceException, XMLStreamException;


  public static final String TYPE = "ForumXmlPersister";
}
