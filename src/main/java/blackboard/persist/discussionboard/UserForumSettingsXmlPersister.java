/*
 * Declares two ways to write forum settings as XML. One builds DOM elements in a given Document,
 * for one object or a list. The other streams a list through an XMLStreamWriter.
 */
package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes users' forum settings as XML.
 */
public interface UserForumSettingsXmlPersister extends Persister
{
  public Element persist(UserForumSettings settings, Document document) throws PersistenceException;
  public Element persistList(List<UserForumSettings> list, Document document) throws PersistenceException;
  /**
   * Returns nothing, because it writes into the caller's writer. It also lets XMLStreamException
   * through from that writer.
   */
  public void persistStreamWriteList(List<UserForumSettings> list, XMLStreamWriter writer) throws PersistenceException, XMLStreamException;

  public static final String TYPE = "UserForumSettingsXmlPersister";
}
