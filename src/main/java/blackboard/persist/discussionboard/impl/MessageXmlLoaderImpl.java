/*
 * Builds a Message tree from XML. load(InputStream) parses the stream into a DOM and passes the
 * root to load(Element), which requires an MSG root and reads each direct child element by name
 * into a new Message. Nested MSG children are loaded recursively and appended as responses, so a
 * whole thread comes from one document. Absent flags keep the Message's current values, FILELIST
 * yields one attachment and may replace the message id with one taken from the attachment path,
 * and TAGS replaces the tag list. After the children are read, an empty link reference becomes
 * null and missing post or edit dates are filled in.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.tagging.Tag;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**************************************
 * This class implements the MessageXmlLoader Interface. It defines the behavior
 * needed to create a persistent message entry using information parsed from an
 * XML document.
 **************************************
 */
public class MessageXmlLoaderImpl extends BaseXmlLoader implements MessageXmlLoader, MessageXmlDef
{

  /**************************************
   * Generate a Message object from an Element containing XML marked up data
   * describing a message object.
   ************************************** 
   * @param rootElement
   *          Parent element.
   * @return an Object resulting from parsing the provided element.
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public Message load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    Node childNode = null;
    Element childElement = null;
    String strEltName = null;

    // The name must be exactly MSG, otherwise the call fails with an IllegalArgumentException that
    // carries no message.
    if (!rootElement.getNodeName().equals(STR_XML_MSG))
      throw new IllegalArgumentException();

    Message obj = new Message();

    // Set the ID.
    obj.setId(loadId(obj.getDataType(), rootElement));

    // Loop through child elements.
    NodeList childList = rootElement.getChildNodes();
    // Only direct children are visited, and text or comment nodes are skipped by the Element
    // check.
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      childNode = childList.item(nLoop);
      if (childNode instanceof Element)
      {
        childElement = (Element) childNode;
        strEltName = childElement.getNodeName();

        // Reset for each child element; only the FILELIST branch can set it, when IMAGE has
        // neither a source attribute nor a value.
        boolean msgHasEmbeds = false;
        // Names are matched exactly and unknown names are ignored. A later element overwrites what
        // an earlier one set, e.g. POSTEDNAME followed by USER leaves the USERNAME value as the
        // posted name.
        if (strEltName.equals(STR_XML_TITLE))
          obj.setSubject(XmlUtil.getValueElementValue(childElement));
        else if (strEltName.equals(STR_XML_LINKREFID))
          obj.setLinkRefId(XmlUtil.getValueElementValue(childElement));
        else if (strEltName.equals(STR_XML_MESSAGETEXT))
        {
          // The body text comes from the TEXT child, and its format type comes from the ISHTML and
          // ISNEWLINELITERAL flags passed to FormattedTextMapping.flagsToType.
          obj.setBody(new FormattedText(XmlUtil.getElementValue(childElement, STR_XML_TEXT), FormattedTextMapping
              .flagsToType(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(childElement, STR_XML_ISHTML)), XmlUtil
                  .parseBoolean(XmlUtil.getValueElementValue(childElement, STR_XML_ISNEWLINELITERAL)))));
        }
        else if (strEltName.equals(STR_XML_DATES))
          loadDates(obj, childElement);
        else if (strEltName.equals(STR_XML_LASTEDITDATE))
          obj.setEditDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(childElement)));
        else if (strEltName.equals(STR_XML_LASTPOSTDATE))
          obj.setPostDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(childElement)));
        else if (strEltName.equals(STR_XML_POSTFIRST))
          obj.setIsPostFirst(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(childElement)));
        else if (strEltName.equals(STR_XML_FLAGS))
        {
          // Each flag is parsed with the message's current value as the default, so a missing flag
          // leaves that value unchanged.
          obj.setCanDeAnonymizeThread(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(childElement,
              STR_XML_DEANONYMIZE_THREADS), obj.getCanDeAnonymizeThread()));
          obj.setPostAsAnonymous(XmlUtil.parseBoolean(XmlUtil
              .getValueElementValue(childElement, STR_XML_ISANONYMOUS), obj.getPostAsAnonymous().booleanValue()));

          // ISTHREADLOCKED wins; the ISLOCKEDEXPLICITLY element is read only when it is missing or
          // empty.
          String str = XmlUtil.getValueElementValue(childElement, STR_XML_ISTHREADLOCKED);
          if (StringUtil.isEmpty(str))
          {
            str = XmlUtil.getValueElementValue(childElement, STR_XML_ISLOCKEDEXPLICITLY);
          }
          obj.setIsThreadLocked(XmlUtil.parseBoolean(str, obj.getIsThreadLocked()));

          // The same fallback applies here: ISFROMCARTRIDGE first, then FROMCARTRIDGE.
          str = XmlUtil.getValueElementValue(childElement, STR_XML_ISFROMCARTRIDGE);
          if (StringUtil.isEmpty(str))
          {
            str = XmlUtil.getValueElementValue(childElement, STR_XML_FROMCARTRIDGE);
          }
          obj.setIsFromCartridge(XmlUtil.parseBoolean(str, obj.getIsFromCartridge()));
        }
        else if (strEltName.equals(STR_XML_HITCOUNT) || strEltName.equals(STR_XML_READCOUNT))
          obj.setHitCount(XmlUtil.parseInteger(XmlUtil.getValueElementValue(childElement), 0));
        else if (strEltName.equals(STR_XML_LIFECYCLE))
          obj.setLifecycle((Message.MessageLifecycle) XmlUtil.parseBbEnum(XmlUtil.getValueElementValue(childElement),
              Message.MessageLifecycle.class));
        else if (strEltName.equals(STR_XML_EMAIL))
        {
          // EMAIL is skipped.
        }
        else if (strEltName.equals(STR_XML_POSTEDEMAIL))
        {
          // POSTEDEMAIL is skipped.
        }
        else if (strEltName.equals(STR_XML_POSTEDNAME))
          obj.setPostedName(XmlUtil.getValueElementValue(childElement));
        else if (strEltName.equals(STR_XML_FORUMID))
        {
          // An empty FORUMID leaves the forum id unset; otherwise the id is parsed against the
          // loader's container.
          String forumId = XmlUtil.getValueElementValue(childElement);
          if( StringUtil.notEmpty( forumId ) )
            obj.setForumId(XmlUtil.parseId(_pm.getContainer(), Forum.DATA_TYPE, forumId));
        }
        else if (strEltName.equals(STR_XML_USERID))
        {
          String strUserId = XmlUtil.getValueElementValue(childElement);
          if (strUserId != null && strUserId.length() > 0)
          {
            // Runs with the user id the message holds before this element replaces it.
            _pm.getContext().mapId(obj.getUserId(), _pm.getContainer());
            obj.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId));
          }
        }
        else if (strEltName.equals(STR_XML_USER))
        {
          // The user id is set only when the USERID child is non-empty, but the posted name is
          // always overwritten with the USERNAME child's value.
          String strUserId = XmlUtil.getValueElementValue(childElement, STR_XML_USERID);
          if (StringUtil.notEmpty(strUserId))
            obj.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId));
          obj.setPostedName(XmlUtil.getValueElementValue(childElement, STR_XML_USERNAME));
        }
        else if (strEltName.equals(STR_XML_FILELIST))
        {
          // When there is no IMAGE element, the attachment is still attached, with its default id,
          // the empty placeholder file and msgHasEmbeds false.
          Element imageElement = XmlUtil.getFirstNamedElement(childElement, STR_XML_IMAGE, false);
          MessageAttachment attachment = new MessageAttachment();
          // Placeholder file with an empty name and zero size; it stays when IMAGE is absent or
          // has neither a source nor a value.
          BbFile bbFile = new BbFile("", 0L);
          if (imageElement != null)
          {
            attachment.setId(loadId(attachment.getDataType(), imageElement));
            // DOM getAttribute returns an empty string for a missing attribute, so the empty check
            // also covers absence.
            String strFile = imageElement.getAttribute(STR_XML_ATTR_SOURCE);
            if (StringUtil.isEmpty(strFile))
            {
              // Without a source attribute, the element's value is the file name; an empty value
              // marks the message as having embedded content.
              String fileValue = XmlUtil.getValueElementValue(imageElement);
              if (StringUtil.isEmpty(fileValue))
                msgHasEmbeds = true;
              else
              {
                // A message may have a LINK_NAME element as well
                Element linkNameElement = XmlUtil.getFirstNamedElement(imageElement, STR_XML_IMAGE_LINK_NAME, false);
                if (null != linkNameElement)
                {
                  bbFile = new BbFile(fileValue, XmlUtil.getValueElementValue(linkNameElement));
                }
                else
                {
                  bbFile = new BbFile(fileValue);
                }
              }
            }
            else
            {
              // With a source attribute, the element value is a path. After FileUtil.formatPath,
              // the text before the first File.separator is taken as an external id. If it differs
              // from the message's id, the message id is regenerated from it; e.g. a value like
              // "_12_1" + separator + "a.png" gives strId "_12_1".
              bbFile = new BbFile(strFile);
              String strPath = XmlUtil.getValueElementValue(imageElement);
              if (StringUtil.notEmpty(strPath))
              {
                int nIndex = -1;
                strPath = FileUtil.formatPath(strPath);
                if ((nIndex = strPath.indexOf(File.separator)) != -1)
                {
                  String strId = strPath.substring(0, nIndex);
                  if (!obj.getId().toExternalString().equals(strId))
                    obj.setId(_pm.generateId(obj.getDataType(), strId));
                }
              }
            }
          }
          attachment.setFile(bbFile);
          attachment.setMsgHasEmbeds(msgHasEmbeds);
          // Set after the possible id change above, so the parent id matches the final message id.
          attachment.setParentMsgId(obj.getId());

          // Load any metadata that may exist in xml.
          MetadataManager mMgr = ContentSystemServiceExFactory.getInstance().getMetadataManager();
          // Attribute values are read only when a user preference element was found.
          Object pref = mMgr.unmarshallPickerUserPreferenceElement(imageElement);
          if (pref != null)
          {
            attachment.getBbAttributes().setObject("user.preferences", pref);
            pref = mMgr.unmarshallPickerAttributeValuesElement(imageElement);
            if (pref != null)
              attachment.getBbAttributes().setObject("user.attributesvalues", pref);
          }
          obj.setAttachment(attachment);
        }
        else if (strEltName.equals(STR_XML_TAGS))
        {
          // Only TAG children count. Each becomes a Tag built from its value, and the list
          // replaces any tags already set.
          List<Tag> tags = new ArrayList<Tag>();

          NodeList tagNodes = childElement.getChildNodes();
          for (int tagLoop = 0; tagLoop < tagNodes.getLength(); tagLoop++)
          {
            Node tagNode = tagNodes.item(tagLoop);
            if (tagNode instanceof Element)
            {
              Element tagElement = (Element) tagNode;

              if (tagElement.getNodeName().equals(STR_XML_TAG))
              {
                tags.add(new Tag(XmlUtil.getValueElementValue(tagElement)));
              }
            }
          }

          obj.setTags(tags);
        }
        else if (strEltName.equals(STR_XML_MSG))
        {
          // Append this response message to the current message.
          obj.appendResponse(load(childElement));
        }
      }
    }

    // A missing or empty link reference is stored as null.
    if (obj.getLinkRefId() == null || obj.getLinkRefId().length() < 1)
      obj.setLinkRefId(null);

    // If only one of the post and edit dates is set, it is copied to the other. If neither is set,
    // the post date falls back to the created date, then the modified date, then the current time,
    // and the edit date copies it; e.g. only LASTEDITDATE present gives an equal post date.
    if ((null == obj.getPostDate()) || (null == obj.getEditDate()))
    {
      if ((null == obj.getPostDate()) && (null != obj.getEditDate()))
        obj.setPostDate(obj.getEditDate());
      else if ((null != obj.getPostDate()) && (null == obj.getEditDate()))
        obj.setEditDate(obj.getPostDate());
      else if ((null == obj.getPostDate()) && (null == obj.getEditDate()))
      {
        if (null != obj.getCreatedDate())
          obj.setPostDate(obj.getCreatedDate());
        else if (null != obj.getModifiedDate())
          obj.setPostDate(obj.getModifiedDate());
        else
          obj.setPostDate(Calendar.getInstance());;
        obj.setEditDate(obj.getPostDate());
      }
    }

    return obj;
  }

  /**************************************
   * Generate a Message object from a stream containing XML marked up data
   * describing a message object.
   ************************************** 
   * @param is
   *          Input Stream.
   * @return an Object resulting from parsing the provided stream.
   */
  public Message load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    // Any failure is rewrapped as a PersistenceException with this message, including parse
    // errors, the IllegalArgumentException for a non-MSG root and a PersistenceException thrown
    // inside load(Element).
    try
    {
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
}
