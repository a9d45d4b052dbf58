package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * This object encapsulates the Forum Properties associated with a Forum
 */
@PublicAPI @Prerelease
public class ForumProperties extends BbObject
{
  /**
   * All ForumProperties instances share this one DataType, and getDataType returns it.
   */
  public static final DataType DATA_TYPE = new DataType(ForumProperties.class);
  private static final long serialVersionUID = 4385287026920537056L;
  
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public ForumProperties()
  {
    // select the defaults for all the properties
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_ANONYMOUS,true);
    // Creating, editing, deleting, attaching, rating, quoting and thread alignment are allowed by
    // default; grading, subscriptions, tagging and moderation are off.
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_ATTACHMENT,true);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_CREATE,true);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_DELETE,true);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_DELETE_TREE,true);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_EDIT,true);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_FORUM_GRADING,false);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_THREAD_ALIGNMENTS,true);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_THREAD_GRADING,false);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_MEMBER_RATE,true);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_THREAD_SUBSCRIBE,false);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_FORUM_SUBSCRIBE,false);
    _bbAttributes.setBoolean(ForumPropertiesDef.INCLUDE_MESSAGE_IN_SUBSCRIPTION,false);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_MESSAGE_TAGGING,false);
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_QUOTE,true);
    _bbAttributes.setBoolean(ForumPropertiesDef.ENFORCE_MODERATION,false);
    // The default anonymous name is the resource key ANONYMOUS_USER_DEFAULT, not display text, so
    // whoever shows it must look it up.
    _bbAttributes.setString(ForumPropertiesDef.ANONYMOUS_USER,ForumPropertiesDef.ANONYMOUS_USER_DEFAULT);
    //set default
    _bbAttributes.setId(ForumPropertiesDef.FORUM_ID, Id.UNSET_ID);    
    // The grade handle defaults to an empty string rather than null, so getForumGradeLineitemPk
    // returns an empty string until one is set.
    _bbAttributes.setString(ForumPropertiesDef.FORUM_GRADE_HANDLE,"");
  }
 
  /**
   * Set whether anonymous posting is allowed
   * @param value true if anonymous posting is allowed
   */
  public void setAllowAnonymous(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_ANONYMOUS,value);
  }

  /**
   * Get whether anonymous posting is allowed
   * @return true if anonymous posting is allowed
   */
  public Boolean getAllowAnonymous()
  {
    // The boxed Boolean return follows the attribute store; every boolean key gets a default in
    // the constructor, so a new instance has a value for each.
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_ANONYMOUS);
  }

  /**
   * Set whether attachements are allowed
   * @deprecated Replaced by {@link #setAllowAttachment(Boolean)}
   * @param value true if attachments are allowed
   */
  @Deprecated
  public void setAllowAttachemnt(Boolean value)
  {
    // Kept under the misspelled name for existing callers; it simply delegates to
    // setAllowAttachment.
    setAllowAttachment(value);
  }
  
  /**
   * Set whether attachements are allowed
   * @param value true if attachments are allowed
   */
  public void setAllowAttachment(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_ATTACHMENT,value);
  }
  
  /**
   * Get whether attachements are allowed
   * @return true if attachments are allowed
   */
  public Boolean getAllowAttachment()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_ATTACHMENT);
  }

  /**
   * Set whether post/thread deletion is allowed
   * @param value true if postings/thread can be deleted
   */
  public void setAllowDelete(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_DELETE,value);
  }

  /**
   * Get whether post/thread deletion is allowed
   * @return true if postings/thread can be deleted
   */
  public Boolean getAllowDelete()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_DELETE);
  }

  /**
   * Set whether deleting an entire tree is allowed
   * @param value true if tree deletion is allowed
   */
  public void setAllowDeleteTree(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_DELETE_TREE,value);
  }

  /**
   * Get whether post/thread tree deletion is allowed
   * @return true if postings/thread can be deleted
   */
  public Boolean getAllowDeleteTree()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_DELETE_TREE);
  }
  
  /**
   * Set whether grading is allowed on forum
   * @param value true if forum can be graded
   */
  public void setAllowForumGrading(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_FORUM_GRADING,value);
  }
  
  /**
   * Get whether thread alignments are allowed on this forum
   * @return true if thread alignments are allowed
   */
  public Boolean getAllowThreadAlignments()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_THREAD_ALIGNMENTS);
  }
  
  /**
   * Get whether grading is allowed on this forum
   * @return true if grading can be done on the forum
   */
  public Boolean getAllowForumGrading()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_FORUM_GRADING);
  }

  /**
   * Set whether tagging of message is allowed
   * @param value true if tagging is enabled
   */
  public void setAllowMessageTagging(Boolean value)
  {
	    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_MESSAGE_TAGGING, value);
  }
  
  /**
   * Get whether tagging of message is allowed
   * @return true if tagging is enabled
   */
  public Boolean getAllowMessageTagging()
  {
	  return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_MESSAGE_TAGGING);
  }
  
  /**
   * Set whether grading is allowed on thread
   * @param value true if threads can be graded
   */
  public void setAllowThreadGrading(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_THREAD_GRADING,value);
  }
  
  /**
   * Get whether grading is allowed on this thread
   * @return true if grading can be done on the thread
   */
  public Boolean getAllowThreadGrading()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_THREAD_GRADING);
  }

  /**
   * Set whether thread moderation is enforced
   * @param value true if thread requires moderation
   */
  public void setEnforceModeration(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ENFORCE_MODERATION,value);
  }
  
  /**
   * Get whether moderation is enforced. 
   * @return true if moderation is enforced
   */
  public Boolean getEnforceModeration()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ENFORCE_MODERATION);
  }
  
  /**
   * Whether postings can be edited
   * @param value true if postings can be edited
   */
  public void setAllowEdit(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_EDIT,value);
  }

  /**
   * Get whether postings can be edited
   * @return true if postings can be edited
   */
  public Boolean getAllowEdit()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_EDIT);
  }
  
  /**
   * Set whether postings can be created
   * @param value true if postings can be created 
   */
  public void setAllowCreate(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_CREATE,value);
  }

  /**
   * Get whether postings can be created
   * @return true if postings can be created 
   */
  public Boolean getAllowCreate()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_CREATE);
  }

  /**
   * Set anonymous username
   * @param annonymous_key anonymous username
   */
  public void setAnonymousUser(String annonymous_key)
  {
    _bbAttributes.setString(ForumPropertiesDef.ANONYMOUS_USER,annonymous_key);
  }
  
  /**
   * Get anonymous username
   * @return anonymous username
   */
  public String getAnonymousUser()
  {
    return _bbAttributes.getString(ForumPropertiesDef.ANONYMOUS_USER);
  }

  /**
   * Set forum id - this should be set only when creating or updating a forum prooperties object with 
   * a forum id that already exists
   * @param forumId Id of forum
   */
  public void setForumId(Id forumId)
  {
    _bbAttributes.setId(ForumPropertiesDef.FORUM_ID,forumId);
  }

  /**
   * Get forum id. this should only be set after a user has done a lightweight load on a forum properties object
   * or if a user is updating a forum properties object with a forum id
   * @return Id of forum
   */
  public Id getForumId()
  {
    // Unlike Forum.getConferenceId, this uses getId rather than getSafeId, so its null handling
    // follows that method.
    return _bbAttributes.getId(ForumPropertiesDef.FORUM_ID);
  }

  /**
   * Set whether users can subscribe to threads
   * @param value true if users can subscribe to threads
   */
  public void setAllowThreadSubscribe(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_THREAD_SUBSCRIBE,value);
  }
  
  /**
   * Get whether users can subscribe to threads
   * @return true if users can subscribe to threads
   */
  public Boolean getAllowThreadSubscribe()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_THREAD_SUBSCRIBE);
  }

  /**
   * Set whether users can subscribe to the forum
   * @param value true if users can subscribe to the forum
   */
  public void setAllowForumSubscribe(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_FORUM_SUBSCRIBE,value);
  }
  /**
   * Get whether users can subscribe to the forum
   * @return true if users can subscribe to the forum
   */
  public Boolean getAllowForumSubscribe()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_FORUM_SUBSCRIBE);
  }

  /**
   * Set whether the message from which a subscription was set 
   * should be included in the body of a subscription
   * @param includeMessage true if the message should be included in the subscription
   * email
   */
  public void setIncludeMessageInSubscription(Boolean includeMessage)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.INCLUDE_MESSAGE_IN_SUBSCRIPTION,includeMessage);
  }
  /**
   * Get whether the message from which a subscription was set
   * should be included in the body of a subscription
   * @return true if the message should be included in the subscription
   * email
   */
  public Boolean getIncludeMessageInSubscription()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.INCLUDE_MESSAGE_IN_SUBSCRIPTION);
  }
  
  
  /**
   * Set whether users can subscribe
   * @param value true if users can subscribe to msgs
   * @deprecated Use setAllowThreadSubscribe(Boolean value) instead
   */
  @Deprecated
  public void setAllowSubscribe(Boolean value)
  {
    // The old subscribe flag and the thread-subscribe flag are one attribute, so setting either
    // changes both.
    setAllowThreadSubscribe(value);
  }
  /**
   * Get whether users can subscribe
   * @return true if users can subscribe to msgs
   * @deprecated Use getAllowThreadSubscribe() instead
   */
  @Deprecated
  public Boolean getAllowSubscribe()
  {
    return getAllowThreadSubscribe();
  }

  /**
   * Set whether members can rate
   * @param value true if members can rate posts
   */
  public void setAllowMemberRate(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_MEMBER_RATE,value);
  }
  /**
   * Get whether members can rate 
   * @return true if members can rate posts 
   */
  public Boolean getAllowMemberRate()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_MEMBER_RATE);
  }

  /**
   * Set whether users can quote
   * @param value true if users can quote message postings 
   */
  public void setAllowQuote(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_QUOTE,value);
  }
 

  /**
   * Set whether thread alignments are allowed for forum
   * @param value true if thread alignments are allowed
   */
  public void setAllowThreadAlignments(Boolean value)
  {
    _bbAttributes.setBoolean(ForumPropertiesDef.ALLOW_THREAD_ALIGNMENTS,value);
  }
  /**
   * Get whether users can quote
   * @return true if users can quote message postings 
   */
  public Boolean getAllowQuote()
  {
    return _bbAttributes.getBoolean(ForumPropertiesDef.ALLOW_QUOTE);
  }
  
  /**
   * Get the forum grade line item pk 
   * @return the forum grade line item pk
   */
  public String getForumGradeLineitemPk()
  {
    return _bbAttributes.getString(ForumPropertiesDef.FORUM_GRADE_HANDLE);
  }

  /**
   * Set the forum grade line item pk1
   * @param pk the forum grade line item pk
   */
  public void setForumGradeLineitemPk(String pk)
  {
    // The line item pk is stored under FORUM_GRADE_HANDLE as a plain string, with no format check.
    _bbAttributes.setString(ForumPropertiesDef.FORUM_GRADE_HANDLE,pk);
  }
  

}
