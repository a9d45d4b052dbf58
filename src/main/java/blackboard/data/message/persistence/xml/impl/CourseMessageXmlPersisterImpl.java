/*
 * Writes course messages to XML in the element layout that CourseMessageXmlLoaderImpl reads back.
 * persistList builds the COURSEMESSAGES root and appends one element per message from persist.
 * persist writes the scalar fields and fetches the attachment through CourseMessageFileDAO. It
 * also takes the message's participants from a caller-supplied map keyed by message id, which
 * persistParticipants and persistParticipant write out. Sender, conversation, user and folder ids
 * go through persistMappedId, and the returned Ids replace the ones on the domain objects.
 */
package blackboard.data.message.persistence.xml.impl;

import blackboard.data.ValidationException;
import blackboard.data.message.dao.CourseMessageFileDAO;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFile;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.data.message.persistence.xml.CourseMessageXmlDef;
import blackboard.data.message.persistence.xml.CourseMessageXmlPersister;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CourseMessageXmlPersisterImpl extends BaseXmlPersister implements CourseMessageXmlPersister, CourseMessageXmlDef
{
  /**
   * Persists the base object to XML.
   *
   * @param obj
   *          CourseMessage
   * @param messageIdToParticipantsLookup
   *          participants keyed by course message id
   * @param doc
   *          Document
   * @return Element
   * @throws PersistenceException
   *           PersistenceException
   */
  public Element persist(CourseMessage obj, Map<Id, List<CourseMessageParticipant>> messageIdToParticipantsLookup, Document doc) throws PersistenceException
  {
    // Builds one COURSEMESSAGE element. The message id is read once and serves as the key both for
    // the attachment lookup and for the participant map.
    Element courseMessageElement = XmlUtil.buildElement(doc, "COURSEMESSAGE", null);

    Id courseMessageId = obj.getId();

    persistId(obj, courseMessageElement);

    XmlUtil.buildChildValueElement(doc, courseMessageElement, "BODY", obj.getBody());
    XmlUtil.buildChildValueElement(doc, courseMessageElement, "SUBJECT", obj.getSubject());

    if (obj.getSenderUserId() != null)
    {
      Element userElement = XmlUtil.buildChildElement(doc, courseMessageElement, "SENDERUSERID", null);
      // persistMappedId writes the id into the element's value attribute. Its return value is
      // stored back on the message, so persisting changes the passed object.
      obj.setSenderUserId(persistMappedId(obj.getSenderUserId(), userElement, "value"));
    }

    XmlUtil.buildChildValueElement(doc, courseMessageElement, "RECEIVERS", obj.getReceivers());

    // Unlike the sender, which is written whenever non-null, the conversation id is written only
    // when it is a valid primary key.
    if (Id.isValidPkId(obj.getConversationMetadataId()))
    {
      Element conversationIdElement = XmlUtil.buildChildElement(doc, courseMessageElement, "CONVERSATIONMETADATAID", null);
      obj.setConversationMetadataId(persistMappedId(obj.getConversationMetadataId(), conversationIdElement, "value"));
    }

    XmlUtil.buildChildValueElement(doc, courseMessageElement, "SENTDATE", XmlUtil.formatDate(obj.getSentDate()));

    // The database value of the type is written here. The loader treats only "N" as NORMAL.
    XmlUtil.buildChildValueElement(doc, courseMessageElement, "TYPE", obj.getType().getDbValue());

    // This reads the database for each message exported, not just the passed object. A null result
    // means no attachment elements are written.
    CourseMessageFile fileAttachment = CourseMessageFileDAO.get().loadByCourseMessageId(courseMessageId);
    if (fileAttachment != null)
    {
      persistCourseMessageFile(fileAttachment, doc, courseMessageElement);
    }

    // PERSIST PARTICIPANTS ELEMENT
    List<CourseMessageParticipant> participants = messageIdToParticipantsLookup.get(courseMessageId);
    // The map is expected to hold an entry for every message id. Its list is handed over as is.
    persistParticipants(participants, doc, courseMessageElement);

    return courseMessageElement;
  }

  /**
   * Persist the file attachment for the Course Message.
   *
   * @param file {@link CourseMessageFile}
   * @param doc {@link Document}
   * @param courseMessageElement {@link Element}
   */
  private void persistCourseMessageFile(CourseMessageFile file, Document doc, Element courseMessageElement) {
    // Nests a single ATTACHMENT under ATTACHMENTS. This is the shape loadFile reads back, with the
    // size written as a decimal string.
    Element attachmentsElement = XmlUtil.buildChildElement(doc, courseMessageElement, "ATTACHMENTS", "");
    Element attachmentElement = XmlUtil.buildChildElement(doc, attachmentsElement, "ATTACHMENT", "");

    XmlUtil.buildChildValueElement(doc, attachmentElement, "LINK_NAME", file.getLinkName());
    XmlUtil.buildChildValueElement(doc, attachmentElement, "NAME", file.getName());
    XmlUtil.buildChildValueElement(doc, attachmentElement, "SIZE", Long.toString(file.getSize()));
  }

  /**
   * Persists participants to xml
   *
   * @param participants
   * @param doc
   * @param courseMessageElement
   */
  private void persistParticipants(List<CourseMessageParticipant> participants, Document doc, Element courseMessageElement) throws PersistenceException
  {
    // An empty list writes no PARTICIPANTS element, which the loader also reads as no
    // participants.
    if (participants.isEmpty()) return;

    Element participantsElement = XmlUtil.buildChildElement(doc, courseMessageElement, "PARTICIPANTS", "");
    for (CourseMessageParticipant participant : participants)
    {
      persistParticipant(participant, doc, participantsElement);
    }
  }

  /**
   * Persists participants to the xml as per parameters passed
   *
   * @param participant
   * @param doc
   * @param participantsElement
   */
  private void persistParticipant(CourseMessageParticipant participant, Document doc, Element participantsElement) throws PersistenceException
  {
    // Writes one PARTICIPANT element. Invalid user or folder ids are omitted, and the loader then
    // leaves them unset.
    Element participantElement = XmlUtil.buildChildElement(doc, participantsElement, "PARTICIPANT", null);

    persistId(participant, participantElement);

    if (Id.isValidPkId(participant.getUserId()))
    {
      Element userElement = XmlUtil.buildChildElement(doc, participantElement, "USERID", null);
      participant.setUserId(persistMappedId(participant.getUserId(), userElement, "value"));
    }

    if (Id.isValidPkId(participant.getCourseMessageFolderId()))
    {
      Element folderElement = XmlUtil.buildChildElement(doc, participantElement, "MESSAGEFOLDERID", null);
      participant.setCourseMessageFolderId(persistMappedId(participant.getCourseMessageFolderId(), folderElement, "value"));
    }

    // Written as "true" or "false" so that the loader's boolean parse restores the flag.
    XmlUtil.buildChildValueElement(doc, participantElement, "ISREAD", Boolean.toString(participant.isRead()));
  }

  /**
   * Convert the list to XML.
   *
   * @param list
   *          The List
   * @param messageIdToParticipantsLookup
   *          participants keyed by course message id
   * @param doc
   *          The Document
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Override
  public Element persistList(List<CourseMessage> list,
      Map<Id, List<CourseMessageParticipant>> messageIdToParticipantsLookup, Document doc)
          throws ValidationException, PersistenceException
  {
    // The root is created but not attached to doc. The caller must append it, and child order
    // follows the list order.
    Element rootElement = doc.createElement("COURSEMESSAGES");
    for (CourseMessage obj : list)
    {
      rootElement.appendChild(persist(obj, messageIdToParticipantsLookup, doc));
    }

    return rootElement;
  }
}
