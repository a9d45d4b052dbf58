/*
 * Turns user message read states into XML, either as DOM elements created in the caller's Document
 * or as events written through a StAX XMLStreamWriter.
 */
package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes users' message read states as XML.
 */
public interface UserMsgStateXmlPersister extends Persister
{
  public Element persist(UserMsgState state, Document document) throws PersistenceException;
  public Element persistList(List<UserMsgState> list, Document document) throws PersistenceException;
  /**
   * Streaming counterpart of persistList; failures of the writer surface as XMLStreamException.
   */
  public void persistStreamWriteList(List<UserMsgState> list, XMLStreamWriter writer) throws PersistenceException, XMLStreamException;

  public static final String TYPE = "UserMsgStateXmlPersister";
}
