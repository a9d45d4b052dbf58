/*
 * Writes discussion board messages as MSG XML elements, either into a DOM document or to a StAX
 * stream. Both targets share one private routine that works through the XmlPersister abstraction,
 * so each message element has the same layout either way. The DOM path builds one message and
 * nests its direct responses under it. The streaming path is called once per message in order and
 * leaves each MSG element open; the next call closes elements as needed so that replies end up
 * inside their parent. Writing also replaces the message's user and forum ids with the values
 * returned by the persister's id mapping.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.NonStreamingXmlPersister;
import blackboard.persist.impl.StreamingXmlPersister;
import blackboard.persist.impl.XmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.tagging.Tag;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageXmlPersisterImpl
  extends BaseXmlPersister
  implements MessageXmlPersister, MessageXmlDef
{
  /**
   * Builds the message element, then appends one element per entry of getResponses under it, one
   * level deep. An XMLStreamException from the shared routine is wrapped in PersistenceException.
   */
  public Element persist(Message obj, Document doc)
    throws ValidationException, PersistenceException
  {
    NonStreamingXmlPersister p = new NonStreamingXmlPersister(this, doc);
    try
    {
      Element rootElement = persist(p, obj);
      List<Message> list = obj.getResponses();
      if ((list != null) && (list.size() > 0))
      {
        Iterator<Message> i = list.iterator();
        while (i.hasNext()) {
          rootElement.appendChild(persist(p, i.next()));
        }
      }
      return rootElement;
    }
    catch (XMLStreamException e)
    {
      throw new PersistenceException(e);
    }
  }
  
  /**
   * Called once per message in thread order. previousMsgId and previousMsgParentId describe the
   * message written by the prior call, whose MSG element is still open, and list is a stack of
   * parent ids for the ancestor elements left open. Example: A, its child B, B's child C, then D,
   * a child of A. B pushes A's parent and C pushes A. At D the top entry A matches, so C and then
   * B are closed and D is written inside A.
   */
  public void persist(Message obj, List<String> list, String previousMsgId, String previousMsgParentId, XMLStreamWriter writer)
    throws ValidationException, PersistenceException, XMLStreamException
  {
    // Same parent as the previous message means a sibling, so only the previous MSG is closed.
    if ((previousMsgId != null) && (obj.getParentId().toExternalString().equals(previousMsgParentId)))
    {
      writer.writeEndElement();
    }
    else if ((previousMsgId != null) && (obj.getParentId().toExternalString().equals(previousMsgId)))
    {
      // The previous message is this one's parent, so it stays open and its parent id is pushed,
      // recording one more open level.
      list.add(previousMsgParentId);
    }
    else if (previousMsgId != null)
    {
      // Neither case applies: close the previous message, then pop stack entries, closing one open
      // element per entry, until an entry equals this message's parent id.
      writer.writeEndElement();
      if ((list != null) && (list.size() > 0)) {
        int i;
        // If no entry matches, i drops below zero and list.get throws IndexOutOfBoundsException.
        for (i = list.size() - 1; !obj.getParentId().toExternalString().equals(list.get(i)); i--)
        {
          writer.writeEndElement();
          list.remove(i);
        }
        // The matching entry is the parent id of this message's still-open sibling, so the entry
        // is removed and that sibling is closed as well.
        list.remove(i);
        writer.writeEndElement();
      }
    }
    // The new MSG element is not ended here, so it stays open for the next call to decide the
    // nesting.
    StreamingXmlPersister p = new StreamingXmlPersister(this, writer);
    persist(p, obj);
  }
  
  /**
   * Writes one MSG element through either persister type and returns it still open. Each child is
   * ended in reverse order of opening, which the streaming writer needs because an end call closes
   * the most recently opened element.
   */
  private <T> T persist(XmlPersister<T> p, Message obj)
    throws XMLStreamException, PersistenceException
  {
    T rootElement = p.start("MSG");
    p.persistId(rootElement, obj);
    p.addAttribute(rootElement, "TITLE", obj.getSubject());
    
    T textElement = p.addChild(rootElement, "MESSAGETEXT", null, false);
    p.addChild(textElement, "TEXT", obj.getBody().getText());
    
    T flags = p.addChild(textElement, "FLAGS", null, false);
    
    // ISHTML and ISNEWLINELITERAL are both derived from the body's text type by
    // FormattedTextMapping.
    p.addAttribute(flags, "ISHTML", String.valueOf(FormattedTextMapping.typeToHtmlInd(obj.getBody().getType())));
    
    p.addAttribute(flags, "ISNEWLINELITERAL", String.valueOf(FormattedTextMapping.typeToLineBreakInd(obj.getBody().getType())));
    
    p.end(flags);
    p.end(textElement);
    
    p.persistDates(rootElement, obj);
    p.addAttribute(rootElement, "LASTEDITDATE", XmlUtil.formatDate(obj.getEditDate()));
    p.addAttribute(rootElement, "LASTPOSTDATE", XmlUtil.formatDate(obj.getPostDate()));
    p.addAttribute(rootElement, "POSTFIRST", String.valueOf(obj.getIsPostFirst()));
    
    T flagsElement = p.addChild(rootElement, "FLAGS", null, false);
    p.addAttribute(flagsElement, "ISANONYMOUS", String.valueOf(obj.getPostAsAnonymous()));
    p.addAttribute(flagsElement, "DEANONYMIZE_THREADS", String.valueOf(obj.getCanDeAnonymizeThread()));
    p.addAttribute(flagsElement, "ISTHREADLOCKED", String.valueOf(obj.getIsThreadLocked()));
    p.addAttribute(flagsElement, "ISFROMCARTRIDGE", String.valueOf(obj.getIsFromCartridge()));
    p.end(flagsElement);
    
    p.addAttribute(rootElement, "HITCOUNT", Integer.toString(obj.getHitCount()));
    p.addAttribute(rootElement, "POSTEDNAME", obj.getPostedName());
    p.addAttribute(rootElement, "LINKREFID", obj.getLinkRefId());
    
    T userElement = p.addChild(rootElement, "USERID", null, false);
    // The id returned by persistMappedId is stored back on the message, so writing changes the
    // caller's object; the forum id below is handled the same way.
    obj.setUserId(p.persistMappedId(userElement, obj.getUserId(), "value"));
    p.end(userElement);
    
    T forumElement = p.addChild(rootElement, "FORUMID", null, false);
    obj.setForumId(p.persistMappedId(forumElement, obj.getForumId(), "value"));
    p.end(forumElement);
    
    p.addAttribute(rootElement, "LIFECYCLE", obj.getLifecycle().getName());
    
    T filesElement = p.addChild(rootElement, "FILELIST", null, false);
    MessageAttachment att = obj.getAttachment();
    String linkName;
    Id origId;
    // An IMAGE entry is written only for an attachment that has embeds or a file larger than zero
    // bytes. FILELIST itself is always written, even when it is empty.
    if ((att != null) && ((att.getMsgHasEmbeds()) || ((att.getFile() != null) && (att.getFile().getSize() > 0L))))
    {
      String path = null;
      linkName = null;
      // For an attachment with embeds but no file, path and linkName stay null and LINK_NAME is
      // skipped.
      if (att.getFile() != null)
      {
        path = att.getFile().getPath();
        linkName = att.getFile().getFilename();
      }
      T imageElement = p.addAttribute(filesElement, "IMAGE", path, false);
      // The attachment id is read before persistId, so addMetadata receives the id the attachment
      // had on entry.
      origId = att.getId();
      p.persistId(imageElement, att);
      if (StringUtil.notEmpty(linkName)) {
        p.addAttribute(imageElement, "LINK_NAME", linkName);
      }
      p.addMetadata(imageElement, origId);
      p.end(imageElement);
    }
    p.end(filesElement);
    
    // TAGS is omitted for a null or empty tag list; otherwise each tag adds one TAG entry holding
    // its value.
    List<Tag> tags = obj.getTags();
    if ((tags != null) && (!tags.isEmpty()))
    {
      T tagsElement = p.addChild(rootElement, "TAGS", null, false);
      for (Tag tag : tags)
      {
        String value = tag.getValue();
        p.addAttribute(tagsElement, "TAG", value);
      }
      p.end(tagsElement);
    }
    return rootElement;
  }
}
