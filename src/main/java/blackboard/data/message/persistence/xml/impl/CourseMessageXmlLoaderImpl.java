/*
 * Rebuilds course messages from XML. loadList(InputStream) parses a document and passes its
 * COURSEMESSAGES root to loadList(Element), which hands each COURSEMESSAGE child to load(Element).
 * load fills a CourseMessage from child value elements and turns id strings into Ids through the
 * container of the inherited _pm. It then wraps the message in a CxCourseMessage together with the
 * optional attachment from loadFile and the participants from loadParticipants and
 * loadParticipant. The element names match those written by CourseMessageXmlPersisterImpl.
 */
package blackboard.data.message.persistence.xml.impl;

import blackboard.base.BbList;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFile;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.data.message.domain.CxCourseMessage;
import blackboard.data.message.persistence.xml.CourseMessageXmlDef;
import blackboard.data.message.persistence.xml.CourseMessageXmlLoader;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CourseMessageXmlLoaderImpl extends BaseXmlLoader implements CourseMessageXmlLoader, CourseMessageXmlDef
{
  /**
   * Converts one COURSEMESSAGE element into a CxCourseMessage. Any exception inside the try,
   * including the IllegalArgumentException for a wrong element name, reaches the caller wrapped in
   * a PersistenceException.
   */
  @Override
  public CxCourseMessage load(Element rootElement) throws PersistenceException
  {
    CxCourseMessage cxCourseMessage = new CxCourseMessage();
    try
    {
      if (!StringUtils.equals("COURSEMESSAGE", rootElement.getNodeName()))
      {
        throw new IllegalArgumentException("Expected root element: COURSEMESSAGE but got "+rootElement.getNodeName());
      }
      CourseMessage obj = new CourseMessage();

      obj.setId(loadId(obj.getDataType(), rootElement));

      obj.setBody(XmlUtil.getValueElementValue(rootElement, "BODY"));

      obj.setSubject(XmlUtil.getValueElementValue(rootElement, "SUBJECT"));

      // Empty or missing id strings leave the sender unset instead of being parsed.
      String strUserId = XmlUtil.getValueElementValue(rootElement, "SENDERUSERID");
      if (StringUtil.notEmpty(strUserId))
      {
        Id senderUserId = XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId);
        obj.setSenderUserId(senderUserId);
      }

      String conversationMetaDataIdStr = XmlUtil.getValueElementValue(rootElement, "CONVERSATIONMETADATAID");
      if (StringUtil.notEmpty(conversationMetaDataIdStr))
      {
        Id conversationMetadataId = XmlUtil.parseId(_pm.getContainer(), ConversationMetadata.DATA_TYPE, conversationMetaDataIdStr);
        obj.setConversationMetadataId(conversationMetadataId);
      }

      obj.setReceivers(XmlUtil.getValueElementValue(rootElement, "RECEIVERS"));

      obj.setSentDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, "SENTDATE")));

      // Only the exact value "N" gives NORMAL. Any other value, including a missing TYPE element,
      // gives SYSTEM.
      CourseMessage.MessageType type = StringUtil.isEqual(XmlUtil.getValueElementValue(rootElement, "TYPE"), "N") ? CourseMessage.MessageType.NORMAL : CourseMessage.MessageType.SYSTEM;
      obj.setType(type);

      cxCourseMessage.setCourseMessage(obj);

      // loadFile returns null when no attachment is present, so the CxCourseMessage attachment is
      // set only for messages that have one.
      CourseMessageFile cmf = loadFile(rootElement);
      if (cmf != null)
      {
        cxCourseMessage.setCourseMessageFile(cmf);
      }

      List<CourseMessageParticipant> participants = loadParticipants(rootElement);
      // An empty list, whether there is no PARTICIPANTS element or it has no PARTICIPANT children,
      // leaves the participants unset.
      if (CollectionUtils.notEmpty(participants)) cxCourseMessage.setParticipants(participants);

      return cxCourseMessage;
    }
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * Loads the course message participants
   * @param rootElement
   * @return list of {@link CourseMessageParticipant}
   * @throws PersistenceException
   */
  private List<CourseMessageParticipant> loadParticipants(Element rootElement) throws PersistenceException {
    // Returns PARTICIPANT children of the first PARTICIPANTS element in document order. It matches
    // on the local name, while loadList matches on the node name.
    List<CourseMessageParticipant> entries = new ArrayList<CourseMessageParticipant>();

    Element entriesElement = XmlUtil.getFirstNamedElement(rootElement, "PARTICIPANTS", false);
    if (entriesElement == null) {
      return Collections.emptyList();
    }

    NodeList entryNodes = entriesElement.getChildNodes();
    for (int i = 0; i < entryNodes.getLength(); i++) {
      Node node = entryNodes.item(i);

      if (StringUtil.isEqual("PARTICIPANT", node.getLocalName())) {
        // The cast holds because only nodes whose local name is PARTICIPANT get this far.
        Element entryElement = (Element) node;
        CourseMessageParticipant participant = loadParticipant(entryElement);
        entries.add(participant);
      }
    }

    return entries;
  }

  /**
   * Builds one participant. USERID and MESSAGEFOLDERID are parsed only when non-empty, so absent
   * ids stay unset on the new object.
   */
  private CourseMessageParticipant loadParticipant(Element rootElement) throws PersistenceException {
    CourseMessageParticipant obj = new CourseMessageParticipant();
    // LOAD THE USER_ID
    String strUserId = XmlUtil.getValueElementValue(rootElement, "USERID");
    if (StringUtil.notEmpty(strUserId))
    {
      Id userId = XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId);
      obj.setUserId(userId);
    }

    String strFolderId = XmlUtil.getValueElementValue(rootElement, "MESSAGEFOLDERID");
    if (StringUtil.notEmpty(strFolderId))
    {
      Id courseMessageFolderId = XmlUtil.parseId(_pm.getContainer(), CourseMessageFolder.DATA_TYPE, strFolderId);
      obj.setCourseMessageFolderId(courseMessageFolderId);
    }

    // LOAD THE READ_FLAG
    obj.setRead(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, "ISREAD"), obj.isRead()));

    return obj;
  }

  /**
   * Loads the course message file attachment from the document.
   *
   * @param rootElement
   * @return {@link CourseMessageFile}
   */
  private CourseMessageFile loadFile(Element rootElement) {
    // Reads only the first ATTACHMENT inside the first ATTACHMENTS element. Any further
    // attachments are ignored, and a missing level gives null.
    Element entriesElement = XmlUtil.getFirstNamedElement(rootElement, "ATTACHMENTS", false);
    if (entriesElement == null) {
      return null;
    }

    Element fileElement = XmlUtil.getFirstNamedElement(entriesElement, "ATTACHMENT", false);
    if (fileElement == null) {
      return null;
    }

    CourseMessageFile courseMessageFile = new CourseMessageFile();
    courseMessageFile.setLinkName(XmlUtil.getValueElementValue(fileElement, "LINK_NAME"));
    courseMessageFile.setName(XmlUtil.getValueElementValue(fileElement, "NAME"));
    // SIZE is parsed as a long. A non-numeric value throws NumberFormatException, which load wraps
    // in a PersistenceException.
    courseMessageFile.setSize(Long.parseLong(XmlUtil.getValueElementValue(fileElement, "SIZE")));

    return courseMessageFile;
  }


  @Override
  public List<?> load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    return null;
  }

  @Override
  public BbList<CxCourseMessage> loadList(InputStream is) throws PersistenceException
  {
    try
    {
      // Any failure is wrapped with a parse message. This includes a bad stream, the
      // IllegalArgumentException from a wrong root and a PersistenceException from load.
      return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }

  /**
   * Called directly, a wrong root name escapes as an unwrapped IllegalArgumentException.
   */
  @Override
  public BbList<CxCourseMessage> loadList(Element rootElement) throws PersistenceException
  {
    if (!rootElement.getNodeName().equals("COURSEMESSAGES"))
    {
      throw new IllegalArgumentException("Invalid root node: " + rootElement.getNodeName());
    }

    BbList<CxCourseMessage> list = new BbList<CxCourseMessage>();

    NodeList childList = rootElement.getChildNodes();
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      // Skips text, comment and differently named children, so whitespace between elements adds
      // nothing to the list.
      if (childNode instanceof Element && childNode.getNodeName().equals("COURSEMESSAGE"))
      {
        CxCourseMessage obj = load((Element)childNode);
        list.add(obj);
      }
    }

    return list;
  }
}
