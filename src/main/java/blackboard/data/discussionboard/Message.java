package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.discussionboard.impl.MessageDbLoaderImpl;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.tagging.Tag;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.IsSet;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Represents a single message for a topic.
 */
@PublicAPI
public class Message extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Message.class);

  public static final String RESOURCE_BUNDLE = "discussion_board";
  public static final BbLocale.Name POSTED_NAME_FORMAT = BbLocale.Name.SHORT;

  private static final long serialVersionUID = -2262294134924422746L;
  public static final int SUBJECT_MAX_LENGTH = 333;

  private String _calculatedPostedName = null;
  private Boolean _isCalculatedName = null;

  /**
   * Seeds every attribute with a default so the safe getters have a value on a new message: unset
   * ids, false flags, zero counts and an empty body.
   */
  public Message()
  {
    _bbAttributes.setId(MessageDef.USER_ID, Id.UNSET_ID);
    _bbAttributes.setId(MessageDef.FORUM_ID, Id.UNSET_ID);
    _bbAttributes.setId(MessageDef.PARENT_ID, Id.UNSET_ID);
    _bbAttributes.setId(MessageDef.THREAD_ID, Id.UNSET_ID);
    _bbAttributes.setBoolean(MessageDef.IS_FROM_CARTRIDGE, false);
    _bbAttributes.setBoolean(MessageDef.IS_THREAD_LOCKED, false);
    _bbAttributes.setBoolean(MessageDef.POST_AS_ANONYMOUS, false);
    _bbAttributes.setInteger(MessageDef.HIT_COUNT, 0);
    // Zero matches the empty body set below; setBody keeps the two in step from then on.
    _bbAttributes.setInteger(MessageDef.BODY_LENGTH, 0);
    _bbAttributes.setString(MessageDef.POSTED_NAME, null);
    _bbAttributes.setString(MessageDef.SUBJECT, null);
    _bbAttributes.setFormattedText(MessageDef.BODY, new FormattedText());
    _bbAttributes.setBoolean(MessageDef.POST_FIRST, false);
    _bbAttributes.setBoolean(MessageDef.DEANONYMIZE_THREAD, false);
    _bbAttributes.setObject(MessageDef.RESPONSES);
    _bbAttributes.setBbObject(MessageDef.ATTACHMENT);
    _bbAttributes.setBbObject(MessageDef.MSG_LABEL);
    // A new message starts in the lifecycle marked as default, which is PUBLISHED.
    _bbAttributes.setBbEnum(MessageDef.LIFECYCLE, MessageLifecycle.DEFAULT);
    _bbAttributes.setCalendar(MessageDef.POST_DATE, null);
    _bbAttributes.setCalendar(MessageDef.EDIT_DATE, null);
    _bbAttributes.setObject(MessageDef.USER);
    _bbAttributes.setObject(MessageDef.TAGS);
    _bbAttributes.setBbObject(MessageDef.STATUS,null);
    _bbAttributes.setString(MessageDef.LINK_REF_ID, null);
    _bbAttributes.setId(MessageDef.LAST_UPDATE_USER_ID, Id.UNSET_ID);
  }

  /**
   * Return the message user id. Compare with the acting user's id to see if the acting user created
   * this message.
   * 
   * @return Message user id
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId(MessageDef.USER_ID);
  }

  /**
   * Sets the message user id.
   * 
   * @param iUserId
   *          Message user id
   */
  public void setUserId(Id iUserId)
  {
    _bbAttributes.setId(MessageDef.USER_ID, iUserId);
  }

  /**
   * Return the {@link User} object, loading and caching it when not yet set.
   * 
   * @return user, or null if it could not be loaded
   */
  private User getUser()
  {
    Object ret = _bbAttributes.getObject(MessageDef.USER);
    User user = (User) ret;
    if (user == null)
    {
      Id userId = getUserId();
      try
      {
        user = UserDbLoader.Default.getInstance().loadById(userId, null, false,
            MessageDbLoaderImpl.getFilteredUserMap());
      }
      catch (Exception e)
      {
      }
      if (null != user)
      {
        _bbAttributes.setObject(MessageDef.USER, user);
      }
    }
    return user;
  }

  public String getUserFamilyName()
  {
    User u = getUser();
    if (null != u) return u.getFamilyName();
    return "";
  }

  public String getUserGivenName()
  {
    User u = getUser();
    if (null != u) return u.getGivenName();
    return "";
  }

  public void setUser(User user)
  {
      // The literal key is the same value as MessageDef.USER, so this fills the cache that getUser
      // reads.
      _bbAttributes.setObject("User", user);
  }

  /**
   * Return the forum id for this message.
   * 
   * @return Message forum id
   */
  @IsSet(message = "discussion.validation.column.forum.id.set", bundle = "discussion_board")
  public Id getForumId()
  {
    return _bbAttributes.getSafeId(MessageDef.FORUM_ID);
  }

  /**
   * Set the forum id for this message.
   * 
   * @param iForumId
   *          Message forum id
   */
  public void setForumId(Id iForumId)
  {
    _bbAttributes.setId(MessageDef.FORUM_ID, iForumId);
  }

  /**
   * Return the parent message id for this message. The ParentId is assigned for replies; the top
   * level thread has no ParentId.
   * 
   * @return Message parent id
   */
  public Id getParentId()
  {
    return _bbAttributes.getSafeId(MessageDef.PARENT_ID);
  }

  /**
   * Set the parent message id for this message. The ParentId is assigned for replies; the top
   * level thread has no ParentId.
   * 
   * @param iParentId
   *          Message parent id
   */
  public void setParentId(Id iParentId)
  {
    _bbAttributes.setId(MessageDef.PARENT_ID, iParentId);
  }

  /**
   * Return the thread id for this message.
   * 
   * @return Message thread id
   */
  public Id getThreadId()
  {
    return _bbAttributes.getSafeId(MessageDef.THREAD_ID);
  }

  /**
   * Set the thread id for this message.
   * 
   * @param iThreadId
   *          Message thread id
   */
  public void setThreadId(Id iThreadId)
  {
    _bbAttributes.setId(MessageDef.THREAD_ID, iThreadId);
  }

  /**
   * Determines if this message came from a cartridge. By default this is false for all new
   * messages.
   * 
   * @return True if this message came from a cartridge, false otherwise
   */
  public boolean getIsFromCartridge()
  {
    return _bbAttributes.getSafeBoolean(MessageDef.IS_FROM_CARTRIDGE);
  }

  /**
   * Sets whether this message came from a cartridge.
   * 
   * @param bIsFromCartridge
   */
  public void setIsFromCartridge(boolean bIsFromCartridge)
  {
    _bbAttributes.setBoolean(MessageDef.IS_FROM_CARTRIDGE, bIsFromCartridge);
  }

  /**
   * Determines if this message thread is locked.
   * 
   * @return True if this message thread is locked, false otherwise
   */
  public boolean getIsThreadLocked()
  {
    return _bbAttributes.getSafeBoolean(MessageDef.IS_THREAD_LOCKED);
  }

  /**
   * Sets whether this message thread is locked.
   * 
   * @param bIsThreadLocked
   *          True if this message thread is locked, false otherwise
   */
  public void setIsThreadLocked(boolean bIsThreadLocked)
  {
    _bbAttributes.setBoolean(MessageDef.IS_THREAD_LOCKED, bIsThreadLocked);
  }

  /**
   * Return message hit count.
   * 
   * @return The number of times the message thread has been hit
   */
  public int getHitCount()
  {
    return _bbAttributes.getSafeInteger(MessageDef.HIT_COUNT);
  }

  /**
   * Sets the message's hit count.
   * 
   * @param nHitCount
   *          The number of times the message thread has been hit
   */
  public void setHitCount(int nHitCount)
  {
    _bbAttributes.setInteger(MessageDef.HIT_COUNT, nHitCount);
  }

  /**
   * Returns the message's posted name. This name is based on the message user information. If the
   * message was posted anonymously, the localized anonymous label is returned.
   * </p>
   * Falls back to the persisted posted name, and then to the anonymous label.
   * 
   * @return Name posted by user
   */
  public String getPostedName()
  {
    // Resets the flag first so it is true only when this call formats the author's real name.
    setIsCalculatedName(false);
    
    // The computed name is cached on the instance; once non-empty it is returned without checking
    // the anonymous flag or the user again.
    if (StringUtil.isEmpty(_calculatedPostedName))
    {
      // The Boolean is unboxed here, so a null anonymous flag throws NullPointerException outside
      // the try block.
      if (getPostAsAnonymous())
      {
          _calculatedPostedName = BundleManagerFactory.getInstance()
                  .getBundle(Message.RESOURCE_BUNDLE).getString("anonymous.label");
      }
      else
      {
        try
        {
          User user = getUser();
          _calculatedPostedName = 
            LocaleManagerFactory.getInstance().getLocale().formatName(user,
            POSTED_NAME_FORMAT);
          setIsCalculatedName(true);
        }
        catch (Exception e)
        {
        }
      }
    }

    // The stored posted name is passed as a bundle key, so a stored key resolves to localized
    // text.
    if (StringUtil.isEmpty(_calculatedPostedName))
        _calculatedPostedName = LocalizationUtil.getBundleString(Message.RESOURCE_BUNDLE,
                getPersistentPostedName());
    
    // Last resort, so the result is never empty: the localized anonymous label.
    if (StringUtil.isEmpty(_calculatedPostedName))
        _calculatedPostedName = BundleManagerFactory.getInstance()
                .getBundle(Message.RESOURCE_BUNDLE).getString("anonymous.label");
    return _calculatedPostedName;
  }

  /**
   * Like getPostedName but with a surname-first format for sorting; it ignores the anonymous flag
   * and caches nothing.
   */
  public String getComparableName()
  {
    String comparableName = null;
    try
    {
      User user = getUser();
      comparableName =
          LocaleManagerFactory.getInstance().getLocale().formatName(user, BbLocale.Name.SHORT_SURNAME);
    }
    catch (Exception e)
    {
    }
    
    if (StringUtil.isEmpty(comparableName))
      comparableName = LocalizationUtil.getBundleString(Message.RESOURCE_BUNDLE,
          getPersistentPostedName());
    
    if (StringUtil.isEmpty(comparableName))
      comparableName = BundleManagerFactory.getInstance()
              .getBundle(Message.RESOURCE_BUNDLE).getString("anonymous.label");

    return comparableName;
  }
  
  /**
   * Returns the persisted posted name, as stored, unlike getPostedName() which computes a display
   * name. The value may not be longer than 255 chars.
   * @return the persisted posted name
   */
    @Length(max = 255, message = ("discussion.validation.column.posted.name.length"), bundle = (RESOURCE_BUNDLE))
  public String getPersistentPostedName()
  {
      return _bbAttributes.getSafeString(MessageDef.POSTED_NAME);
  }
    
  /**
   * Sets the message's posted name.
   * 
   * @param strPostedName
   *          Name posted by user
   */
  public void setPostedName(String strPostedName)
  {
    _bbAttributes.setString(MessageDef.POSTED_NAME, strPostedName);
  }

  /**
   * Return the subject of this message.
   * 
   * @return Message subject
   */
  @Length(max = SUBJECT_MAX_LENGTH, message = ("discussion.validation.column.message.subject.length"), bundle = (RESOURCE_BUNDLE))
  public String getSubject()
  {
    return _bbAttributes.getSafeString(MessageDef.SUBJECT);
  }

  /**
   * Set message subject.
   * 
   * @param strSubject
   *          Message subject
   */
  public void setSubject(String strSubject)
  {
    _bbAttributes.setString(MessageDef.SUBJECT, strSubject);
  }

  /**
   * Return the message body.
   * 
   * @return Message body
   */
  public FormattedText getBody()
  {
    return _bbAttributes.getSafeFormattedText(MessageDef.BODY);
  }

  /**
   * Sets the message body and updates the body length.
   * 
   * @param body
   *          Message body
   */
  public void setBody(FormattedText body)
  {
    // The stored body and its length always change together; a null body throws in setBodyLength
    // after the body is already stored.
    _bbAttributes.setFormattedText(MessageDef.BODY, body);

    // Update the Body Length attribute
    setBodyLength(body);
  }

  /**
   * Return whether the message should be post first in a group
   * 
   * @return is message post first
   */
  public boolean getIsPostFirst()
  {
    return _bbAttributes.getSafeBoolean(MessageDef.POST_FIRST);
  }

  /**
   * Sets whether the message should be post first in a group
   * 
   * @param bIsPostFirst
   *          is message post first
   */
  public void setIsPostFirst(boolean bIsPostFirst)
  {
    _bbAttributes.setBoolean(MessageDef.POST_FIRST, bIsPostFirst);
  }

  /**
   * Returns if the topic of this thread can be deanonymized to instructors
   * 
   * @return the stored flag for a top level message, false for a reply.
   */
  public boolean getCanDeAnonymizeThread()
  {
    //Invalidate if it is a reply message
    if (Id.isValid(getParentId())) return false;
    return _bbAttributes.getSafeBoolean(MessageDef.DEANONYMIZE_THREAD);
  }

  /**
   * Sets where the Topic of this thread needs to be deanonymized to instructors
   * 
   * @param canDeAnonymizeThread
   *          Topic of this thread needs to be deanonymized
   */
  public void setCanDeAnonymizeThread(boolean canDeAnonymizeThread)
  {
    _bbAttributes.setBoolean(MessageDef.DEANONYMIZE_THREAD, canDeAnonymizeThread);
  }

  /**
   * Determines the length of the message body and sets it on the message.
   * 
   * @param body
   *          message FormattedText
   */
  private void setBodyLength(FormattedText body)
  {
    String bodyText = body.getText();
    FormattedText.Type bodyType = body.getType();

    // Plain text is counted as is; any other type is measured without its markup.
    if (FormattedText.Type.PLAIN_TEXT != bodyType)
    {
      // Strip markup from anything that is marked up, even if UBB
      bodyText = TextFormat.stripTags(bodyText);

      // Count each character entity as a single character.
      // We do this after tag stripping in case the entities were entered by the user.
      // e.g. &#222; to 'X' and &euro; to 'X'
      bodyText = bodyText.replaceAll("&#?[a-zA-Z0-9]+;", "X");
    }

    int bLength = bodyText.length();

    _bbAttributes.setInteger(MessageDef.BODY_LENGTH, bLength);
  }

  /**
   * Returns the Body Length
   * 
   * @return Body Length
   */
  public Integer getBodyLength()
  {
    return _bbAttributes.getSafeInteger(MessageDef.BODY_LENGTH);
  }

  /**
   * Return true if the post owner wishes to hide his / her name from the posted name.
   * 
   * @return Boolean that determines anonymous post
   */
  public Boolean getPostAsAnonymous()
  {
    // Unlike the other flags this uses the non-safe getter and can return null.
    return _bbAttributes.getBoolean(MessageDef.POST_AS_ANONYMOUS);
  }

  /**
   * Sets the post anonymous flag on the message.
   * 
   * @param b
   *          Anonymous post (yes, no)
   */
  public void setPostAsAnonymous(Boolean b)
  {
    _bbAttributes.setBoolean(MessageDef.POST_AS_ANONYMOUS, b);
  }

  /**
   * Return the responses (replies) for this message.
   * 
   * @return Responses to this message
   */
  public BbList<Message> getResponses()
  {
    return (BbList<Message>) _bbAttributes.getObject(MessageDef.RESPONSES);
  }

  /**
   * Sets the responses for this message.
   * 
   * @param msgs
   *          Responses to this message
   */
  public void setResponses(BbList<Message> msgs)
  {
    _bbAttributes.setObject(MessageDef.RESPONSES, msgs);
  }

  /**
   * Appends a child response (reply) to this message.
   * 
   * @param msg
   *          Response to add
   */
  public void appendResponse(Message msg)
  {
    // The reply belongs to the same forum as its parent
    msg.setForumId(getForumId());

    msg.setParentId(getId());
    BbList<Message> responses = getResponses();

    // Responses start unset, so the list is created on the first append.
    if (responses == null)
    {
      responses = new BbList<Message>();
      setResponses(responses);
    }

    responses.add(msg);
  }

  /**
   * Returns a Message Attachment object containing information related to an attached file
   * 
   * @return the message's MessageAttachment if any, null otherwise
   */
  public MessageAttachment getAttachment()
  {
    return (MessageAttachment) _bbAttributes.getBbObject(MessageDef.ATTACHMENT);
  }

  /**
   * Sets the message attachment
   * 
   * @param attachment
   *          MessageAttachment type containing the attachment's information
   */
  public void setAttachment(MessageAttachment attachment)
  {
    _bbAttributes.setBbObject(MessageDef.ATTACHMENT, attachment);
  }

  /**
   * Returns a MessageLabel object containing information about the message label, if it has one
   * 
   * @return MessageLabel object containing the message label's information
   */
  public MessageLabel getMsgLabel()
  {
    return (MessageLabel) _bbAttributes.getBbObject(MessageDef.MSG_LABEL);
  }

  /**
   * Sets the message label information
   * 
   * @param label
   *          MessageLabel type containing the message label's information
   */
  public void setMsgLabel(MessageLabel label)
  {
    _bbAttributes.setBbObject(MessageDef.MSG_LABEL, label);
  }

  /**
   * Return posted date / time.
   * 
   * @see #getEditDate()
   * @return Message post date / time
   */
  public Calendar getPostDate()
  {
    return _bbAttributes.getCalendar(MessageDef.POST_DATE);
  }

  /**
   * Set posted date / time.
   * 
   * @param cPostDate
   *          Message post date / time
   */
  public void setPostDate(Calendar cPostDate)
  {
    _bbAttributes.setCalendar(MessageDef.POST_DATE, cPostDate);
  }

  /**
   * Return edit date / time.
   * 
   * @see #getPostDate()
   * @return Message edit date / time
   */
  public Calendar getEditDate()
  {
    return _bbAttributes.getCalendar(MessageDef.EDIT_DATE);
  }

  /**
   * Set edit date / time.
   * 
   * @param cEditDate
   *          Message edit date / time
   */
  public void setEditDate(Calendar cEditDate)
  {
    _bbAttributes.setCalendar(MessageDef.EDIT_DATE, cEditDate);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Return the message lifecycle state (draft, published, hidden, ...).
   * 
   * @return Message lifecycle
   */
  public MessageLifecycle getLifecycle()
  {
    return (MessageLifecycle) _bbAttributes.getBbEnum(MessageDef.LIFECYCLE);
  }

  public void setLifecycle(MessageLifecycle lifecycle)
  {
    _bbAttributes.setBbEnum(MessageDef.LIFECYCLE, lifecycle);
  }

  public MessageStatus getMessageStatus() {
    return (MessageStatus) _bbAttributes.getBbObject(MessageDef.STATUS);
  }

  public void setMessageStatus(MessageStatus ms) {
    _bbAttributes.setBbObject(MessageDef.STATUS,ms);
  }
  
  /*
   * Reference id of an external service provider for this message.
   */
  @Length(max = 255, message = "discussion.validation.column.linkrefid.length", bundle = RESOURCE_BUNDLE)
  public String getLinkRefId()
  {
    // Not the safe getter; returns null when no reference is set.
    return _bbAttributes.getString(MessageDef.LINK_REF_ID);
  }

  public void setLinkRefId(String linkref)
  {
    _bbAttributes.setString(MessageDef.LINK_REF_ID, linkref);
  }

  /**
   * Returns a List of tags associated with the message if it has one
   * 
   * 
   * @return List of tags for the message
   */
  public List<Tag> getTags()
  {
    return (List<Tag>) _bbAttributes.getObject(MessageDef.TAGS);
  }
  
  /**
   * Never returns null; a message without tags gives an empty list.
   */
  public List<String> getTagsAsString()
  {
    List<String> result = new ArrayList<String>();
    List<Tag> tags = getTags();
    
    if(tags!=null)
    {
      for(Tag t: tags)
      {
        result.add(t.getValue());
      }
    }
    
    return result;
  }

  /**
   * Sets a List of tags associated with the message if any
   * 
   * 
   * @param tags
   *          tags associated with the message
   */
  public void setTags(List<Tag> tags)
  {
    _bbAttributes.setObject(MessageDef.TAGS, tags);
  }

  public static final class MessageLifecycle extends BbEnum
  {
    public static final MessageLifecycle DRAFT = new MessageLifecycle("DRAFT");
    public static final MessageLifecycle PUBLISHED = new MessageLifecycle("PUBLISHED");
    public static final MessageLifecycle HIDDEN = new MessageLifecycle("HIDDEN");
    public static final MessageLifecycle MODQUEUE = new MessageLifecycle("MODQUEUE");
    public static final MessageLifecycle REJECTED = new MessageLifecycle("REJECTED");
    public static final MessageLifecycle UNAVAILABLE = new MessageLifecycle("UNAVAILABLE");

    /**
     * Declared between the other constants, so whatever defineDefault does happens before the
     * later constants are created.
     */
    public static final MessageLifecycle DEFAULT = (MessageLifecycle) defineDefault(PUBLISHED);

    public static final MessageLifecycle REJECTED_EXPLANATION = new MessageLifecycle(
        "REJECTED_EXPLANATION");
    public static final MessageLifecycle DELETED = new MessageLifecycle("DELETED");
    public static final MessageLifecycle ARCHIVED = new MessageLifecycle("ARCHIVED");

    private MessageLifecycle(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static MessageLifecycle[] getValues()
    {
      return (MessageLifecycle[]) BbEnum.getValues(MessageLifecycle.class);
    }

    public static MessageLifecycle fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      // Null or empty input maps to DEFAULT (PUBLISHED) rather than failing.
      if (externalString == null || externalString.equals(""))
      {
        return DEFAULT;
      }
      return (MessageLifecycle) fromExternalString(externalString, MessageLifecycle.class);
    }

    public String getName()
    {
      return toFieldName();
    }

    /**
     * Indicates whether this object is equal to the object passed in.
     * 
     * @param o
     *          the object to compare
     * @return true if the object passed in is the same type and has the same name.
     */
    @Override
    public boolean equals(Object o)
    {
      if (o instanceof MessageLifecycle)
      {
        MessageLifecycle mlc = (MessageLifecycle) o;
        if (StringUtil.isEqual(getName(), mlc.getName()))
        {
          return true;
        }
      }
      return false;
    }

    /**
     * Returns a hashcode for this object.
     * 
     * @return hashcode for the object.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      String name = getName();
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      return result;
    }
  }

  public enum MessageGroupCriteria
  {
    Forum, Thread, Message
  }

  /**
   * Computes the posted name when the flag is unset, which sets the flag as a side effect.
   */
  public boolean getIsCalculatedName()
  {
    if(_isCalculatedName != null)
    {
      return _isCalculatedName;
    }
    
    getPostedName();
    return _isCalculatedName;
  }

  public void setIsCalculatedName(boolean isCalculatedName)
  {
    _isCalculatedName = isCalculatedName;
  }

  @Override
  public void validate() throws ValidationException
  {
    // All annotated constraints on getters (@IsSet, @Length) are checked here, and failures are
    // collected into one exception.
    ValidationException ve = new ValidationException();
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    ve.addConstraintViolations("error", violations, BundleManagerFactory.getInstance().getBundle(Message.RESOURCE_BUNDLE));
    
  // If there are warnings, throw an exception back to the caller
  if (ve.getWarnings().size() > 0)
  {
    throw ve;
  }
  }

  public boolean isTopLevelMessage()
  {
    return !Id.isValid(getParentId());
  }

  /**
   * Returns the localized name of the message status, or the locked label if the thread is locked.
   */
  public String getStatusName()
  {
    String statusName = "";
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(RESOURCE_BUNDLE);
    if(getIsThreadLocked())
    {
      statusName = bundle.getString("dbui.message.lifeCycle.LOCKED");
    }
    else
    {
      MessageLifecycle theMessageLifecycle = getLifecycle();
      String statusNameResourceKey = "dbui.message.lifeCycle." + theMessageLifecycle.getName();
      statusName = bundle.getString(statusNameResourceKey);
    }    
    return statusName;
  }
  
  
  /**
   * This is used during message validation. This should be set after you load a message from DB.
   * 
   * @param lifecycle
   */
   public void setStartingLifecycle(MessageLifecycle lifecycle)
   {
     this._startingLifecycle = lifecycle;     
   }
   
   public MessageLifecycle getStartingLifecycle()
   {
     return this._startingLifecycle;     
   }


     public Id getLastUpdateUserId()
   {
     return _bbAttributes.getSafeId(MessageDef.LAST_UPDATE_USER_ID);
   }

   public void setLastUpdateUserId(Id iUserId)
   {
     _bbAttributes.setId(MessageDef.LAST_UPDATE_USER_ID, iUserId);
   }
 
  private MessageLifecycle _startingLifecycle;
}
