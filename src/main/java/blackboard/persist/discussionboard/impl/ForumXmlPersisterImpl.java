package blackboard.persist.discussionboard.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ForumXmlPersister;
import blackboard.persist.discussionboard.MessageXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.NonStreamingXmlPersister;
import blackboard.persist.impl.ResultSetDataListIterator;
import blackboard.persist.impl.StreamingXmlPersister;
import blackboard.persist.impl.XmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.tagging.Tag;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a Forum as XML either into a DOM document or onto a streaming writer. Both paths share
 * the FORUM header and flags in persist(XmlPersister, Forum).
 */
public class ForumXmlPersisterImpl extends BaseXmlPersister implements ForumXmlPersister, ForumXmlDef
{
  /**
   * Persists a forum and its top level threads into the given document.
   * @param obj
   * @param doc
   * @return Element
   * @throws ValidationException
   * @throws PersistenceException      
   */
  @Override
  public Element persist(Forum obj, Document doc) throws ValidationException, PersistenceException
  {
    NonStreamingXmlPersister p = new NonStreamingXmlPersister(this, doc);
    try 
    {
      Element rootElement = persist(p, obj);
      // MESSAGETHREADS is always written, even when the forum has no threads.
      Element mainThreadsElement = p.addChild(rootElement, "MESSAGETHREADS", null);
      List<Message> topThreads = obj.getTopLevelThreads();

      if(topThreads!=null && !topThreads.isEmpty())
      {      
        Message msg = null;
        Iterator<Message> i = topThreads.iterator();
        MessageXmlPersister mPersister = (MessageXmlPersister)getPersister("MessageXmlPersister");
        while(i.hasNext())
        {
          msg = i.next();
          mainThreadsElement.appendChild(mPersister.persist(msg, doc));
        }
      }
      return rootElement;
    }
    catch(XMLStreamException e)
    {
      throw new PersistenceException(e);
    }
  }
  @Override
  public void persist(Forum obj, boolean isArchive, XMLStreamWriter writer) throws ValidationException, PersistenceException, XMLStreamException
  {
    StreamingXmlPersister p = new StreamingXmlPersister(this, writer);
    persist(p, obj);

    writer.writeStartElement("MESSAGETHREADS");
    List<Message> topThreads = obj.getTopLevelThreadsList();
    if(topThreads!=null && !topThreads.isEmpty())
    {      
      Message msg = null;
      List<String> list = new ArrayList<String>();
      String previousMsgId = null;
      String previousMsgParentId = null;
      MessageXmlPersister mPersister = (MessageXmlPersister)getPersister("MessageXmlPersister");
      
      // Load all of the tags for persisting.
      MessageTagDAO msgTagDAO = new MessageTagDAO();
      // All tags for the forum are fetched in one call, keyed by message id. A message with no
      // entry gets null tags.
      Map<Id, List<Tag>> tags = msgTagDAO.loadAllTagsByForumId(obj.getId());
      
      ResultSetDataListIterator<Message> itr = null;
      try 
      {
        // The cast relies on getTopLevelThreadsList returning a result-set backed list. The
        // finally block closes its iterator even on failure.
        itr = (ResultSetDataListIterator<Message>)topThreads.iterator();
        while(itr.hasNext())
        {
        	msg = itr.next();
        	msg.setTags(tags.get(msg.getId()));
	        // Outside an archive, cartridge messages are left out and the poster's name is
	        // blanked.
	        if (!isArchive) {
	          if (msg.getIsFromCartridge()) {
	            continue;
	          }
	          msg.setPostedName("");
	        }
	        
	        // Any failure while rewriting metadata in the body is ignored, and the body is written
	        // unchanged.
	        try {
	        	MetadataManager mDataMgr = ContentSystemServiceExFactory.getInstance().getMetadataManager();
	        	if (StringUtil.notEmpty(msg.getBody().getText())) {
	        		msg.setBody(
	        				new FormattedText(mDataMgr.getMetadataAttributesContent(msg.getBody().getText()), msg.getBody().getType())
	        				);
	        	}
	        } catch (Exception e) {
	        	
	        }
	        // The previous message's id and parent id let the message persister decide nesting.
	        // Elements it leaves open are recorded in list.
	        mPersister.persist(msg, list, previousMsgId, previousMsgParentId, writer);
	        previousMsgId = msg.getId().getExternalString();
	        previousMsgParentId = msg.getParentId().getExternalString();
        }
      }
      finally
      {
        if (itr != null)
        {
          itr.close();
        }
      }
      writer.writeEndElement();
      // One end element is written for each element the message persister left open.
      if( list!=null && list.size() > 0 ){
	    for(int i = 0; i < list.size(); i++){
	      writer.writeEndElement();
	    }
      }
      
    }
    // These close MESSAGETHREADS and then the FORUM root opened by persist(p, obj).
    writer.writeEndElement();
    writer.writeEndElement();
  }
	
  /**
   * Shared method to handle the main persisting.  Using generics allows us to use it with both DOM and XMLStreamWriter.
   * @param p
   * @param obj
   * @return the root element
   * @throws XMLStreamException, PersistenceException      
   */
  @SuppressWarnings("unchecked")
  private <T> T persist(XmlPersister<T> p, Forum obj) throws XMLStreamException, PersistenceException
  {
    T element;
    T rootElement = p.start("FORUM");
    
    // UUID
    String uuid = obj.getUuid();
        
    p.persistId(rootElement, obj);
    
    //conference id
    element = p.addChild(rootElement, "CONFERENCEID", null, false);
    // persistMappedId's result is written back onto the forum, so persisting changes obj's
    // conference id.
    obj.setConferenceId(p.persistMappedId(element, obj.getConferenceId(), "value"));
    p.end(element);
    
    p.addAttribute(rootElement, "TITLE", obj.getTitle());
    p.addAttribute(rootElement, "UUID", uuid);
    
    //description
    element = p.addChild(rootElement, "DESCRIPTION", null, false);
    // The description must be non-null, because its text and type are read without a check.
    p.addChild(element, "TEXT", obj.getDescription().getText(), true);
    T flags = p.addChild(element, "FLAGS", null, false);
    p.addAttribute(flags, "ISHTML", String.valueOf(FormattedTextMapping.typeToHtmlInd(obj.getDescription().getType())));
    p.addAttribute(flags, "ISNEWLINELITERAL", String.valueOf(FormattedTextMapping.typeToLineBreakInd(obj.getDescription().getType())));
    p.end(flags);
    p.end(element);
    
    p.persistDates(rootElement, obj);

    Calendar startDate = obj.getStartDate();
    if(startDate!=null)
      p.addAttribute(rootElement, "STARTDATE", XmlUtil.formatDate(startDate));

    Calendar endDate = obj.getEndDate();
    if(endDate!=null)
      p.addAttribute(rootElement, "ENDDATE", XmlUtil.formatDate(endDate));

    p.addAttribute(rootElement, "POSTFIRST", XmlUtil.writeBbEnum(obj.getPostFirst()));
    
    flags = p.addChild(rootElement, "FLAGS", null, false);
    ForumProperties fp = obj.getProperties();
   
    p.addAttribute(flags, "ALLOWDELETETREE", String.valueOf(fp.getAllowDeleteTree()));
    p.addAttribute(flags, "ALLOWANONYMOUSPOSTINGS", String.valueOf(fp.getAllowAnonymous()));
    p.addAttribute(flags, "ALLOWAUTHOREDIT", String.valueOf(fp.getAllowEdit()));
    p.addAttribute(flags, "ALLOWAUTHORREMOVE", String.valueOf(fp.getAllowDelete()));
    p.addAttribute(flags, "ALLOWFILEATTACHMENTS", String.valueOf(fp.getAllowAttachment()));
    p.addAttribute(flags, "ALLOWFORUMGRADING", String.valueOf(fp.getAllowForumGrading()));
    p.addAttribute(flags, "ALLOWMEMBERRATE", String.valueOf(fp.getAllowMemberRate()));
    p.addAttribute(flags, "ALLOWMESSAGETAGGING", String.valueOf(fp.getAllowMessageTagging()));
    p.addAttribute(flags, "ALLOWNEWTHREADS", String.valueOf(fp.getAllowCreate()));
    p.addAttribute(flags, "ALLOWQUOTE", String.valueOf(fp.getAllowQuote()));
    p.addAttribute(flags, "ALLOWSUBSCRIBEFORUM", String.valueOf(fp.getAllowForumSubscribe()));
    p.addAttribute(flags, "ALLOWSUBSCRIBETHREAD", String.valueOf(fp.getAllowThreadSubscribe()));
	p.addAttribute(flags, "ALLOWTHREADALIGNMENTS", String.valueOf(fp.getAllowThreadAlignments()));
	p.addAttribute(flags, "ALLOWTHREADGRADING", String.valueOf(fp.getAllowThreadGrading()));
	p.addAttribute(flags, "ENFORCEMODERATION", String.valueOf(fp.getEnforceModeration()));
	p.addAttribute(flags, "FORUMGRADEHANDLE", String.valueOf(fp.getForumGradeLineitemPk()));
	p.addAttribute(flags, "INCLUDEMESSAGESUBSCRIPTION", String.valueOf(fp.getIncludeMessageInSubscription()));
	p.addAttribute(flags, "ISAVAILABLE", String.valueOf(obj.getIsAvailable()));
	
    p.end(flags);
        
    return rootElement;
  }

}
