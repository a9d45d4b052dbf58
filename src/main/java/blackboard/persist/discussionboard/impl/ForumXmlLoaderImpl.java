package blackboard.persist.discussionboard.impl;

import blackboard.base.FormattedText;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.ThreadArchive;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ForumXmlLoader;
import blackboard.persist.discussionboard.MessageXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.tagging.Tag;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a FORUM element back into a Forum, including its top-level threads and any THREADARCHIVE
 * children, the reverse of ForumXmlPersisterImpl.
 */
public class ForumXmlLoaderImpl extends BaseXmlLoader implements ForumXmlLoader, ForumXmlDef
{
  /**
   * Loads a forum from its FORUM element.
   * @param rootElement
   * @return Forum
   * @throws IllegalArgumentException, PersistenceException      
   */
  @Override
  public Forum load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    Element element;
    // Only a FORUM root is accepted. Any other element name is rejected before anything is built.
    if(!rootElement.getNodeName().equals("FORUM")) 
      throw new IllegalArgumentException();

    String strTemp;
    // ID
    Forum obj = new Forum();
    obj.setId(loadId(obj.getDataType(), rootElement));
    
    //Forum Properties
    ForumProperties fp = new ForumProperties();
    // Conference ID
    String strConfId = XmlUtil.getValueElementValue(rootElement, "CONFERENCEID"); 
    // An empty CONFERENCEID falls back to GROUPID, so either element name can carry the conference
    // id.
    if( StringUtil.isEmpty( strConfId ) ) {
    	strConfId = XmlUtil.getValueElementValue(rootElement, "GROUPID");
    }
    
    obj.setConferenceId(XmlUtil.parseId(_pm.getContainer(),Conference.DATA_TYPE, strConfId));

    // Title
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));

    // UUID
    String uuid = XmlUtil.getValueElementValue(rootElement, "UUID"); 
    if(StringUtil.notEmpty(uuid))
    {
    	// A UUID that setUuid rejects does not fail the load. The forum simply keeps no UUID.
    	try
    	{
        obj.setUuid(uuid);
    	}
    	catch(IllegalArgumentException e)
    	{
    		// Leave uuid as null
    	}
    }
    
    // Description
    element = XmlUtil.getFirstNamedElement(rootElement, "DESCRIPTION", false);
    if(element != null)
    {
      obj.setDescription(new FormattedText(XmlUtil.getElementValue(element,"TEXT"),FormattedTextMapping.flagsToType(
          XmlUtil.parseBoolean(XmlUtil.getValueElementValue(element,"ISHTML")),XmlUtil.parseBoolean(XmlUtil.getValueElementValue(element,"ISNEWLINELITERAL")))));
    }

    loadDates(obj, rootElement);
    element = XmlUtil.getFirstNamedElement(rootElement,"STARTDATE",false);
    if(element!=null)
      obj.setStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, "STARTDATE")));    

    element = XmlUtil.getFirstNamedElement(rootElement,"ENDDATE",false);
    if(element!=null)
      obj.setEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, "ENDDATE")));
    
    element = XmlUtil.getFirstNamedElement(rootElement, "POSTFIRST", false);
    if(element!=null)
    {
    	strTemp = XmlUtil.getValueElementValue(element);
    	// A POSTFIRST value that cannot be parsed is replaced by Forum.postFirstSetting.DEFAULT.
    	obj.setPostFirst((Forum.postFirstSetting) XmlUtil.parseBbEnum(strTemp,  Forum.postFirstSetting.class, Forum.postFirstSetting.DEFAULT));
    }
    
    // Flags
    Element flagsElement = XmlUtil.getFirstNamedElement(rootElement,"FLAGS",false);
    if(flagsElement!=null)
    {
      // A missing flag keeps the value a fresh ForumProperties already holds. Flags read with a
      // literal false default come out false instead.
      fp.setAllowAnonymous(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWANONYMOUSPOSTINGS"), fp.getAllowAnonymous().booleanValue()));
      fp.setAllowAttachment(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWFILEATTACHMENTS"), fp.getAllowAttachment().booleanValue()));
      fp.setAllowCreate(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWNEWTHREADS"), false));
      fp.setAllowDelete(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWAUTHORREMOVE"), fp.getAllowDelete().booleanValue()));
      fp.setAllowDeleteTree(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWDELETETREE"), fp.getAllowDeleteTree().booleanValue()));
      fp.setAllowEdit(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWAUTHOREDIT"), fp.getAllowEdit().booleanValue()));
      fp.setAllowForumGrading(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWFORUMGRADING"), false));
      fp.setAllowForumSubscribe(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWSUBSCRIBEFORUM"), false));
      fp.setAllowMemberRate(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWMEMBERRATE"), false));
      fp.setAllowMessageTagging(
    		  XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWMESSAGETAGGING"), fp.getAllowMessageTagging().booleanValue()));
      fp.setAllowQuote(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWQUOTE"), fp.getAllowQuote().booleanValue()));
      fp.setAllowThreadAlignments(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWTHREADALIGNMENTS"), fp.getAllowThreadAlignments().booleanValue()));
      fp.setAllowThreadGrading(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWTHREADGRADING"), false));
      fp.setAllowThreadSubscribe(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ALLOWSUBSCRIBETHREAD"), false));
      fp.setEnforceModeration(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,"ENFORCEMODERATION"), false));
      String forumGradeHandle = null;
      forumGradeHandle = XmlUtil.getValueElementValue(flagsElement, "FORUMGRADEHANDLE");
      // An empty grade handle leaves the line item reference on fp untouched rather than clearing
      // it.
      if( StringUtil.notEmpty(forumGradeHandle) ) {
    	  fp.setForumGradeLineitemPk(forumGradeHandle);
      }
      fp.setIncludeMessageInSubscription(XmlUtil.parseBoolean(
    		  XmlUtil.getValueElementValue(flagsElement,"INCLUDEMESSAGESUBSCRIPTION"), false));
      
      obj.setProperties(fp);
    }

    // Threads
    element = XmlUtil.getFirstNamedElement(rootElement,"MESSAGETHREADS",false);
    // Without a MESSAGETHREADS element the top-level thread list is set to null, not to an empty
    // list.
    if(element!=null)
      loadAndAppendThreads(element, obj , null);
    else
    	obj.setTopLevelThreads(null);

    // Looking at all thread archives
    List<ThreadArchive> threadArchives = new ArrayList<ThreadArchive>();
    NodeList childList = rootElement.getChildNodes();
    Node childNode;
    for(int nLoop=0; nLoop<childList.getLength(); nLoop++)
    {
      childNode = childList.item(nLoop);
      // Only direct THREADARCHIVE children count. Their messages are appended to this forum's
      // top-level threads alongside the ordinary ones.
      if((childNode instanceof Element) && (childNode.getNodeName().equals("THREADARCHIVE")))
      {
      	threadArchives.add(loadThreadArchive((Element)childNode, obj));
      }
    }
    // The ThreadArchives attribute is set only when at least one archive was found, so readers
    // must allow it to be absent.
    if( threadArchives.size() > 0 ) {
    	obj.getBbAttributes().setObject("ThreadArchives", threadArchives);
    }
    
    if(flagsElement!=null)
      obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISAVAILABLE"), obj.getIsAvailable()));
    
    return obj;
  }
  
  @Override
  public Forum load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try 
    {
      // Any failure, whether stream parsing or loading, surfaces as a single PersistenceException
      // that carries the cause.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch(Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.",e);
    }
    
  }

  /**
   * Loads every direct MSG child of elt and appends it to the forum as a top-level thread. Each
   * message tree is stamped with the forum id and, when archive is non-null, with the archive's
   * lifecycle and tag.
   */
  private void loadAndAppendThreads(Element elt, Forum forum, ThreadArchive archive) throws PersistenceException 
  {

    Message msg = null;
    // check for children
    MessageXmlLoader mLoader = (MessageXmlLoader)getLoader("MessageXmlLoader");
    NodeList childList = elt.getChildNodes();
    Node childNode;
    for(int nLoop=0; nLoop<childList.getLength(); nLoop++)
    {
      childNode = childList.item(nLoop);
      if((childNode instanceof Element) && (childNode.getNodeName().equals("MSG")))
      {
        // Non-element and non-MSG children, such as whitespace text nodes, are skipped.
        msg = mLoader.load((Element)childNode);
        updateMsgIds(msg, forum.getId(), archive);
        forum.appendTopLevelThread(msg);
      }
    }
  }
  
  private ThreadArchive loadThreadArchive(Element rootElement, Forum forum) throws PersistenceException  {
	    Element element;
	    // ID
	    ThreadArchive obj = new ThreadArchive();
	    obj.setId(loadId(obj.getDataType(), rootElement));
	    
	    // Title
	    String title = XmlUtil.getValueElementValue(rootElement, "TITLE");
	    // When TITLE yields no value this way, the full text content of the TITLE element is used
	    // instead.
	    if(StringUtil.isEmpty(title))
	    {
	      Element titleEl = XmlUtil.getFirstNamedElement(rootElement, "TITLE");
	      if(titleEl != null) {
	    	  title = titleEl.getTextContent();
	      }
	    }
	    obj.setTitle(title);
	    
	    // Description
	    element = XmlUtil.getFirstNamedElement(rootElement, "DESCRIPTION", false);
	    if(element != null)
	    {
	    	String strDesc = XmlUtil.getElementValue(element);
	    	// The description is either the element's own text with the DEFAULT type, or, when
	    	// that is empty, a TEXT child whose type comes from ISHTML and ISNEWLINELITERAL.
	    	if(strDesc == null || strDesc.length() == 0)
	    		obj.setDescription(new FormattedText(XmlUtil.getElementValue(element,"TEXT"),FormattedTextMapping.flagsToType(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(element,"ISHTML")),XmlUtil.parseBoolean(XmlUtil.getValueElementValue(element,"ISNEWLINELITERAL")))));
	    	else
	    		obj.setDescription(new FormattedText(strDesc, FormattedText.Type.DEFAULT));
	    }

	    // Flags
	    element = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
	    // Availability and title must be set before the threads are loaded. updateMsgIds reads
	    // both to choose each message's lifecycle and tag.
	    if( element != null ) {
	    	obj.setIsAvailable(XmlUtil.parseBoolean(
	    			XmlUtil.getValueElementValue(element, "ISAVAILABLE"), obj.getIsAvailable()));
	    }
	    
	    loadDates(obj, rootElement);

	    // Threads
	    element = XmlUtil.getFirstNamedElement(rootElement, "MESSAGETHREADS", false);
	    // Archive messages land on the forum's top-level list too. Passing obj marks them as
	    // belonging to this archive.
	    if(element!=null)
	      loadAndAppendThreads(element, forum , obj);

	    return obj;
	  }    
  

  
  /**
   * Recursive routine that sets the forum id on a message and all its responses; messages
   * belonging to a thread archive also get the archive's lifecycle and a tag with its title.
   * @param obj
   */
  private void updateMsgIds(Message obj, Id forumId, ThreadArchive archive) {
	  obj.setForumId(forumId);
	  // An available archive hides its messages and an unavailable one makes them UNAVAILABLE.
	  // Without an archive the message's lifecycle is left as loaded.
	  if(archive != null && archive.getIsAvailable())
	  {
		  obj.setLifecycle(Message.MessageLifecycle.HIDDEN);
	  }
	  else if( archive != null && archive.getIsAvailable() == false )
	  {
		  obj.setLifecycle(Message.MessageLifecycle.UNAVAILABLE);
	  }
	  if( archive != null ) {
		  List<Tag> tags = obj.getTags();
		  if( tags == null ) {
			  tags = new ArrayList<Tag>();
			  obj.setTags(tags);
		  }
		  Tag tag = new Tag(archive.getTitle());
		  // The archive tag is added only once per message, so a tag with the same title is not
		  // duplicated.
		  if( tags.contains(tag) == false ) {
			  tags.add(tag);
		  }
		  
	  }
	  // Recurses into every response, so the whole reply tree gets the same forum id, lifecycle
	  // and tag.
	  List<Message> list = obj.getResponses();
	  if(list != null && !list.isEmpty()) {
		  for(Iterator<Message> i = list.iterator();i.hasNext();)
		  {
			  updateMsgIds(i.next(), forumId, archive);
		  }
	  }
  }

}
